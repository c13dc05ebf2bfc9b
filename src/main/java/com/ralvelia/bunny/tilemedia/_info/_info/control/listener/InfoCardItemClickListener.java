/*
 * Turns a click in a card's ListView into a card type and item type pair for
 * CardItemClickListener. The ListView position counts the header row, so position − 1 is the index
 * into the array that InfoCardListContent.getMenu returns for the card. Only the indexes of
 * clickable items have cases; index 0, the version or dev row, and the header at −1 are ignored.
 * These cases must stay in step with the order of getMenu's arrays.
 */
package com.ralvelia.bunny.tilemedia._info._info.control.listener;

import android.view.View;
import android.widget.AdapterView;

import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;

public class InfoCardItemClickListener implements AdapterView.OnItemClickListener {

    private final String TAG = "InfoMenuItem";

    private InfoCardType infoCardType;
    private InfoListener.CardItemClickListener listener;

    public InfoCardItemClickListener(InfoCardType infoCardType, InfoListener.CardItemClickListener listener) {
        this.infoCardType = infoCardType;
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With a null listener, every click is ignored.
        if (listener != null) {

            switch (infoCardType) {

                case CARD_APP:

                    // position 0 is the header row
                    switch (position - 1) {

                        // For example, a tap at ListView position 2 gives index 1, the second
                        // entry of getMenu(CARD_APP), which is MENU_STORE.
                        case 1:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_STORE);
                            break;

                        case 2:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_TILE);
                            break;

                        case 3:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_ADS);
                            break;

                        case 4:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_DONATE);
                            break;

                        case 5:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_LICENSE);
                            break;

                        case 6:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_THEME);
                            break;

                        case 7:
                            listener.onCardItemClick(InfoCardType.CARD_APP, InfoCardItemType.MENU_RESTORE);
                            break;
                    }
                    break;

                case CARD_DEV:

                    // The same shift applies here: indexes 1 and 2 are MENU_WEB and
                    // MENU_TRANSLATION, and index 0, MENU_DEV, has no case.
                    switch (position - 1) {

                        case 1:
                            listener.onCardItemClick(InfoCardType.CARD_DEV, InfoCardItemType.MENU_WEB);
                            break;

                        case 2:
                            listener.onCardItemClick(InfoCardType.CARD_DEV, InfoCardItemType.MENU_TRANSLATION);
                            break;

                    }
                    break;
            }

        }

    }
}

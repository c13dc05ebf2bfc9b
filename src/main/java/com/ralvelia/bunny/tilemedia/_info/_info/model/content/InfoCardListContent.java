/*
 * Holds the fixed content of the info cards as switch tables keyed by item type. getMenu gives
 * each card's rows in display order, and the other methods give a row's icon resource, title, sub
 * text and whether a tap should reach the item click listener. InfoCardListAdapter calls these per
 * row while binding, and InfoCardItemClickListener depends on the order of getMenu's arrays. The
 * class keeps no fields. Only the theme sub text reads stored state, through PreferenceUtil, so it
 * shows the setting as of the latest bind.
 */
package com.ralvelia.bunny.tilemedia._info._info.model.content;

import android.content.Context;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;

public class InfoCardListContent {

    /**
     * Returns a new array on each call. An item's index here is its adapter position, and one more
     * than that is its ListView position. Reordering these arrays means changing the matching
     * cases in InfoCardItemClickListener.
     */
    public InfoCardItemType[] getMenu(InfoCardType infoCardType) {

        InfoCardItemType[] infoCardItemType;

        switch (infoCardType) {
            case CARD_APP:
                infoCardItemType = new InfoCardItemType[] {
                        InfoCardItemType.MENU_VERSION,
                        InfoCardItemType.MENU_STORE,
                        InfoCardItemType.MENU_TILE,
                        InfoCardItemType.MENU_ADS,
                        InfoCardItemType.MENU_DONATE,
                        InfoCardItemType.MENU_LICENSE,
                        InfoCardItemType.MENU_THEME,
                        InfoCardItemType.MENU_RESTORE
                };
                break;

            case CARD_DEV:
                infoCardItemType = new InfoCardItemType[] {
                        InfoCardItemType.MENU_DEV,
                        InfoCardItemType.MENU_WEB,
                        InfoCardItemType.MENU_TRANSLATION
                };
                break;

            default:
                // Not reached with the two current card types. InfoCardListAdapter reads the
                // length of the result, so a new card type needs its own case here.
                infoCardItemType = null;
                break;
        }

        return infoCardItemType;
    }

    /**
     * Every current item type has a case, so the default 0, which is not a valid resource id, is
     * reached only by a newly added constant.
     */
    public int getIconId(InfoCardItemType infoCardItemType) {

        int iconId;

        switch (infoCardItemType) {

            case MENU_VERSION:
                iconId = R.drawable.info_ic_adb_black_24dp;
                break;

            case MENU_STORE:
                iconId = R.drawable.info_ic_shop_black_24dp;
                break;

            case MENU_TILE:
                iconId = R.drawable.info_ic_add_circle_black_24dp;
                break;

            case MENU_ADS:
                iconId = R.drawable.info_ic_visibility_off_black_24dp;
                break;

            case MENU_DONATE:
                iconId = R.drawable.info_ic_favorite_black_24dp;
                break;

            case MENU_LICENSE:
                iconId = R.drawable.info_ic_content_paste_black_24dp;
                break;

            case MENU_THEME:
                iconId = R.drawable.info_ic_palette_black_24dp;
                break;

            case MENU_RESTORE:
                iconId = R.drawable.info_ic_restore_black_24dp;
                break;

            case MENU_DEV:
                iconId = R.drawable.info_ic_person_black_24dp;
                break;

            case MENU_WEB:
                iconId = R.drawable.info_ic_language_black_24dp;
                break;

            case MENU_TRANSLATION:
                iconId = R.drawable.info_ic_translate_black_24dp;
                break;

            default:
                iconId = 0;
                break;
        }
        return iconId;
    }

    /**
     * Titles come from string resources, so they follow the device locale. The default "" is
     * reached only by an item type without a case.
     */
    public String getText(Context context, InfoCardItemType infoCardItemType) {

        String text;

        switch (infoCardItemType) {

            case MENU_VERSION:
                text = context.getResources().getString(R.string.title_version);
                break;

            case MENU_STORE:
                text = context.getResources().getString(R.string.title_store);
                break;

            case MENU_TILE:
                text = context.getResources().getString(R.string.title_tile);
                break;

            case MENU_ADS:
                text = context.getResources().getString(R.string.title_ads);
                break;

            case MENU_DONATE:
                text = context.getResources().getString(R.string.title_donate);
                break;

            case MENU_LICENSE:
                text = context.getResources().getString(R.string.title_license);
                break;

            case MENU_THEME:
                text = context.getResources().getString(R.string.title_theme);
                break;

            case MENU_RESTORE:
                text = context.getResources().getString(R.string.title_restore);
                break;

            case MENU_DEV:
                text = context.getResources().getString(R.string.title_dev);
                break;

            case MENU_WEB:
                text = context.getResources().getString(R.string.title_web);
                break;

            case MENU_TRANSLATION:
                text = context.getResources().getString(R.string.title_translate);
                break;

            default:
                text = "";
                break;
        }

        return text;

    }

    /**
     * Items without a case get "". InfoCardListAdapter treats that as no sub text and hides the
     * line, as for MENU_STORE or MENU_WEB.
     */
    public String getSubText(Context context, InfoCardItemType infoCardItemType) {

        String subText;

        switch (infoCardItemType) {

            case MENU_VERSION:
                // This is a fixed literal, so it does not change with the app's installed version
                // on its own.
                subText = "6.6";
                break;

            case MENU_ADS:
                subText = context.getString(R.string.sub_ads);
                break;

            // The enum ordinal is used directly as the array index, so list_theme needs at least
            // as many entries as the enum has constants. For example, ordinal 2 reads the third
            // entry.
            case MENU_THEME:
                // The chosen theme, in the order of the Theme enum: device, light, dark.
                subText = context.getResources().getStringArray(R.array.list_theme)[PreferenceUtil.INSTANCE.getTheme(context).ordinal()];
                break;

            case MENU_DEV:
                subText = context.getResources().getString(R.string.sub_dev);
                break;

            case MENU_TRANSLATION:
                subText = context.getResources().getString(R.string.sub_translate);
                break;

            default:
                subText = "";
                break;
        }

        return subText;
    }

    /**
     * Decides only whether the row consumes the touch itself, as InfoCardListAdapter shows. The
     * version and dev rows carry no action, which matches the missing index-0 cases in
     * InfoCardItemClickListener.
     */
    public boolean getClickable(InfoCardItemType infoCardItemType) {

        boolean isClickable;

        switch (infoCardItemType) {

            case MENU_VERSION:
            case MENU_DEV:
                isClickable = false;
                break;

            default:
                // Every other item type, including any added later, is clickable unless it is
                // listed above.
                isClickable = true;
                break;

        }

        return isClickable;

    }

}

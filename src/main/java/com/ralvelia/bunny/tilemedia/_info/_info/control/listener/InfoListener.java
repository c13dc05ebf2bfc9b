/*
 * Declares the callback through which InfoCardItemClickListener reports the card and the item the
 * user picked.
 */
package com.ralvelia.bunny.tilemedia._info._info.control.listener;

import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardItemType;
import com.ralvelia.bunny.tilemedia._info._info.model.constant.InfoCardType;

public class InfoListener {

    public interface CardItemClickListener {

        void onCardItemClick(InfoCardType infoCardType, InfoCardItemType infoCardItemType);
    }
}

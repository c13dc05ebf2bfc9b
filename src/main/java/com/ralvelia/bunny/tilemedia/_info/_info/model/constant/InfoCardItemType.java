/*
 * Names each row the two info cards can show; InfoCardListContent maps each one to its icon, texts
 * and clickability.
 */
package com.ralvelia.bunny.tilemedia._info._info.model.constant;

public enum InfoCardItemType {

    // Card App
    MENU_VERSION,
    MENU_STORE,
    MENU_TILE,
    MENU_ADS,
    MENU_DONATE,
    MENU_LICENSE,
    MENU_THEME,
    MENU_RESTORE,

    // Card Dev
    MENU_DEV,
    MENU_WEB,
    MENU_TRANSLATION
}

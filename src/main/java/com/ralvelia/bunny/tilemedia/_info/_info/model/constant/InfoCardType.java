package com.ralvelia.bunny.tilemedia._info._info.model.constant;

/**
 * Each constant corresponds to one card shown by InfoRecyclerAdapter.
 */
public enum InfoCardType {
    // App card contain various application information
    // Dev card contain information about developers
    CARD_APP,
    CARD_DEV
}

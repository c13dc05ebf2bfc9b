/*
 * Lists the tile kinds that TileAction's switch statements dispatch on.
 */
package com.ralvelia.bunny.tilemedia.tile;

@SuppressWarnings("WeakerAccess")
public enum Tile {
    // Tile
    DEVICE_SYNC,
    DEVICE_AUTO_BRIGHTNESS,
    DEVICE_SLEEP,
    VOLUME_TOGGLE,
    VOLUME_PRESET,
    CUSTOM
}

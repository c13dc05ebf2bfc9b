/*
 * Defines one shared string constant, ALL_APPS, equal to its own name.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps;

public class AppsConstant {
    public static final String ALL_APPS = "ALL_APPS";
}

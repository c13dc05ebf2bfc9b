/*
 * Holds a projection result code and Intent in static fields.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.data;

import android.content.Intent;

public class MediaData {

    public static int RESULT_CODE;
    public static Intent DATA;
}

/*
 * Maps a dialog type constant to a new dialog instance for the ads, volume preset, shortcut or
 * sleep screens. The shortcut and sleep dialogs also take a position, which the two-argument form
 * fills with -1.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.ralvelia.bunny.tilemedia.dialog.AdsDialog;
import com.ralvelia.bunny.tilemedia.tile_content.preset.VolumePresetDialog;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutDialog;
import com.ralvelia.bunny.tilemedia.tile_content.sleep.SleepDialog;

public class DialogUtil {

    private static final String TAG = "DialogUtil";

    // Dialog
    public static final int DIALOG_ADS = 0;
    public static final int DIALOG_VOLUME_PRESET = 1;
    public static final int DIALOG_SHORTCUT = 2;
    public static final int DIALOG_SLEEP = 3;

    public static Dialog getDialog(int type, Context context) {
        return (getDialog(type, context, -1));
    }

    /**
     * Only the shortcut and sleep cases pass the position on; the ads and volume preset dialogs
     * ignore it.
     */
    @SuppressWarnings("SameParameterValue")
    public static Dialog getDialog(int type, Context context, int position) {
        AlertDialog dialog = null;
        // A type matching no case returns null, so callers must check before showing it.
        switch (type) {
            case DIALOG_ADS:
                dialog = new AdsDialog(context);
                break;
            case DIALOG_VOLUME_PRESET:
                dialog = new VolumePresetDialog(context);
                break;
            case DIALOG_SHORTCUT:
                dialog = new ShortcutDialog(context, position);
                break;
            case DIALOG_SLEEP:
                dialog = new SleepDialog(context, position);
                break;
        }
        return dialog;
    }
}

/*
 * Maps a tile and its enabled state to an icon built from app resources.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.graphics.drawable.Icon;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile.Tile;

public class IconUtil {

    public static Icon getIcon(Context context, Tile tile, boolean isEnabled) {
        // Any tile other than SETTINGS_VPN leaves this null, so callers get null for those tiles.
        Icon icon = null;

        switch (tile) {
            case SETTINGS_VPN:
                // The enabled state picks the sync icon, and the disabled state picks the
                // sync-disabled icon.
                if (isEnabled) {
                    icon = Icon.createWithResource(context, R.drawable.ic_sync_white_36dp);
                } else {
                    icon = Icon.createWithResource(context, R.drawable.ic_sync_disabled_white_36dp);
                }
                break;
        }

        return icon;
    }

}

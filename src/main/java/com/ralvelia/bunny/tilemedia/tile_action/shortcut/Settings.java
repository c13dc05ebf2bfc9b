/*
 * Opens a settings shortcut by passing its stored value to IntentUtil.getSettingsIntent and
 * launching it with the panel collapsed. On failure it collapses the panel, shows an error toast
 * using the label_custom string rather than the shortcut's name, clears the shortcut's slot and
 * returns false.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut;

import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

public class Settings {
    boolean startSettings(TileService tileService, DatabaseUtil db, ShortcutItem customTileItem){
        boolean isSuccess = true;

        try {
            tileService.startActivityAndCollapse(IntentUtil.getSettingsIntent(customTileItem.getValue()));
        } catch (Exception e){
            isSuccess = false;
            try {
                tileService.getApplicationContext().sendBroadcast(IntentUtil.getCollapseIntent());
            } catch (Exception e2){
            } finally {
                try {
                    ToastUtil.showToast(tileService.getApplicationContext(), R.string.label_custom, ToastUtil.ERROR_OPEN);
                } catch (Exception e2){
                } finally {
                    // Runs even if the collapse or the toast throws, so a failed launch always
                    // drops the stored shortcut.
                    db.setCustomTile(null, customTileItem.getNumber(), false);
                }
            }
        }

        return isSuccess;
    }
}

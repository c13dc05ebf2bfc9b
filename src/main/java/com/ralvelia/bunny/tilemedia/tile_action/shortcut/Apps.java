/*
 * Launches an app shortcut from a quick settings tile: the all-apps value opens a picker dialog,
 * and any other value is handed to IntentUtil as the app to start. On any failure it collapses the
 * panel, shows an error toast naming the shortcut, clears that shortcut's slot in the database and
 * returns false.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut;

import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AllAppsDialog;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

class Apps {
    boolean startApps(TileService tileService, DatabaseUtil db, ShortcutItem customTileItem){
        boolean isSuccess = true;

        try {
            if (customTileItem.getValue().equals(AppsConstant.ALL_APPS)){
                tileService.showDialog(new AllAppsDialog(tileService.getApplicationContext()));
            } else {
                tileService.startActivityAndCollapse(IntentUtil.getAppsIntent(tileService.getApplicationContext(), customTileItem.getValue()));
            }
        } catch (Exception e){
            isSuccess = false;
            try {
                tileService.getApplicationContext().sendBroadcast(IntentUtil.getCollapseIntent());
            } catch (Exception e2){
            } finally {
                try {
                    ToastUtil.showToast(tileService.getApplicationContext(), customTileItem.getName(), ToastUtil.ERROR_OPEN);
                } catch (Exception e2){
                } finally {
                    // The nested finally blocks make the slot reset run even when the collapse
                    // broadcast or the toast throws.
                    db.setCustomTile(null, customTileItem.getNumber(), false);
                }
            }
        }

        return isSuccess;
    }
}

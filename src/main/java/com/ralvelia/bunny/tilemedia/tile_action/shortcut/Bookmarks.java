/*
 * Opens a bookmark shortcut by turning the stored value into an intent and starting it with the
 * panel collapsed. A null intent or any failure collapses the panel and shows an error toast built
 * from the stored value rather than the name. Unlike the app and settings paths, the saved
 * shortcut is left in place.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

class Bookmarks {
    boolean startBookmarks(TileService tileService, ShortcutItem customTileItem){
        // Becomes true only once startActivityAndCollapse has returned without throwing.
        boolean isSuccess = false;

        try {
            Intent intent = IntentUtil.getBookmarksIntent(customTileItem.getValue());
            if (intent != null){
                try {
                    tileService.startActivityAndCollapse(intent);
                    isSuccess = true;
                } catch (Exception e){
                    showErrorToast(tileService.getApplicationContext(), customTileItem.getValue());
                }
            } else {
                showErrorToast(tileService.getApplicationContext(), customTileItem.getValue());
            }
        } catch (ActivityNotFoundException ae){
            showErrorToast(tileService.getApplicationContext(), customTileItem.getValue());
        } catch (Exception e){
            showErrorToast(tileService.getApplicationContext(), customTileItem.getValue());
        }

        return isSuccess;
    }

    private void showErrorToast(Context context, String value){
        try {
            context.sendBroadcast(IntentUtil.getCollapseIntent());
        } catch (Exception e){
        } finally {
            try {
                ToastUtil.showToast(context, value, ToastUtil.ERROR_OPEN);
            } catch (Exception e){
            }
        }
    }
}

/*
 * Runs a numbered, user-configured shortcut tile. A click loads the ShortcutItem for this tile's
 * number from DatabaseUtil and offers the setup dialog when none is stored. Otherwise it
 * dispatches by the item's mode to the Apps, Settings, Bookmarks or Others launcher, and a
 * successful launch may be followed by a second dialog. onStart redraws the icon and label from
 * the stored item, while onAdded and onRemoved reset the slot through setCustomTile with different
 * flags.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut;

import android.os.Handler;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.TileUtil;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;

public class Shortcut {
    private final String TAG = "CUSTOM";
    private TileService tileService;
    /**
     * The slot number that selects which stored shortcut this tile reads and resets.
     */
    private int number;

    public Shortcut(TileService tileService, int number){
        this.tileService = tileService;
        this.number = number;
    }

    public void onClick(){
        // On a locked device the launch waits for unlock. It is then delayed by
        // Constants.DELAY_START on a Handler created inside the unlock callback, so it posts to
        // that thread's looper.
        if (tileService.isLocked()){
            tileService.unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCustom();
                        }
                    }, Constants.DELAY_START);
                }
            });
        } else {
            startCustom();
        }
    }

    private void startCustom(){
        DatabaseUtil db = new DatabaseUtil(tileService.getApplicationContext());
        ShortcutItem customTileItem = db.getCustomTile(tileService.getApplicationContext(), number);
        // When no shortcut is stored, the shortcut dialog for this number is shown instead of a
        // launch; a dialog failure is ignored.
        if (customTileItem == null){
            try {
                tileService.showDialog(DialogUtil.getDialog(DialogUtil.DIALOG_SHORTCUT, tileService.getApplicationContext(), number));
            } catch (Exception e){
            }

            return;
        }

        startCustom(customTileItem, db);
    }

    private void startCustom(ShortcutItem customTileItem, DatabaseUtil db){
        boolean isSuccess = false;
        Log.e(TAG, customTileItem.toString());

        // A mode outside 0 to 3 matches no case, so nothing launches and isSuccess stays false.
        switch (customTileItem.getMode()){
            case 0:
                Apps apps = new Apps();
                isSuccess = apps.startApps(tileService, db, customTileItem);
                break;
            case 1:
                Settings settings = new Settings();
                isSuccess = settings.startSettings(tileService, db, customTileItem);
                break;
            case 2:
                Bookmarks bookmarks = new Bookmarks();
                isSuccess = bookmarks.startBookmarks(tileService, customTileItem);
                break;
            case 3:
                Others others = new Others();
                isSuccess = others.startOthers(tileService, customTileItem);
                break;
        }

        // The extra dialog appears only after a launch reported success and the preference allows
        // it.
        if (isSuccess && PreferenceUtil.isShowDialog(tileService.getApplicationContext())){
            try {
                tileService.showDialog(DialogUtil.getDialog(DialogUtil.DIALOG_ADS, tileService.getApplicationContext()));
            } catch (Exception e){
            }
        }
    }

    public void onStart(){
        try {
            DatabaseUtil db = new DatabaseUtil(tileService.getApplicationContext());
            ShortcutItem customTileItem = db.getCustomTile(tileService.getApplicationContext(), number);
            // Runs even when no shortcut is stored, because getCustomTile's result is not checked.
            // Any exception skips updateTile and leaves the tile unchanged.
            tileService.getQsTile().setIcon(TileUtil.getCustomIcon(tileService.getApplicationContext(), customTileItem, -1));
            tileService.getQsTile().setLabel(TileUtil.getCustomLabel(tileService.getApplicationContext(), customTileItem));
            tileService.getQsTile().updateTile();
        } catch (Exception e){
        }
    }

    public void onAdded(){
        try {
            DatabaseUtil db = new DatabaseUtil(tileService.getApplicationContext());
            db.setCustomTile(null, number, false);
        } catch (Exception e){
        }
    }

    public void onRemoved(){
        try {
            DatabaseUtil db = new DatabaseUtil(tileService.getApplicationContext());
            db.setCustomTile(null, number, true);
        } catch (Exception e){
        }
    }
}

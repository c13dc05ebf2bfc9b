/*
 * Quick Settings tile that switches the system screen brightness mode between manual and automatic
 * and shows the result through its icon and state. A click first checks the write-settings
 * permission. Without it, run() shows a toast and opens the grant screen, unlocking the device
 * first if it is locked. With it, the tile reads the current mode, writes the opposite mode and
 * redraws only if the write succeeded.
 */
package com.ralvelia.bunny.tilemedia.tile.device;

import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.bunnying.library.gtoast.GToast;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.control.util.PermissionUtil;
import com.ralvelia.bunny.tilemedia.tile.BaseTileService;
import com.ralvelia.bunny.tilemedia.tile.Tiles;

public class AutoBrightness extends BaseTileService {
    @Override
    public Tiles getTile() {
        return Tiles.AUTO_BRIGHTNESS;
    }

    @Override
    public void onClick() {
        super.onClick();
        // The unlock is needed only on this branch, because it launches an activity; toggling the
        // setting works while the device is still locked.
        if(!PermissionUtil.isWriteSettingsGranted(getApplicationContext())){
            // Permission

            if(isLocked()){
                unlockAndRun(getStartRunnable());
            } else {
                run();
            }
        } else {
           // If the read fails, the mode is -1, which is not MANUAL, so the click writes MANUAL
           // and the tile shows the inactive icon.
           if(getCurrentAutoBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
               if(setCurrentAutoBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)){
                   updateTile(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
               }
           } else {
               if(setCurrentAutoBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)){
                   updateTile(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
               }
           }

        }
    }

    @Override
    public void run() {
        new GToast.Builder(getApplicationContext()).info(R.string.permission_required, null).shot();
        startActivityAndCollapse(PermissionUtil.getWriteSettingsGrantIntent(getApplicationContext()));
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // A failed read gives -1 here as well, which falls into the non-manual branch of
        // updateTile and shows the tile as active.
        updateTile(getCurrentAutoBrightnessMode());
    }

    /**
     * Any mode other than MANUAL, including AUTOMATIC and the -1 failure value, draws the active
     * auto-brightness icon.
     */
    private void updateTile(int mode){
        try {
            Tile tile = getQsTile();
            if(tile != null) {
                if(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
                    tile.setIcon(Icon.createWithResource(getApplicationContext(),
                            R.drawable.ic_brightness_auto_off_black_24dp));
                    tile.setState(Tile.STATE_INACTIVE);
                } else {
                    tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_brightness_auto_black_24dp));
                    tile.setState(Tile.STATE_ACTIVE);
                }
                tile.updateTile();
            }
        } catch (Exception ignored){
        }
    }

    /**
     * Returns -1 when the setting cannot be read; callers compare this value only against
     * SCREEN_BRIGHTNESS_MODE_MANUAL.
     */
    private int getCurrentAutoBrightnessMode(){
        int mode = -1;
        try {
            mode = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ignored) {
        }
        return mode;
    }

    /**
     * Returns false on any exception, for example when the permission was revoked after the check,
     * so the caller leaves the tile unchanged.
     */
    private boolean setCurrentAutoBrightnessMode(int mode){
        try {
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            return true;
        } catch (Exception ignored){
        }
        return false;
    }
}

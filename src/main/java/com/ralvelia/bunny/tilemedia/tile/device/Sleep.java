/*
 * Quick Settings tile that opens a themed SleepDialog seeded with the current screen-off timeout.
 * A click unlocks the device first when it is locked, then runs run(). Without the write-settings
 * permission, run() toasts and sends the user to the grant screen instead. If the timeout cannot
 * be read, it shows a failure toast and no dialog.
 */
package com.ralvelia.bunny.tilemedia.tile.device;

import android.provider.Settings;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bunnying.library.gtoast.GToast;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.control.util.PermissionUtil;
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil;
import com.ralvelia.bunny.tilemedia.tile.BaseTileService;
import com.ralvelia.bunny.tilemedia.tile.Tiles;
import com.ralvelia.bunny.tilemedia.tile_content.sleep.SleepDialog;

public class Sleep extends BaseTileService {
    @Override
    public Tiles getTile() {
        return Tiles.SLEEP;
    }

    @Override
    public void onClick() {
        super.onClick();
        if(isLocked()){
            unlockAndRun(getStartRunnable());
        } else {
            run();
        }
    }

    @Override
    public void run() {
        try {
            if (!PermissionUtil.isWriteSettingsGranted(getApplicationContext())) {
                new GToast.Builder(getApplicationContext()).info(R.string.permission_required, null).shot();
                startActivityAndCollapse(PermissionUtil.getWriteSettingsGrantIntent(getApplicationContext()));
            } else {
                int currentSleep = getSleep();
                // The value -1 comes from either the default of getInt or a caught exception; both
                // mean there is no usable timeout to hand to the dialog.
                if (currentSleep != -1) {
                    // The dialog gets a ContextThemeWrapper, because the application context by
                    // itself carries no dialog theme.
                    showDialogIfNotShowing(new SleepDialog(new ContextThemeWrapper(getApplicationContext(), ThemeUtil.getDialogTheme(getApplicationContext())), currentSleep));
                } else {
                    new GToast.Builder(getApplicationContext()).error(R.string.message_failure, null).shot();
                }
            }
        } catch (Exception ignored){
        }
    }

    private int getSleep(){
        try {
            return Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        } catch (Exception ignored){
        }
        return -1;
    }
}

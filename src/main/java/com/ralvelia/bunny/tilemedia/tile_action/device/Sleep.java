/*
 * Opens the screen-timeout dialog from a tile. On a locked device onClick first asks for unlock,
 * then waits DELAY_START (400 ms) before calling startSleep. startSleep checks write-settings
 * permission, reads SCREEN_OFF_TIMEOUT and hands it to the sleep dialog. It shows a failure toast
 * when the read fails and opens the permission screen when the permission is missing.
 */
package com.ralvelia.bunny.tilemedia.tile_action.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

public class Sleep {

    // Private Field

    private TileService tileService;

    // Constructor

    public Sleep(TileService tileService) {
        this.tileService = tileService;
    }

    // Public Method

    public void onClick() {
        // When locked, the work runs only after the user unlocks, through unlockAndRun.
        if (this.tileService.isLocked()) {
            this.tileService.unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    // The Handler binds to the current thread's looper and runs startSleep 400 ms
                    // after unlock.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startSleep();
                        }
                    }, Constants.DELAY_START);
                }
            });
        } else {
            startSleep();
        }
    }

    // Private Method

    @SuppressWarnings({"TryWithIdenticalCatches", "ConstantConditions"})
    private void startSleep() {
        if (Settings.System.canWrite(this.tileService.getApplicationContext())) {
            try {
                // get sleep
                int current = getSleep();

                // -1 means the timeout could not be read; otherwise the value in milliseconds goes
                // to the sleep dialog.
                if (current != -1) {
                    // show dialog
                    this.tileService.showDialog(DialogUtil.getDialog(DialogUtil.DIALOG_SLEEP, this.tileService.getApplicationContext(), current));
                } else {
                    // The failure toast replaces the dialog when no timeout value is available.
                    ToastUtil.showToast(this.tileService.getApplicationContext(), R.string.message_failure);
                }
            } catch (Exception e) {
                // Action Failed!
            }
        } else {
            // Start Settings Activity
            try {
                // Without write permission the user is sent to this package's write-settings
                // screen.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                intent.setData(Uri.parse("package:" + this.tileService.getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.tileService.startActivityAndCollapse(intent);
            } catch (Exception e) {
                // Start Activity Failed!
            }
        }
    }

    private int getSleep() {
        int time = -1;

        try {
            // The -1 default covers a missing setting so getInt does not throw; the catch covers
            // other errors.
            time = Settings.System.getInt(this.tileService.getApplicationContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        } catch (Exception e) {
            // Access Denied!
        }

        return time;
    }

}

/*
 * Quick Settings tile service that starts the intent from IntentUtil.getIntent(Tile.MEDIA_VIDEO)
 * and collapses the panel. On a locked device the start waits for unlock and then
 * Constants.DELAY_START milliseconds. A failed start shows an error toast, and a successful one
 * may show the rate dialog.
 */
package com.ralvelia.bunny.tilemedia.tile.media;

import android.os.Handler;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

public class Video extends TileService {

    private void startVideo() {
        boolean isSuccess = false;
        try {
            startActivityAndCollapse(IntentUtil.getIntent(Tile.MEDIA_VIDEO));
            isSuccess = true;
        } catch (Exception e) {
            ToastUtil.showToast(getApplicationContext(), R.string.error_video);
        } finally {
            // Only successful starts reach isShowDialog, which advances the launch counter shared
            // with the other tiles and is true when that count reaches 10.
            if (isSuccess && PreferenceUtil.isShowDialog(getApplicationContext())) {
                showDialog(DialogUtil.getRateDialog(getApplicationContext()));
            }
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        if (isLocked()) {
            // unlockAndRun calls back after the user unlocks, and the Handler then posts the start
            // with the delay.
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startVideo();
                        }
                    }, Constants.DELAY_START);
                }
            });
        } else {
            startVideo();
        }
    }

}

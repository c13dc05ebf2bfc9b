/*
 * Deletes the image file named by the PATH extra when started. It first dismisses the screenshot
 * notification. It then broadcasts a media scan of the deleted path so the media index can drop
 * the entry. The service posts stopSelf on every path through delete(), whether the path is null,
 * the file is missing, deletion fails or it succeeds.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.ralvelia.bunny.tilemedia.constant.Constants;

import java.io.File;

public class ImageDeleteService extends Service {

    private static final String TAG = "ImageDeleteService";

    /**
     * Set in onStartCommand and read in delete(); it keeps its value from an earlier start when a
     * later intent carries no extras.
     */
    private String path;

    public ImageDeleteService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Dismisses the screenshot notification, which ScreenshotService posts under this id.
            notificationManager.cancel(Constants.NOTIFICATION_SCREENSHOT);
        } catch (Exception e) {}
        // A null intent or missing extras leaves path as it was, so delete() may see null and only
        // stop the service.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null)
            path = bundle.getString("PATH");
        delete();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void delete() {
        // The do/while(false) lets each failure break out to the stopSelf post at the end, while
        // success returns early.
        do {
            if (path == null) break;
            File file;
            try {
                file = new File(path);
                if (file.exists()) {
                    if (!file.delete()) break;
                } else {
                    // A missing file stops the service here and again after the break, so stopSelf
                    // is posted twice.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    });
                    break;
                }
            } catch (Exception e) {
                break;
            }
            try {
                // The scan is sent only after a successful delete; failures in it are ignored.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {}
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            });
            return;
        } while (false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }
}

/*
 * Applies a volume preset: an interruption filter, then deferred volumes for the music, alarm and
 * ring streams, then the vibrate-when-ringing system setting. The preset's value array is read by
 * position: index 0 picks the filter, 1 to 3 hold the stream volumes, and 4 holds the vibrate
 * flag, where -1 means leave it alone. When a needed permission is missing, the matching system
 * settings screen is opened instead.
 */
package com.ralvelia.bunny.tilemedia.util.media;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem;

public class VolumeUtil {


    /**
     * Returns 1 on success, 2 when a permission screen was opened, and 0 on any exception. An
     * exception thrown after the filter was set leaves the filter changed but still returns 0.
     */
    public int setVolume(Context context, VolumePresetItem volumePresetItem) {
        int status = 0;
        try {

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            if (mNotificationManager.isNotificationPolicyAccessGranted() == false) {
                status = 2;
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                context.startActivity(intent);
            } else {
                // media, alarm, ring
                if (volumePresetItem.value[0] == -1 ) {
                    // 모두 적용 mode
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    new Handler().postDelayed(new VolumeRunnable(context, new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_RING}, new int[]{volumePresetItem.value[1], volumePresetItem.value[2], volumePresetItem.value[3]}), Constants.DELAY_VOLUME);

                } else if (volumePresetItem.value[0] == 0 ) {  // 전부 Off
                    // 전부 차단 모드
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

                } else if (volumePresetItem.value[0] == 1 ) {   // 알람 시간만 On
                    // 알람만 허용 모드
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    // In alarms-only mode only music and alarm are set; value[3] is not read.
                    new Handler().postDelayed(new VolumeRunnable(context, new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM}, new int[]{volumePresetItem.value[1], volumePresetItem.value[2]}), Constants.DELAY_VOLUME);

                } else if (volumePresetItem.value[0] == 2 ) {
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                    new Handler().postDelayed(new VolumeRunnable(context, new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_RING}, new int[]{volumePresetItem.value[1], volumePresetItem.value[2], volumePresetItem.value[3]}), Constants.DELAY_VOLUME);

                } else {
                    // 방해 금지 모드 해제
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    new Handler().postDelayed(new VolumeRunnable(context, new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_RING}, new int[]{volumePresetItem.value[1], volumePresetItem.value[2], volumePresetItem.value[3]}), Constants.DELAY_VOLUME);
                }


                // Without write-settings permission the settings screen opens only when the preset
                // changes vibration. Otherwise the method goes on to return 1, with the filter and
                // volumes still applied.
                if (Settings.System.canWrite(context) == false) {
                    // 벨소리 관련한 조작이면
                    if (volumePresetItem.value[4] != -1) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                        return 2;
                    }
                } else {
                    // Writes 0 back into the caller's preset array, so the same item no longer
                    // reads -1 afterwards.
                    if (volumePresetItem.value[4] == -1) volumePresetItem.value[4] = 0;

                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING, volumePresetItem.value[4]);
                }
                status = 1;
            }

        } catch (Exception e) {
            status = 0;
        }

        return status;
    }


    /**
     * Sets several stream volumes in one deferred step, pairing types[i] with volumes[i], so
     * volumes must be at least as long as types. Flags are 0, so no volume UI or sound is shown.
     * An exception stops the loop, and streams already set keep their new volume.
     */
    private class VolumeRunnable implements Runnable {

        private int[] types;
        private int[] volumes;
        private Context context;

        VolumeRunnable(Context context, int[] types, int[] volumes) {
            this.context = context;
            this.types = types;
            this.volumes = volumes;
        }

        @Override
        public void run() {
            try {
                AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (types != null && volumes != null) {
                    for (int i = 0; i < types.length; i++) {
                        amanager.setStreamVolume(types[i], volumes[i], 0);
                    }
                }
            } catch (Exception e) {

            }
        }

    }
}

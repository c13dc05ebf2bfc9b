/*
 * Switches the phone between ring, silent and a do-not-disturb state, and reports which of these
 * is active, using small integer codes. 0 means the ring stream is muted, 1 means the alarms-only
 * or total-silence interruption filter is on, and 2 means the ringer is audible. Both public
 * methods first need notification policy access. Volume changes are posted to a Handler after
 * Constants.DELAY_VOLUME and run by RingVolumeRunnable, while interruption-filter changes happen
 * at once.
 */
package com.ralvelia.bunny.tilemedia.util.media;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;

public class RingerUtil {

    /**
     * Returns -2 or -1 when policy access is missing (-1 only when needSetting is false).
     * Otherwise a NONE or ALARMS filter gives 1, a ring volume of 0 gives 0, and anything else
     * gives 2.
     */
    public int getRingMode(Context context, boolean needSetting) {
        int ringMode = 2;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Check if the notification policy access has been granted for the app.
        if (mNotificationManager.isNotificationPolicyAccessGranted() == false) {
            ringMode = -2;
            if(needSetting == false) {
                ringMode = -1;
            }
        } else {
            AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The filter is checked before the volume, so a muted ring stream under total silence
            // still reports 1, not 0.
            int notiMode = mNotificationManager.getCurrentInterruptionFilter();
            if (notiMode == NotificationManager.INTERRUPTION_FILTER_NONE) {
                ringMode = 1;
            } else if (notiMode == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                ringMode = 1;

            } else {
                int currentVolume = amanager.getStreamVolume(AudioManager.STREAM_RING);
                if (currentVolume == 0) {
                    ringMode = 0;
                } else {
                    ringMode = 2;
                }
            }

        }

        return ringMode;
    }



    /**
     * Takes the same codes that getRingMode returns. Returns 1 when a known code was handled, -2
     * without policy access, and -1 for any other code or for an exception thrown before status is
     * set.
     */
    public int setRingMode(Context context, int ringMode) {
        int status = -1;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Check if the notification policy access has been granted for the app.
        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            try {
                if (ringMode == 2) {
                    // A saved volume below 1 counts as unset. For example, with a ring maximum of
                    // 7 the default becomes round(7 * 0.66) = round(4.62) = 5, and it is stored so
                    // later calls reuse it.
                    int depRingerVolume = (Integer)PreferenceUtil.getDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_VOLUME);
                    if (depRingerVolume < 1) {
                        depRingerVolume = Math.round(am.getStreamMaxVolume(AudioManager.STREAM_RING) *  (float)(0.66));
                        PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_VOLUME, depRingerVolume);
                    }
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one; otherwise the exception is swallowed and -1 is
                    // returned.
                    new Handler().postDelayed(new RingVolumeRunnable(context, AudioManager.RINGER_MODE_NORMAL, depRingerVolume), Constants.DELAY_VOLUME);
                    status = 1;

                } else if (ringMode == 0) {
                    new Handler().postDelayed(new RingVolumeRunnable(context, AudioManager.RINGER_MODE_SILENT, 0), Constants.DELAY_VOLUME);
                    status = 1;
                } else if (ringMode == 1) {
                    // The preference is read through its string form, so it may be stored as any
                    // type whose text parses as an int. A negative value is replaced by 1 (alarms
                    // only) and saved.
                    int mode = Integer.parseInt(String.valueOf(PreferenceUtil.getDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT)));
                    if (mode < 0) {
                        mode = 1;
                        PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT, mode);
                    }
                    if (mode == 0) {
                        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    } else if (mode == 1) {
                        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    }

                    status = 1;
                }
            } catch (Exception e) {

            }
        } else {
            status = -2;
        }

        return status;
    }




    /**
     * Applies one deferred ring-stream volume change. Types other than RINGER_MODE_SILENT and
     * RINGER_MODE_NORMAL do nothing, and failures are ignored.
     */
    private class RingVolumeRunnable implements Runnable {

        private int type;
        private int volume = 0;
        private Context context;

        RingVolumeRunnable(Context context, int type,  int volume) {
            this.context = context;
            this.type = type;
            this.volume = volume;
        }

        @Override
        public void run() {
            try {
                AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (type) {
                    case AudioManager.RINGER_MODE_SILENT:
                        amanager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        // FLAG_ALLOW_RINGER_MODES lets raising the volume also move the ringer out
                        // of silent or vibrate, and FLAG_PLAY_SOUND gives audible feedback. The
                        // silent case passes no flags.
                        amanager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
                        break;
                }
            } catch (Exception e) {

            }
        }

    }

}

/*
 * Reads stream volume limits and levels from AudioManager with fallback values, decides whether a
 * stream's volume control should be enabled under the current do-not-disturb filter, and writes a
 * saved PresetData to the device. applyPreset looks up the audio and notification services from
 * the context and acts only when the context, the preset and both services are non-null. It then
 * applies stream volumes, the vibrate-when-ringing setting, the ringer mode and the interruption
 * filter in that order, each step in its own Func.tr block. The whole method also sits inside a
 * catch that discards any exception.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.control

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.model.room.PresetData

object VolumeUtil {
    val TAG = VolumeUtil::class.java.simpleName

    /**
     * getStreamMinVolume is only called from API 28 (P) on, so older devices always get 0, and any
     * exception also leaves 0.
     */
    fun getMinVolume(am: AudioManager, steamType: Int): Int {
        var minVolume = 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                minVolume = am.getStreamMinVolume(steamType)
        } catch (ignored: Exception) {
        }

        return minVolume
    }

    /**
     * Falls back to 15 only when getStreamMaxVolume throws; otherwise the stream's own maximum is
     * returned.
     */
    fun getMaxVolume(am: AudioManager, steamType: Int): Int {
        var maxVolume = 15
        try {
            maxVolume = am.getStreamMaxVolume(steamType)
        } catch (ignored: Exception) {
        }

        return maxVolume
    }

    /**
     * A null manager gives 0 instead of throwing, so callers cannot tell it apart from a stream at
     * volume 0.
     */
    fun getCurrentVolume(am: AudioManager?, volumeType: Int): Int {
        return if (am != null) {
            am.getStreamVolume(volumeType)
        } else 0
    }

    /**
     * 볼륨 조절 활성/비활성 판단
     * 기본값은 활성
     */
    fun isVolumeEnabled(streamType: Int, disturb: Int?, ringerMode: Int?): Boolean {
        // Enabled is the default, and only the two filter cases below turn it off; null, ALL,
        // PRIORITY or unknown disturb values leave it true. For example, ALARMS with STREAM_MUSIC
        // stays true, but ALARMS with STREAM_RING gives false.
        var isEnabled = true

        if (disturb != null) {
            when (disturb) {

                // 방해금지 모드가 모두차단 상태인 경우
                // 모든 볼륨 비활성
                NotificationManager.INTERRUPTION_FILTER_NONE -> { // 모두차단
                    isEnabled = false
                }

                // 방해금지 모드가 알람만 허용 상태인 경우
                // 벨소리 볼륨 비활성
                NotificationManager.INTERRUPTION_FILTER_ALARMS -> { // 알람만 허용
                    if (streamType == AudioManager.STREAM_RING)
                        isEnabled = false
                }
            }
        }

        return isEnabled
    }

    /**
     * On an object declaration this locks the VolumeUtil singleton, so two applyPreset calls
     * cannot interleave their volume, ringer and filter writes.
     */
    @Synchronized
    fun applyPreset(context: Context?, presetData: PresetData?) {
        try {
            // With a null context the safe call yields null, so the guard below skips all work
            // instead of failing.
            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

            if (context != null && presetData != null && audioManager != null && notificationManager != null) {
                // stream volume 설정
                presetData.volumes.let { streams ->
                    streams?.entries?.forEach { streamEntry ->
                        Func.tr {
                            if (streamEntry.value >= 0)  // 음수로저장된경우 볼륨변경하지 않음
                                // Passing 0 as flags asks for no volume UI or sound feedback while
                                // the preset is applied.
                                audioManager.setStreamVolume(streamEntry.key, streamEntry.value, 0)
                        }
                    }
                }

                // 수신진동 설정
                Func.tr {
                    // A null isVibrateRing leaves the system setting untouched; true writes 1 and
                    // false writes 0. Writing Settings.System needs the WRITE_SETTINGS permission.
                    presetData.isVibrateRing?.let { vibrateRing ->
                        Settings.System.putInt(context.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, if(vibrateRing) 1 else 0)
                    }
                }

                // 사운드 모드 설정
                Func.tr {
                    presetData.ringerMode?.let { ringerMode ->
                        if (audioManager.ringerMode != ringerMode) {
                            if (presetData.isAvailRinger())
                                audioManager.ringerMode = ringerMode
                        }
                    }
                }

                // 방해금지 설정
                Func.tr {
                    // Like the ringer step, the filter is set only when it differs from the
                    // current one and isAvailDisturb() passes. setInterruptionFilter needs
                    // notification policy access.
                    presetData.disturbMode?.let { disturbMode ->
                        if (notificationManager.currentInterruptionFilter != disturbMode
                            && presetData.isAvailDisturb()) {
                            notificationManager.setInterruptionFilter(disturbMode)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }
}

/*
 * Rebuilds the preset table with five built-in presets whose stream volumes come from the device's
 * current audio limits. resetPresetData first deletes every stored preset. It then reads the
 * minimum and maximum volumes for the ring, music and alarm streams through VolumeUtil, inserts
 * presets with ids 0 to 4, and returns what the DAO lists afterwards. Any exception along the way
 * is logged and yields an empty list, so a caller cannot tell a failed reset from an empty table.
 */
package com.ralvelia.bunny.tilemedia.model.room.utils

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.VolumeUtil
import kotlin.math.abs

object PresetDataUtil {

    private const val TAG = "PresetDataUtil"

    fun resetPresetData(
            context: Context, db: AppDatabase
    ): List<PresetData> {
        return try {
            db.presetDao.deleteAll()

            val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // The limits are keyed by AudioManager stream constant, and these same map instances
            // are passed to the presets that use the limits directly.
            val min = mutableMapOf(
                    Pair(AudioManager.STREAM_RING, VolumeUtil.getMinVolume(audioManager, AudioManager.STREAM_RING)),
                    Pair(AudioManager.STREAM_MUSIC, VolumeUtil.getMinVolume(audioManager, AudioManager.STREAM_MUSIC)),
                    Pair(AudioManager.STREAM_ALARM, VolumeUtil.getMinVolume(audioManager, AudioManager.STREAM_ALARM))
            )

            val max = mutableMapOf(
                    Pair(AudioManager.STREAM_RING, VolumeUtil.getMaxVolume(audioManager, AudioManager.STREAM_RING)),
                    Pair(AudioManager.STREAM_MUSIC, VolumeUtil.getMaxVolume(audioManager, AudioManager.STREAM_MUSIC)),
                    Pair(AudioManager.STREAM_ALARM, VolumeUtil.getMaxVolume(audioManager, AudioManager.STREAM_ALARM))
            )

            // Presets 0 and 1 take the minimum volumes, preset 2 sets every stream to 1, preset 3
            // uses a computed middle level and preset 4 takes the maximum; because the ids are
            // fixed, repeating the reset recreates the same rows.
            db.presetDao.insert(
                    PresetData(0, context.getString(R.string.preset_ex_0), NotificationManager.INTERRUPTION_FILTER_PRIORITY, AudioManager.RINGER_MODE_SILENT, false, min),
                    PresetData(1, context.getString(R.string.preset_ex_1), NotificationManager.INTERRUPTION_FILTER_ALL, AudioManager.RINGER_MODE_VIBRATE, true, min),
                    PresetData(2, context.getString(R.string.preset_ex_2), NotificationManager.INTERRUPTION_FILTER_ALL, AudioManager.RINGER_MODE_NORMAL, false, mutableMapOf(
                            Pair(AudioManager.STREAM_RING, 1),
                            Pair(AudioManager.STREAM_MUSIC, 1),
                            Pair(AudioManager.STREAM_ALARM, 1)
                    )),
                    PresetData(3, context.getString(R.string.preset_ex_3), NotificationManager.INTERRUPTION_FILTER_ALL, AudioManager.RINGER_MODE_NORMAL, false, mutableMapOf(
                            Pair(AudioManager.STREAM_RING, max[AudioManager.STREAM_RING].calcNormalVolume(min[AudioManager.STREAM_RING])),
                            Pair(AudioManager.STREAM_MUSIC, max[AudioManager.STREAM_MUSIC].calcNormalVolume(min[AudioManager.STREAM_MUSIC])),
                            Pair(AudioManager.STREAM_ALARM, max[AudioManager.STREAM_ALARM].calcNormalVolume(min[AudioManager.STREAM_ALARM]))
                    )),
                    PresetData(4, context.getString(R.string.preset_ex_4), NotificationManager.INTERRUPTION_FILTER_ALL, AudioManager.RINGER_MODE_NORMAL, true, max)
            )
            db.presetDao.findAllList()
        } catch (e : Exception) {
            Log.e(TAG, "reset failed", e)
            mutableListOf<PresetData>()
        }
    }

    private fun Int?.calcNormalVolume(min: Int?): Int {
        // Takes 75% of the span between max and min and truncates it, so max 15 with min 0 gives
        // 11, and max 7 with min 1 gives 4; a missing max counts as 15 and a missing min as 0.
        return (abs((this?:15) - (min?:0)).toFloat() * 0.75f).toInt()
    }
}

/*
 * Maps the three app ringer modes to and from the AudioManager ringer mode constants.
 */
package com.ralvelia.bunny.tilemedia.tile_content.ringer_mode

import android.media.AudioManager

enum class RingerModeType {

    NORMAL,
    VIBRATE,
    SILENT;

    fun toRingerMode(): Int {
        return when (this) {
            VIBRATE -> AudioManager.RINGER_MODE_VIBRATE
            SILENT -> AudioManager.RINGER_MODE_SILENT
            else -> AudioManager.RINGER_MODE_NORMAL
        }
    }

    companion object {
        /**
         * Null or any value that is not one of the three constants returns null.
         */
        fun fromRingerMode(ringerMode: Int?): RingerModeType? {
            return when (ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> SILENT
                AudioManager.RINGER_MODE_VIBRATE -> VIBRATE
                AudioManager.RINGER_MODE_NORMAL -> NORMAL
                else -> null
            }
        }
    }
}

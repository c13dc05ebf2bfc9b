package com.ralvelia.bunny.tilemedia.tile_content.ringer_mode

enum class RingerModeType {

    NORMAL,
    VIBRATE,
    SILENT;

    /**
     * These values follow the platform's AudioManager ringer modes: 0 silent, 1 vibrate, 2 normal.
     */
    fun toStream(): Int {
        return when (this) {
            VIBRATE -> 1
            SILENT -> 0
            else -> 2
        }
    }

    companion object {
        fun streamOf(stream: Int?): RingerModeType? {
            // Any other or null value gives null rather than a default mode.
            return when (stream) {
                0 -> SILENT
                1 -> VIBRATE
                2 -> NORMAL
                else -> null
            }
        }
    }
}

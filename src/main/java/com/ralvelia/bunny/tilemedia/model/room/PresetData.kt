package com.ralvelia.bunny.tilemedia.model.room

import android.app.NotificationManager
import android.media.AudioManager
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "PRESET")
data class PresetData(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID")
    var id: Int = -1,

    @ColumnInfo(name = "PRESET_INDEX")
    var index: Int = -1,

    @ColumnInfo(name = "TITLE")
    var title: String?,

    @ColumnInfo(name = "DISTURB_MODE")
    var disturbMode: Int?,

    @ColumnInfo(name = "RINGER_MODE")
    var ringerMode: Int?,

    @ColumnInfo(name = "VIBRATE_RING")
    var isVibrateRing: Boolean?,

    @ColumnInfo(name = "VOLUMES")
    var volumes: Map<Int, Int>?
) {
    @Ignore
    constructor(index: Int,
                title: String?,
                disturbMode: Int?,
                ringerMode: Int?,
                isVibrateRing: Boolean?,
                volumes: Map<Int, Int>?
    ): this(0, index, title, disturbMode, ringerMode, isVibrateRing, volumes)

    /**
     * Null, or any value outside these four filters, such as INTERRUPTION_FILTER_UNKNOWN, gives
     * false.
     */
    fun isAvailDisturb() = disturbMode == NotificationManager.INTERRUPTION_FILTER_ALL
            || disturbMode == NotificationManager.INTERRUPTION_FILTER_NONE
            || disturbMode == NotificationManager.INTERRUPTION_FILTER_ALARMS
            || disturbMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY

    /**
     * Null, or any value other than silent, vibrate or normal, gives false.
     */
    fun isAvailRinger() =
        ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE
                || ringerMode == AudioManager.RINGER_MODE_NORMAL
}

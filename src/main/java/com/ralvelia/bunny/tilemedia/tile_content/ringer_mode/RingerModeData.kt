/*
 * Holds a cycle order of the three ringer modes plus at most one disabled mode, and picks the mode
 * after a given one in that order. The dialog edits and stores an instance, and next() steps
 * through it.
 */
package com.ralvelia.bunny.tilemedia.tile_content.ringer_mode

import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeType.*
import java.util.ArrayList
import java.util.HashSet

class RingerModeData {

    /**
     * Position in this list is the cycle order; the dialog reorders it in place.
     */
    val list = arrayListOf(NORMAL, VIBRATE, SILENT)

    /**
     * Null means no mode is skipped.
     */
    var disabled: RingerModeType? = null
         set(value) {
             field = value
         }



    // Valid only when the list holds each of the three modes exactly once
    val isValid: Boolean
        get() {
            return try {
                // The size check alone passes [NORMAL, NORMAL, SILENT], but its set has only 2
                // entries, so it is rejected.
                this.list.size == 3 && HashSet<RingerModeType>().apply {
                    addAll(ArrayList<RingerModeType>().apply {
                        addAll(this@RingerModeData.list)
                    })
                }.let { set ->
                    val size = set.size
                    set.clear()
                    size
                } == 3
            } catch (e: Exception) {
                false
            }
        }


    fun reset() {
        synchronized(this) {
            list.run {
                clear()
                add(NORMAL)
                add(VIBRATE)
                add(SILENT)
            }

            disabled = null
        }
    }

    // Returns the mode after the given one, skipping the disabled mode once
    fun next(mode: RingerModeType?, isStop: Boolean = false): RingerModeType {
        val nextMode: RingerModeType
        try {
            nextMode = if (mode == null || list.size != 3) {
                list[0]
            } else {
                // SILENT at index 2 gives (2+1)%3 = 0, so NORMAL; a mode missing from the list has
                // index -1 and gives list[0].
                list[(list.indexOf(mode)+1)%3]
            }

            // isStop limits the skip to one step: with disabled VIBRATE, next(NORMAL) yields
            // VIBRATE, then next(VIBRATE, true) returns SILENT.
            if (!isStop && nextMode == disabled)
                return next(nextMode, true)
        } catch (e: Exception) {
            return NORMAL
        }

        return nextMode
    }



}

/*
 * Defines the app's quick-settings tiles and maps each tile between a preference key string, the
 * class that implements it, and that class's ComponentName. keyOf and componentOf turn a stored
 * key or a component back into an enum value, and they return null for anything they do not
 * recognise. The member properties go the other way, supplying the key, class, default icon,
 * default label and settings icon for each entry. The five shortcut entries share one icon and one
 * label, but each has its own key and its own class.
 */
package com.ralvelia.bunny.tilemedia.tile

import android.content.ComponentName
import android.content.Context
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.tile.custom.Custom
import com.ralvelia.bunny.tilemedia.tile.custom.Custom2
import com.ralvelia.bunny.tilemedia.tile.custom.Custom3
import com.ralvelia.bunny.tilemedia.tile.custom.Custom4
import com.ralvelia.bunny.tilemedia.tile.custom.Custom5
import com.ralvelia.bunny.tilemedia.tile.device.AutoBrightness
import com.ralvelia.bunny.tilemedia.tile.device.Sleep
import com.ralvelia.bunny.tilemedia.tile.device.Sync
import com.ralvelia.bunny.tilemedia.tile.media.VolumePreset
import com.ralvelia.bunny.tilemedia.tile.media.VolumeToggle

enum class Tiles {

    SYNC,
    AUTO_BRIGHTNESS,
    SLEEP,

    RINGER_MODE,
    VOLUME_PRESET,

    SHORTCUT_0,
    SHORTCUT_1,
    SHORTCUT_2,
    SHORTCUT_3,
    SHORTCUT_4;

    companion object {

        const val KEY_TILE_SYNC = "key_tile_sync"
        const val KEY_TILE_AUTO_BRIGHTNESS = "key_tile_auto_brightness"

        const val KEY_TILE_RINGER_MODE = "key_tile_ringer_mode"
        const val KEY_TILE_VOLUME_PRESET = "key_tile_volume_preset"

        const val KEY_TILE_SLEEP = "key_tile_sleep"

        const val KEY_TILE_SHORTCUT_0 = "key_tile_shortcut_0"
        const val KEY_TILE_SHORTCUT_1 = "key_tile_shortcut_1"
        const val KEY_TILE_SHORTCUT_2 = "key_tile_shortcut_2"
        const val KEY_TILE_SHORTCUT_3 = "key_tile_shortcut_3"
        const val KEY_TILE_SHORTCUT_4 = "key_tile_shortcut_4"

        /**
         * Matches the exact key string, so "key_tile_sleep" gives SLEEP. A null key, or one that
         * differs in any character, falls through to null.
         */
        fun keyOf(key: String?) = when (key) {
            KEY_TILE_SYNC -> SYNC
            KEY_TILE_AUTO_BRIGHTNESS -> AUTO_BRIGHTNESS
            KEY_TILE_RINGER_MODE -> RINGER_MODE
            KEY_TILE_VOLUME_PRESET -> VOLUME_PRESET

            KEY_TILE_SLEEP -> SLEEP

            KEY_TILE_SHORTCUT_0 -> SHORTCUT_0
            KEY_TILE_SHORTCUT_1 -> SHORTCUT_1
            KEY_TILE_SHORTCUT_2 -> SHORTCUT_2
            KEY_TILE_SHORTCUT_3 -> SHORTCUT_3
            KEY_TILE_SHORTCUT_4 -> SHORTCUT_4
            else -> null
        }

        /**
         * Only the class name is compared; the package part of the ComponentName is ignored. A
         * null componentName yields a null className, which reaches the else branch and returns
         * null. Any exception thrown while the names are evaluated is also turned into null.
         */
        fun componentOf(componentName: ComponentName?): Tiles? = try {
            when (componentName?.className) {
                SYNC.cls.name -> SYNC
                AUTO_BRIGHTNESS.cls.name -> AUTO_BRIGHTNESS
                SLEEP.cls.name -> SLEEP
                RINGER_MODE.cls.name -> RINGER_MODE
                VOLUME_PRESET.cls.name -> VOLUME_PRESET
                SHORTCUT_0.cls.name -> SHORTCUT_0
                SHORTCUT_1.cls.name -> SHORTCUT_1
                SHORTCUT_2.cls.name -> SHORTCUT_2
                SHORTCUT_3.cls.name -> SHORTCUT_3
                SHORTCUT_4.cls.name -> SHORTCUT_4
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when context is null; otherwise it resolves defaultLabelRes to a string.
     */
    fun getDefaultLabel(context: Context?) = context?.getString(defaultLabelRes)

    /**
     * These when blocks list every entry and have no else, so adding a new enum value will not
     * compile until each property here handles it.
     */
    val defaultIconRes
        get() = when (this) {
            SYNC -> R.drawable.ic_sync_black_24dp
            AUTO_BRIGHTNESS -> R.drawable.ic_brightness_auto_black_24dp
            RINGER_MODE -> R.drawable.ic_volume_up_black_24dp
            VOLUME_PRESET -> R.drawable.ic_volume_preset_black_24dp
            SLEEP -> R.drawable.ic_sleep_black_24dp
            // The five shortcuts share this icon; only key and cls tell them apart.
            SHORTCUT_0,SHORTCUT_1,SHORTCUT_2,SHORTCUT_3,SHORTCUT_4 -> R.drawable.ic_launch_black_24dp
        }

    val defaultLabelRes
        get() = when (this) {
            SYNC -> R.string.label_sync
            AUTO_BRIGHTNESS -> R.string.label_auto_brightness
            RINGER_MODE -> R.string.label_sound
            VOLUME_PRESET -> R.string.label_volume_preset
            SLEEP -> R.string.label_sleep
            // The shortcuts share one default label, so any per-shortcut naming has to come from
            // elsewhere.
            SHORTCUT_0,SHORTCUT_1,SHORTCUT_2,SHORTCUT_3,SHORTCUT_4 -> R.string.label_custom
        }

    val key
        get() = when (this) {
            SYNC -> KEY_TILE_SYNC
            AUTO_BRIGHTNESS -> KEY_TILE_AUTO_BRIGHTNESS
            RINGER_MODE -> KEY_TILE_RINGER_MODE
            VOLUME_PRESET -> KEY_TILE_VOLUME_PRESET
            SLEEP -> KEY_TILE_SLEEP
            SHORTCUT_0 -> KEY_TILE_SHORTCUT_0
            SHORTCUT_1 -> KEY_TILE_SHORTCUT_1
            SHORTCUT_2 -> KEY_TILE_SHORTCUT_2
            SHORTCUT_3 -> KEY_TILE_SHORTCUT_3
            SHORTCUT_4 -> KEY_TILE_SHORTCUT_4
        }

    /**
     * componentOf compares against these class names, so changing a class here also changes which
     * ComponentName resolves to this entry.
     */
    val cls: Class<*>
        get() = when (this) {
            SYNC -> Sync::class.java
            AUTO_BRIGHTNESS -> AutoBrightness::class.java
            RINGER_MODE -> VolumeToggle::class.java
            VOLUME_PRESET -> VolumePreset::class.java
            SLEEP -> Sleep::class.java
            SHORTCUT_0 -> Custom::class.java
            SHORTCUT_1 -> Custom2::class.java
            SHORTCUT_2 -> Custom3::class.java
            SHORTCUT_3 -> Custom4::class.java
            SHORTCUT_4 -> Custom5::class.java
        }

    /**
     * Only the ringer mode, volume preset and shortcut tiles report settings; sync, auto
     * brightness and sleep return false.
     */
    fun hasSettings() = when (this) {
        RINGER_MODE, VOLUME_PRESET -> true
        SHORTCUT_0,SHORTCUT_1,SHORTCUT_2,SHORTCUT_3,SHORTCUT_4 -> true
        else -> false
    }

    /**
     * Shortcuts get the edited icon and every other entry gets the settings icon, including
     * entries for which hasSettings is false.
     */
    val settingsIconRes: Int
        get() = if (isShortcut) {
            R.drawable.ic_edited_black_24dp
        } else {
            R.drawable.ic_settings_black_24dp
        }

    val isShortcut: Boolean
        get() = when (this) {
            SHORTCUT_0, SHORTCUT_1, SHORTCUT_2, SHORTCUT_3, SHORTCUT_4 -> true
            else -> false
        }
}

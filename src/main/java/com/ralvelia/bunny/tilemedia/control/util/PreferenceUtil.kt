/*
 * Reads and writes app settings in the default shared preferences of the application context.
 * Getters catch failures and return a fallback (DEVICE theme, false, the default preset label, an
 * empty RingerModeData), while setters queue writes with apply(). The pro and preset flags are
 * stored as Base64 encodings of two marker strings and decoded by stringToBoolean, which also
 * accepts plain "true"/"false". Ringer mode settings are stored as Gson JSON and parsed back into
 * RingerModeData.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context
import android.util.Base64

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.enums.Theme
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeData

import java.nio.charset.Charset
import java.util.Locale

object PreferenceUtil {
    const val PREF_KEY_IS_PRO: String = "is_name"
    const val PREF_KEY_IS_PRESET: String = "is_preset"
    private const val PREF_KEY_RINGER_MODE = "key_ringer_mode"
    private const val PREF_KEY_VOLUME_PRESET_DIALOG = "key_preset_dialog_type"
    private const val PREF_KEY_PRESET: String = "PRESET"
    private const val BOOLEAN_TRUE = "RALVELIA"
    private const val BOOLEAN_FALSE = "BUNNY"
    private const val CHARSET = "UTF-8"
    private const val FLAG = 0

    private fun getDefaultPreference(context: Context?) =
        PreferenceManager.getDefaultSharedPreferences(context?.applicationContext)

    fun getTheme(context: Context?): Theme {
        return try {
            // uppercase(Locale.US) keeps the enum lookup independent of the device locale, so a
            // stored "dark" becomes "DARK" and maps to Theme.DARK. A name that matches no constant
            // makes valueOf throw, and the catch then returns DEVICE.
            Theme.valueOf(getDefaultPreference(context)
                ?.getString("key_info_theme", Theme.DEVICE.name)?.uppercase(Locale.US) ?: Theme.DEVICE.name)
        } catch (e: Exception) {
            Theme.DEVICE
        }
    }

    fun isPro(context: Context?): Boolean {
        val defPref = getDefaultPreference(context)
        val value = defPref?.getString(PREF_KEY_IS_PRO, null)
        // A missing key gives null, which stringToBoolean reads as false.
        return stringToBoolean(value)
    }

    fun setPro(context: Context?, isPro: Boolean) {
        val defPref = getDefaultPreference(context)
        defPref?.edit()?.apply {
            putString(PREF_KEY_IS_PRO, booleanToString(isPro))
        }?.apply()
    }

    @JvmStatic
    fun isPreset(context: Context?): Boolean {
        val defPref = getDefaultPreference(context)
        val value = defPref?.getString(PREF_KEY_IS_PRESET, null)
        return stringToBoolean(value)
    }

    fun setPreset(context: Context?, isPreset: Boolean) {
        val defPref = getDefaultPreference(context)
        defPref?.edit()?.apply {
            putString(PREF_KEY_IS_PRESET, booleanToString(isPreset))
        }?.apply()
    }

    @JvmStatic
    fun getCurrentPresetName(context: Context?): String? {
        return try {
            val defPref = getDefaultPreference(context)
            // The default label covers both an absent key and a null result from getString.
            val presetName = defPref?.getString(PREF_KEY_PRESET, context?.resources?.getString(R.string.label_volume_preset)) ?:
            context?.resources?.getString(R.string.label_volume_preset)
            // A blank stored name falls back to the default label
            if (presetName.isNullOrBlank()) context?.resources?.getString(R.string.label_volume_preset)
            else presetName
        } catch (e: Exception) {
            // Even on failure the caller gets the localized default label rather than null, unless
            // the context or its resources are null.
            context?.resources?.getString(R.string.label_volume_preset)
        }
    }

    @JvmStatic
    fun setCurrentPresetName(context: Context?, presetName: String?) {
        val defPref = getDefaultPreference(context)
        defPref?.edit()?.apply {
            putString(PREF_KEY_PRESET, presetName)
        }?.apply()
    }

    fun isPresetDialogPanel(context: Context?): Boolean {
        return try {
            // getBoolean throws if the key holds a value of another type; the catch turns that
            // into false.
            getDefaultPreference(context)?.getBoolean(PREF_KEY_VOLUME_PRESET_DIALOG, false) ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun setPresetDialogPanel(context: Context?, isVolumePanel: Boolean) {
        val defPref = getDefaultPreference(context)

        defPref?.edit()?.apply {
            putBoolean(PREF_KEY_VOLUME_PRESET_DIALOG, isVolumePanel)
        }?.apply()
    }

    @Synchronized
    fun setRingerModeData(context: Context?, data: RingerModeData) {
        try {
            setRingerMode(context, Gson().toJson(data))
        } catch (ignored: Exception) {
        }
    }

    @Synchronized
    private fun setRingerMode(context: Context?, data: String?) {
        try {
            val defPref = getDefaultPreference(context)
            defPref?.edit()?.apply {
                putString(PREF_KEY_RINGER_MODE, data)
            }?.apply()
        } catch (ignored: Exception) {
        }
    }

    fun getRingerModeData(context: Context?): RingerModeData {
        return try {
            val json = getDefaultPreference(context)?.getString(PREF_KEY_RINGER_MODE, null)
            // A missing or blank entry yields a default RingerModeData. fromJson can also return
            // null, which the elvis operator replaces with a default.
            if (json.isNullOrBlank()) RingerModeData()
            else Gson().fromJson(json, RingerModeData::class.java) ?: RingerModeData()
        } catch (e: Exception) {
            RingerModeData()
        }
    }

    private fun booleanToString(data: Boolean): String {
        // Convert to Base64 format
        return try {
            // Writes the Base64 text of the UTF-8 bytes of one of two fixed marker strings. If
            // encoding fails, it writes "true" or "false", which stringToBoolean still accepts.
            Base64.encodeToString((if (data) BOOLEAN_TRUE else BOOLEAN_FALSE).toByteArray(Charset.forName(CHARSET)), FLAG)
        } catch (e: Exception) {
            data.toString()
        }
    }

    private fun stringToBoolean(data: String?): Boolean {
        data ?: return false
        return try {
            // This branch covers values written by the fallback in booleanToString.
            return if (data == true.toString() || data == false.toString()) {
                data.toBoolean()
            } else {
                // Only a value that decodes exactly to BOOLEAN_TRUE reads as true, and the
                // BOOLEAN_FALSE encoding reads as false. Text that is not valid Base64 makes
                // decode throw, and the catch returns false.
                String(Base64.decode(data, FLAG), Charset.forName(CHARSET)) == BOOLEAN_TRUE
            }
        } catch (e: Exception) {
            return false
        }
    }
}

/*
 * Builds the list of system settings screens a shortcut can point at. The single entry point
 * gathers a fixed set of settings intent actions, adding some only on newer Android releases, and
 * drops duplicates. It keeps just the actions that resolve on this device to an activity with a
 * non-empty label. It returns them sorted case-insensitively by that label, using a private
 * comparator that reads the same action-to-label map.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._settings.control

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.ArrayMap
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil.Apps
import com.ralvelia.bunny.tilemedia.model.Constants
import java.util.Collections

object SettingsUtil {

    /**
     * Returns action strings, not labels; the labels are only used for ordering and are then
     * discarded. A null context yields no package manager, so nothing resolves and the result is
     * an empty list.
     */
    fun loadSettingsList(context: Context?): MutableList<String> {
        val settingsActions = mutableListOf<String>()
        settingsActions.add(Settings.ACTION_SETTINGS)
        settingsActions.add(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        settingsActions.add(Settings.ACTION_ADD_ACCOUNT)
        settingsActions.add(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
        settingsActions.add(Settings.ACTION_APN_SETTINGS)
        settingsActions.add(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        settingsActions.add(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        settingsActions.add(Settings.ACTION_APPLICATION_SETTINGS)
        settingsActions.add(Settings.ACTION_BATTERY_SAVER_SETTINGS)
        settingsActions.add(Settings.ACTION_BLUETOOTH_SETTINGS)
        settingsActions.add(Settings.ACTION_CAPTIONING_SETTINGS)
        settingsActions.add(Settings.ACTION_CAST_SETTINGS)
        settingsActions.add(Settings.ACTION_DATA_ROAMING_SETTINGS)
        settingsActions.add(Settings.ACTION_DATE_SETTINGS)
        settingsActions.add(Settings.ACTION_DEVICE_INFO_SETTINGS)
        settingsActions.add(Settings.ACTION_DISPLAY_SETTINGS)
        settingsActions.add(Settings.ACTION_DREAM_SETTINGS)
        settingsActions.add(Settings.ACTION_HOME_SETTINGS)
        settingsActions.add(Settings.ACTION_INPUT_METHOD_SETTINGS)
        settingsActions.add(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS)
        settingsActions.add(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
        settingsActions.add(Settings.ACTION_LOCALE_SETTINGS)
        settingsActions.add(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        settingsActions.add(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS)
        settingsActions.add(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
        settingsActions.add(Settings.ACTION_MEMORY_CARD_SETTINGS)
        settingsActions.add(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
        settingsActions.add(Settings.ACTION_NFCSHARING_SETTINGS)
        settingsActions.add(Settings.ACTION_NFC_PAYMENT_SETTINGS)
        settingsActions.add(Settings.ACTION_NFC_SETTINGS)
        // Raw action strings are used where no constant is referenced; an action the device cannot
        // resolve is simply dropped later by the label filter.
        settingsActions.add("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        settingsActions.add("android.settings.ACTION_PRINT_SETTINGS")
        settingsActions.add(Settings.ACTION_PRIVACY_SETTINGS)
        settingsActions.add(Settings.ACTION_QUICK_LAUNCH_SETTINGS)
        settingsActions.add(Settings.ACTION_SEARCH_SETTINGS)
        settingsActions.add(Settings.ACTION_SECURITY_SETTINGS)
        settingsActions.add(Settings.ACTION_SETTINGS)
        settingsActions.add(Settings.ACTION_SHOW_REGULATORY_INFO)
        settingsActions.add(Settings.ACTION_SOUND_SETTINGS)
        settingsActions.add(Settings.ACTION_SYNC_SETTINGS)
        settingsActions.add(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        settingsActions.add(Settings.ACTION_USER_DICTIONARY_SETTINGS)
        settingsActions.add(Settings.ACTION_VOICE_INPUT_SETTINGS)
        settingsActions.add(Settings.ACTION_WIFI_IP_SETTINGS)
        settingsActions.add(Settings.ACTION_WIFI_SETTINGS)
        settingsActions.add(Settings.ACTION_WIRELESS_SETTINGS)
        settingsActions.add(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        settingsActions.add(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        settingsActions.add(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        settingsActions.add(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        settingsActions.add(Settings.ACTION_VPN_SETTINGS)
        settingsActions.add(Settings.ACTION_HARD_KEYBOARD_SETTINGS)
        settingsActions.add(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS)
        settingsActions.add(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        settingsActions.add(Settings.ACTION_VR_LISTENER_SETTINGS)
        settingsActions.add(Settings.ACTION_WEBVIEW_SETTINGS)
        // Added only when SDK_INT is at least O (26); the blocks below do the same for P (28) and
        // Q (29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsActions.add(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            settingsActions.add("android.settings.NIGHT_DISPLAY_SETTINGS")
            settingsActions.add("android.settings.ZEN_MODE_PRIORITY_SETTINGS")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settingsActions.add(Settings.ACTION_DATA_USAGE_SETTINGS)
            settingsActions.add(Settings.ACTION_STORAGE_VOLUME_ACCESS_SETTINGS)
            settingsActions.add(Settings.ACTION_FINGERPRINT_ENROLL)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settingsActions.add(Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS)
            settingsActions.add("android.settings.APP_SEARCH_SETTINGS")
            settingsActions.add("android.settings.action.APP_USAGE_SETTINGS")
            settingsActions.add("android.settings.NOTIFICATION_ASSISTANT_SETTINGS")
            settingsActions.add("android.settings.PROCESS_WIFI_EASY_CONNECT_URI")
        }

        // These app-defined actions go through the same resolve-and-label filter as the platform
        // ones.
        settingsActions.add(Constants.Settings.SETTINGS_BATTERY)
        settingsActions.add(Constants.Settings.SETTINGS_TETHER)

        // Collapses repeated entries such as ACTION_SETTINGS, which is added twice; the set loses
        // insertion order, which is harmless because the list is re-sorted by label at the end.
        val noDuplicationList = HashSet(settingsActions)
        settingsActions.clear()
        settingsActions.addAll(noDuplicationList)
        noDuplicationList.clear()

        val settingsInfos = ArrayMap<String, String>()
        val packageManager = context?.packageManager

        // keep only actions that resolve to an activity with a non-empty label
        var settingsLabel: CharSequence?
        settingsActions.forEach {
            // The intent from Apps.getSettingsIntent is nullable, and resolveActivityInfo returns
            // null when no activity handles it; either way settingsActivity stays null and the
            // action is skipped.
            val settingsActivity = packageManager?.let { pm ->
                Apps.getSettingsIntent(it)?.resolveActivityInfo(
                    pm,
                    PackageManager.GET_META_DATA
                )
            }

            settingsLabel =
                if (packageManager != null && settingsActivity != null) settingsActivity.loadLabel(
                    packageManager
                ) else null

            // The !! is needed because settingsLabel is a local var reassigned inside the lambda,
            // so Kotlin cannot smart-cast it after the null check. Keying the map by action also
            // removes any duplicate that slipped through.
            if (settingsLabel != null && settingsLabel!!.isNotEmpty()) {
                settingsInfos[it] = settingsLabel.toString()
            }
        }
        settingsActions.clear()

        // Copying the keys into a new ArrayList keeps them after settingsInfos is cleared.
        val orderedSettingsList = ArrayList(settingsInfos.keys)
        // Sorted by label ignoring case, e.g. labels "bluetooth" and "Wi-Fi" put bluetooth first
        // since b precedes w; Collections.sort is stable, so equal labels keep their key order.
        Collections.sort(orderedSettingsList, SettingsComparator(settingsInfos))
        settingsInfos.clear()

        // toMutableList makes a separate copy, so clearing orderedSettingsList afterwards does not
        // empty the returned list.
        val settingsList = orderedSettingsList.toMutableList()
        orderedSettingsList.clear()
        return settingsList
    }

    /**
     * Orders action keys by their labels in the given map; a key with no entry compares as if its
     * label were "Settings".
     */
    private class SettingsComparator(private val map: ArrayMap<String, String>) :
        Comparator<String> {

        override fun compare(key0: String, key1: String): Int {
            val value0: String = map[key0] ?: "Settings"
            val value1: String = map[key1] ?: "Settings"

            return value0.compareTo(value1, ignoreCase = true)
        }

    }

}

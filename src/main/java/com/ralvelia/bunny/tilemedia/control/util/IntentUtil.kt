/*
 * Builds the intents the app starts: its own screens (main, preset, shortcut setup), a system
 * broadcast, and, under Apps, intents that launch packages, open settings screens, web links,
 * camera actions, and store or app-details pages. Each builder only creates an Intent and starts
 * nothing, so starting it, adding flags and handling a null result are left to the caller. Most
 * Apps builders return null when their input is null or unusable.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings

import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.ScreenshotActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

/**
 * The intents carry no flags; each caller adds the ones its start needs.
 */
object IntentUtil {

    /**
     * Sends ACTION_CLOSE_SYSTEM_DIALOGS, the system request to close open system windows such as
     * the notification shade.
     */
    fun sendCollapseBroadcast(context: Context) {
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    /**
     * A billing item opens its purchase dialog on the main screen (MainActivity.onNewIntent).
     */
    @JvmStatic
    @JvmOverloads
    fun getMainIntent(context: Context, billingItem: String? = null): Intent =
        Intent(context, MainActivity::class.java).putExtra(Constants.Extras.BillingExtras.EXTRA_STRING_BILLING_ITEM, billingItem)

    /**
     * Opens PresetActivity with no extras.
     */
    fun getPresetIntent(context: Context?): Intent = Intent(context, PresetActivity::class.java)

    /**
     * The tile is passed by its enum name, for example "SHORTCUT_0", so the receiving screen reads
     * it back as a string.
     */
    fun getShortcutInitIntent(context: Context?, tile: Tiles): Intent =
        Intent(context, ShortcutActivity::class.java).putExtra(Constants.Extras.TileExtras.EXTRA_STRING_TILE, tile.name)

    /**
     * Intents behind the shortcut kinds. Most return null for a null or unusable input, so callers
     * check before starting.
     */
    object Apps {

        /**
         * Null when the package is unknown or has no launcher activity.
         */
        fun getLaunchIntent(context: Context?, packageName: String?): Intent? =
            packageName?.let { context?.packageManager?.getLaunchIntentForPackage(it) }

        // A null action gives null. The tether screen is reached by naming its component inside
        // the Settings package, not by an action string. Any other string becomes a plain action
        // intent.
        fun getSettingsIntent(action: String?): Intent? = when (action) {
            null -> null
            Constants.Settings.SETTINGS_TETHER ->
                Intent().setClassName(Constants.Settings.SETTINGS, Constants.Settings.SETTINGS_TETHER)
            else -> Intent(action)
        }

        fun getBookmarksIntent(url: String?): Intent? {
            // Spaces are removed everywhere, not only at the ends
            var link = url?.replace(" ", "") ?: return null
            // Only web links are allowed; a missing scheme defaults to http
            if (link.contains("://")) {
                if (!link.startsWith("http://") && !link.startsWith("https://")) return null
            } else {
                link = "http://$link"
            }
            return Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }

        // Only the three ETC types map to an intent. Any other type, or a screenshot with a null
        // context, gives null. The camera intents are implicit actions the system resolves; the
        // screenshot intent targets the app's own activity.
        fun getEtcIntent(context: Context?, type: ShortcutType): Intent? = when (type) {
            ShortcutType.ETC_CAMERA -> Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
            ShortcutType.ETC_VIDEO -> Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA)
            ShortcutType.ETC_SCREENSHOT -> context?.let { Intent(it, ScreenshotActivity::class.java) }
            else -> null
        }

        // Opens the system's details page for the package through a package: URI, for example
        // "package:com.example.apple".
        fun getDetailsIntent(packageName: String): Intent? =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))

        // Only an installed store app handles the market: scheme. getStoreWebIntent is the https
        // form of the same page for devices without one; the drawer test falls back to it.
        fun getStoreIntent(packageName: String): Intent? =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))

        fun getStoreWebIntent(packageName: String): Intent? =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
    }
}

package com.ralvelia.bunny.tilemedia

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Input of the shortcut tests: apps and settings pages registered in Robolectric's PackageManager. */
object ShortcutApps {
    /** The launcher activity of com.example.<app>. */
    fun launcher(app: String) = ComponentName("com.example.$app", "com.example.$app.Main")

    /** Zebra, Apple and Mango, installed in that order. */
    fun installLaunchers() = listOf("zebra", "apple", "mango").forEach { app ->
        install(launcher(app).packageName, app.replaceFirstChar(Char::uppercase),
            launcher(app).className to IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Settings' Wi-Fi and Bluetooth pages by action, and its TetherSettings by component only. */
    fun installSettings() = install("com.android.settings", "Settings",
        "com.android.settings.WifiSettings" to IntentFilter(android.provider.Settings.ACTION_WIFI_SETTINGS),
        "com.android.settings.BluetoothSettings" to IntentFilter(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
        "com.android.settings.TetherSettings" to null)

    /**
     * One package and its activities. A lone activity takes the app's label; several take their
     * class name without "Settings", e.g. WifiSettings becomes "Wifi".
     */
    private fun install(pkg: String, label: String, vararg activities: Pair<String, IntentFilter?>) {
        val pm = shadowOf(TestApp.context.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })
        activities.forEach { (name, filter) ->
            pm.addActivityIfNotPresent(ComponentName(pkg, name)).nonLocalizedLabel =
                if (activities.size == 1) label else name.substringAfterLast('.').removeSuffix("Settings")
            // Implicit starts and resolves match only filters with CATEGORY_DEFAULT. A null filter
            // leaves the activity reachable by component only.
            filter?.let { pm.addIntentFilterForActivity(ComponentName(pkg, name), it.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        }
    }

    /** The row of the shown list that shows the text, as a user finds it. */
    fun RecyclerView.row(text: String): View = rows().first { texts(it).contains(text) }

    /** The rows of the shown list, in adapter order. */
    fun RecyclerView.rows(): List<View> {
        // Runs pending adapter updates and layout first. The !! fails if a row is not bound, i.e.
        // not on screen.
        ShadowLooper.idleMainLooper()
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The first text of each row. */
    fun RecyclerView.labels() = rows().map { texts(it).first() }

    /**
     * Depth-first, so a row's texts come in view order and the first is its title.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

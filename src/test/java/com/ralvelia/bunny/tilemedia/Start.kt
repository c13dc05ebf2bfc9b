package com.ralvelia.bunny.tilemedia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.provider.Settings
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app in Robolectric, as the README's start command does (not a test of its own):
 * the application class, then the launcher activity, or the activity or tile service named by
 * -Dstart=<class> (relative to the app's package, e.g. _main.MainActivity or tile.device.Sync),
 * with string or number extras from -Dextras=KEY=value,KEY2=1, in the device's night mode with
 * -Dnight=true, then taps the views named by -Dtap=a,b (an id name or a text, in the top window). It
 * prints the texts on screen and writes PNGs of the windows under target/start/. Google Play's billing
 * service is the stand-in (stubs/com/android/vending/billing), with no products and no purchases.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Billing must be bound before the activity starts, so the service is registered first.
        TestApp.registerBilling()
        // The qualifiers apply only to what is built afterwards.
        if (System.getProperty("night") == "true") RuntimeEnvironment.setQualifiers("+night")
        // What a device holds and Robolectric does not: a stored screen timeout, and the sticky ringer broadcast.
        if (Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1) < 0)
            // Only set when absent (-1), so a stored value is kept.
            Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        // Sticky, so receivers registered later still get the current ringer mode.
        val ringer = { app.sendStickyBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
            .putExtra(AudioManager.EXTRA_RINGER_MODE, app.getSystemService(AudioManager::class.java).ringerMode)) }
        ringer()
        // A missing or blank -Dstart falls back to the launcher activity.
        val name = System.getProperty("start")?.takeIf { it.isNotBlank() }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        // "_main.MainActivity" and ".tile.device.Sync" both get the package prepended. A name
        // already starting with the package is used as is.
        val cls = Class.forName(if (name.startsWith(app.packageName)) name else app.packageName + "." + name.trimStart('.'))
        val intent = Intent(app, cls).apply {
            // "KEY=value,KEY2=1" gives a String extra and an Int extra. Entries without '=' are
            // dropped, and a value cannot hold a comma.
            System.getProperty("extras")?.split(',')?.filter { it.contains('=') }?.forEach {
                // limit = 2 keeps later '=' in the value: "A=b=c" gives "b=c".
                val (key, value) = it.split('=', limit = 2)
                value.toIntOrNull()?.let { n -> putExtra(key, n) } ?: putExtra(key, value)
            }
        }
        idle(null) // a user comes after the first start's seeding of Room, which runs on a background thread
        println("== started ${cls.name}")
        var activity: Activity? = null
        when {
            Activity::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
                idle(activity.window.decorView)
            }
            TileService::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val tile = TestApp.click(cls as Class<TileService>)
                // The click may change the ringer mode, so the broadcast is sent again.
                ringer()
                idle(null)
                tile.qsTile?.let { println("tile: label=${it.label} state=${it.state}") }
            }
            else -> error("not an activity or a tile service: $name")
        }
        // Taps run in order. Shown dialogs are searched newest first, then the activity, so the
        // top window wins.
        System.getProperty("tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { label ->
            val roots = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }.reversed() +
                listOfNotNull(activity?.window?.decorView)
            val view = roots.firstNotNullOfOrNull { find(it, label) } ?: error("nothing to tap: $label")
            println("tap: $label")
            click(view)
            idle(activity?.window?.decorView)
        }
        activity?.let { show(it.window.decorView, cls.simpleName) }
        // Drains the queue, printing every activity started, not just the last.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            println("started activity: $it ${it.dataString ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}")
        }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEachIndexed { i, dialog ->
            dialog.window?.decorView?.let { show(it, "${cls.simpleName}-dialog$i") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    /**
     * Billing, image loads and Room answer from other threads onto the main looper; animations run a
     * second, the window drawn as frames (a pager's scroll moves on while it is drawn).
     */
    private fun idle(window: View?) = repeat(20) {
        // 20 rounds of 50 ms of looper time plus 50 ms of real sleep, about a second of each, for
        // other threads to post back.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        // Drawn only once laid out; a zero-size bitmap cannot be created.
        window?.takeIf { it.width > 0 && it.height > 0 }?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        Thread.sleep(50)
    }

    private fun find(view: View, label: String): View? {
        if (view.visibility != View.VISIBLE) return null
        // getResourceEntryName throws for ids not from resources, which then match only by text.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (id == label || (view is TextView && view.text?.toString() == label)) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), label) } }
    }

    /** A list row is tapped through its list; any other view through itself or its nearest clickable parent. */
    private fun click(view: View) {
        var v: View = view
        while (true) {
            val parent = v.parent
            // An adapter row fires the list's item listener only through performItemClick, not its
            // own performClick.
            if (parent is AdapterView<*>) { parent.performItemClick(v, parent.getPositionForView(v), 0); return }
            // Stops at the root of the window, whose parent is not a View, and clicks it even if
            // it is not clickable.
            if (v.isClickable || parent !is View) { v.performClick(); return }
            v = parent
        }
    }

    private fun show(root: View, name: String) {
        texts(root)
        // A window that was never laid out is measured to at most the screen size, so it can still
        // be drawn.
        if (root.width == 0 || root.height == 0) {
            val metrics = root.resources.displayMetrics
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // -Dstart.out overrides the output folder.
        val file = File(System.getProperty("start.out", "target/start"), "$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: ${file.absolutePath}")
    }

    private fun texts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && !view.text.isNullOrBlank()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}

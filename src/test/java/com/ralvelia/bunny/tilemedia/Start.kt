package com.ralvelia.bunny.tilemedia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app in Robolectric, as the README's start command does (not a test of its own):
 * the application class, then the launcher activity, or the activity or tile service named by
 * -Dstart=<class> (relative to the app's package, e.g. _main.MainActivity or tile.device.Sync),
 * with string or number extras from -Dextras=KEY=value,KEY2=1. It prints the texts on screen and
 * writes PNGs of the windows under target/start/. Google Play's billing service is the stand-in
 * (stubs/com/android/vending/billing), with no products and no purchases.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        TestApp.registerBilling()
        val name = System.getProperty("start")?.takeIf { it.isNotBlank() }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        val cls = Class.forName(if (name.startsWith(app.packageName)) name else app.packageName + "." + name.trimStart('.'))
        val intent = Intent(app, cls).apply {
            System.getProperty("extras")?.split(',')?.filter { it.contains('=') }?.forEach {
                val (key, value) = it.split('=', limit = 2)
                value.toIntOrNull()?.let { n -> putExtra(key, n) } ?: putExtra(key, value)
            }
        }
        println("== started ${cls.name}")
        when {
            Activity::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
                // billing and image loads answer from other threads onto the main looper
                repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
                show(activity.window.decorView, cls.simpleName)
            }
            TileService::class.java.isAssignableFrom(cls) -> {
                @Suppress("UNCHECKED_CAST")
                val tile = Robolectric.buildService(cls as Class<TileService>, intent).create().get()
                tile.onStartListening()
                tile.onClick()
                ShadowLooper.idleMainLooper()
                tile.qsTile?.let { println("tile: label=${it.label} state=${it.state}") }
                shadowOf(app).nextStartedActivity?.let { println("started activity: $it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }
            }
            else -> error("not an activity or a tile service: $name")
        }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEachIndexed { i, dialog ->
            dialog.window?.decorView?.let { show(it, "${cls.simpleName}-dialog$i") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun show(root: View, name: String) {
        texts(root)
        if (root.width == 0 || root.height == 0) {
            val metrics = root.resources.displayMetrics
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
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

/*
 * Drives the Custom quick settings tile under Robolectric against the shortcut row stored for
 * SHORTCUT_0. The tile's row is written and removed along with the tile, its label and icon come
 * from that row, and a click opens whatever the row's type names. All helpers share one database
 * through dao and TestApp.io: store writes the row that a later tile() reads, and tearDown clears
 * it after every test so no row outlives its test. click stores a row, clicks, then polls until a
 * started activity or a shown dialog appears.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.Settings
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.custom.Custom
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer.AppsDrawerDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder.AppsFolderDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.ScreenshotActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CustomTileTest {
    /**
     * Getters rather than stored values, so each access reads the current TestApp context and
     * database instance.
     */
    private val app get() = TestApp.context as Application
    private val dao get() = AppDatabase.getInstance(app).shortcutDao

    @After
    fun tearDown() = TestApp.resetDatabase()

    private fun tile() = TestApp.tile(Custom::class.java)
    private fun row(): ShortcutData? = TestApp.io { dao.findByTile(Tiles.SHORTCUT_0) }
    /**
     * Every stored row is labelled "Docs" with one package; blockingAwait waits until the insert
     * completes, so a click that follows reads this row.
     */
    private fun store(type: ShortcutType, data: String? = null, icon: String? = null) =
        TestApp.io { dao.insert(ShortcutData(Tiles.SHORTCUT_0, type, icon, "Docs", data, listOf("com.example.apple"))).blockingAwait() }

    /** A click on a tile holding the type; returns the activity started or the dialog shown. */
    private fun click(type: ShortcutType?, data: String? = null): Any {
        // A null type stores nothing, so the tile reads whatever row is left, or none.
        type?.let { store(it, data) }
        // Clearing earlier dialogs keeps getLatestDialog from returning one shown by a previous
        // click.
        ShadowDialog.reset()
        tile().onClick()
        var result: Any? = null
        // A started activity is taken first and consumed by nextStartedActivity; a shown dialog
        // counts only when no start was recorded.
        TestApp.await { result = shadowOf(app).nextStartedActivity ?: ShadowDialog.getLatestDialog(); result != null }
        ShadowDialog.getLatestDialog()?.dismiss()
        return result!!
    }

    @Test
    fun addedTileGetsNoneRowAndDefaultsThenShowsStoredShortcutAndRemovedTileLosesRow() {
        val service = tile()
        val qs = service.qsTile // the system's tile, there before the service listens
        service.onTileAdded()
        // The row appears asynchronously, hence the wait instead of a direct read.
        TestApp.await { row()?.type == ShortcutType.NONE }
        service.onStartListening()
        // With a NONE row the tile falls back to the label_custom string and NONE's default icon.
        TestApp.await { qs.label == app.getString(R.string.label_custom) && qs.icon != null }
        assertEquals(ShortcutType.NONE.defaultIconRes, qs.icon.resId)

        store(ShortcutType.BOOKMARKS, "https://example.com", icon = "tile_icon_circle")
        // Stopping and restarting listening makes the tile read the new row, whose icon name
        // "tile_icon_circle" is resolved to its drawable id.
        service.onStopListening()
        service.onStartListening()
        TestApp.await { qs.label == "Docs" && qs.icon.resId != ShortcutType.NONE.defaultIconRes }
        assertEquals(app.resources.getIdentifier("tile_icon_circle", "drawable", app.packageName), qs.icon.resId)

        service.onTileRemoved()
        TestApp.await { row() == null }
    }

    @Test
    fun clickRunsOnlyOnEnabledTileAndAfterUnlock() {
        val component = ComponentName(app, Custom::class.java)
        val disabled = tile()
        // With the component disabled the click must start nothing; the sleep and a second of
        // main-looper time give any delayed start the chance to show.
        app.packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        disabled.onClick()
        Thread.sleep(300)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(app).nextStartedActivity)

        app.packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        val service = tile()
        shadowOf(service).setLocked(true)
        service.onClick()
        // The click unlocks at once, but nothing has started yet; the activity appears only after
        // 400 ms of main-looper time.
        assertEquals(false to null, service.isLocked to shadowOf(app).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        TestApp.await { shadowOf(app).peekNextStartedActivity() != null }
        // No row is stored in this test, so the click opens the setup screen, ShortcutActivity.
        assertEquals(ShortcutActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun clickStartsWhatTheStoredTypeNames() {
        ShortcutApps.installLaunchers()
        val launch = click(ShortcutType.APPS, "com.example.mango") as Intent
        // An APPS row's data is a package name, which the click resolves to that package's
        // launcher component.
        assertEquals(ShortcutApps.launcher("mango"), launch.component)
        // A SETTINGS value that is an action becomes the intent's action, while a class name
        // becomes a component in com.android.settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, (click(ShortcutType.SETTINGS, Settings.ACTION_WIFI_SETTINGS) as Intent).action)
        val tether = click(ShortcutType.SETTINGS, "com.android.settings.TetherSettings") as Intent
        assertEquals(ComponentName("com.android.settings", "com.android.settings.TetherSettings"), tether.component)
        val web = click(ShortcutType.BOOKMARKS, "exa mple.com") as Intent
        assertEquals(Intent.ACTION_VIEW to "http://example.com", web.action to web.dataString)
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, (click(ShortcutType.ETC_CAMERA) as Intent).action)
        assertEquals(MediaStore.INTENT_ACTION_VIDEO_CAMERA, (click(ShortcutType.ETC_VIDEO) as Intent).action)
        assertEquals(ScreenshotActivity::class.java.name, (click(ShortcutType.ETC_SCREENSHOT) as Intent).component?.className)
        // The drawer and folder types show a dialog instead of starting an activity.
        assertTrue(click(ShortcutType.APPS_DRAWER) is AppsDrawerDialog)
        assertTrue(click(ShortcutType.APPS_FOLDER) is AppsFolderDialog)
        // click(NONE) runs first; the run block then deletes every row before click(null), so both
        // a NONE row and no row open ShortcutActivity with "SHORTCUT_0" in EXTRA_STRING_TILE.
        for (setup in listOf(click(ShortcutType.NONE), run { TestApp.io { dao.deleteAll().blockingAwait() }; click(null) })) {
            setup as Intent
            assertEquals(ShortcutActivity::class.java.name to "SHORTCUT_0", setup.component?.className to setup.getStringExtra("EXTRA_STRING_TILE"))
        }
    }
}

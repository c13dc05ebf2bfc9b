/*
 * Drives the app-shortcut drawer and folder dialogs and the folder's app selector. Each test
 * stores a ShortcutData row for SHORTCUT_0 and clicks the Custom tile. It then acts on the dialog
 * that opens and checks which activity starts, what is written back to the database, and whether
 * the ad banner shows. Launcher apps are registered before each test. The folder list also names
 * com.example.gone, which the dialog leaves out. The database is reset after every test.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.ralvelia.bunny.tilemedia.ShortcutApps.labels
import com.ralvelia.bunny.tilemedia.ShortcutApps.row
import com.ralvelia.bunny.tilemedia.ShortcutApps.rows
import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.custom.Custom
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer.AppsDrawerDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder.AppsFolderDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder.AppsSelectorActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Fixed screen qualifiers keep the grid's cell positions stable, and the drag gestures below rely
 * on those positions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppsDialogTest {
    private val app get() = TestApp.context as Application
    private val dao get() = AppDatabase.getInstance(app).shortcutDao
    /**
     * Stored folder order. The dialog keeps zebra, apple and mango in this order and drops
     * com.example.gone.
     */
    private val folder = listOf("com.example.zebra", "com.example.gone", "com.example.apple", "com.example.mango")

    @Before
    fun setUp() = ShortcutApps.installLaunchers()

    @After
    fun tearDown() = TestApp.resetDatabase()

    /** Stores the type on SHORTCUT_0, clicks the tile and returns its dialog with the grid loaded. */
    private fun <T : Dialog> tap(type: ShortcutType): Pair<T, RecyclerView> {
        // blockingAwait waits for the insert to finish before the click, so the dialog reads the
        // new row.
        TestApp.io { dao.insert(ShortcutData(Tiles.SHORTCUT_0, type, null, "Games", null, folder)).blockingAwait() }
        TestApp.tile(Custom::class.java).onClick()
        // The dialog opens and loads asynchronously, so the test polls instead of asserting at
        // once.
        TestApp.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        @Suppress("UNCHECKED_CAST") val dialog = ShadowDialog.getLatestDialog() as T
        // The two dialog layouts give the grid different ids, so both are tried.
        val grid = dialog.findViewById<RecyclerView>(R.id.recycler) ?: dialog.findViewById(R.id.recyclerView)!!
        TestApp.await { (grid.adapter?.itemCount ?: 0) > 0 }
        return dialog to grid
    }

    /**
     * Each call takes the next started intent from the queue, so it must follow the action that
     * started it.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun stored() = TestApp.io { dao.findByTile(Tiles.SHORTCUT_0).datas }
    /**
     * The latest popup window: the long-press item menu or the toolbar's overflow list.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /** Opens the dialog's "more" menu from its toolbar and clicks the item with that title. */
    private fun more(dialog: Dialog, title: Int) {
        // The overflow appears as a popup ListView of MenuItems, and the item is picked by its
        // title text.
        dialog.findViewById<BaseToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_more, 0)
        val list = popup() as android.widget.ListView
        val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.view.MenuItem).title }
        list.performItemClick(null, items.indexOf(app.getString(title)), 0)
    }

    @Test
    fun drawerListsAppsByLabelLaunchesAndOffersStoreDetailsProAndMain() {
        fun drawer() = tap<AppsDrawerDialog>(ShortcutType.APPS_DRAWER)
        val (dialog, grid) = drawer()
        val labels = grid.labels()
        // Drawer entries must be sorted by label, ignoring case.
        assertEquals(labels.sortedBy { it.lowercase() }, labels)
        assertEquals(View.VISIBLE, dialog.findViewById<AdView>(R.id.adView)!!.visibility)
        grid.row("Mango").performClick()
        assertEquals(ShortcutApps.launcher("mango"), started().component)

        // no store app here: the market link fails and the web page opens
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // The filter matches only https VIEW intents, so the market: scheme still has no handler.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // drawer() clicks the tile again, so each call works on a freshly opened dialog.
        drawer().second.row("Apple").performLongClick()
        popup().findViewById<View>(R.id.action_store).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.apple", started().dataString)
        shadowOf(app).checkActivities(false)
        drawer().second.row("Apple").performLongClick()
        popup().findViewById<View>(R.id.action_info).performClick()
        assertEquals("package:com.example.apple", started().dataString)

        // The ads item opens MainActivity with the remove-ads product as its billing item. The
        // app-name item opens it with none.
        more(drawer().first, R.string.title_ads)
        assertEquals(app.getString(R.string.p_remove_ads), started().getStringExtra("EXTRA_STRING_BILLING_ITEM"))
        more(drawer().first, R.string.app_name)
        val main = started()
        assertEquals(MainActivity::class.java.name to null, main.component?.className to main.getStringExtra("EXTRA_STRING_BILLING_ITEM"))
        // Pro is read when a dialog is built, so the dialog opened next hides the banner.
        PreferenceUtil.setPro(app, true)
        assertEquals(View.GONE, drawer().first.findViewById<AdView>(R.id.adView)!!.visibility)
    }

    @Test
    fun folderDropsUninstalledAppLaunchesReordersRemovesAndEdits() {
        val (dialog, grid) = tap<AppsFolderDialog>(ShortcutType.APPS_FOLDER)
        // The uninstalled package is missing from the grid, and the stored list is rewritten
        // without it in the remaining order.
        assertEquals(listOf("Zebra", "Apple", "Mango"), grid.labels())
        TestApp.await { stored() == listOf("com.example.zebra", "com.example.apple", "com.example.mango") }
        assertEquals(View.VISIBLE, dialog.findViewById<AdView>(R.id.adView)!!.visibility)

        // a long press on Zebra starts the drag (and its popup); it is dropped past Mango
        val cells = grid.rows().map { it.left + it.width / 2f to it.top + it.height / 2f }
        fun touch(action: Int, cell: Int, past: Float = 0f, wait: Long = 0) {
            val now = SystemClock.uptimeMillis()
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cells[cell].first + past, cells[cell].second, 0))
            ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS)
        }
        // Idling 1000 ms with the finger down exceeds the long-press timeout, which starts the
        // drag.
        touch(MotionEvent.ACTION_DOWN, 0, wait = 1000)
        // Two move events over cell 1, then two over cell 2, carry Zebra across Apple and Mango.
        for (cell in listOf(1, 1, 2, 2)) touch(MotionEvent.ACTION_MOVE, cell, 10f)
        touch(MotionEvent.ACTION_UP, 2, 10f, 1000)
        // Zebra ends up last, and the new order is saved to the database.
        TestApp.await { stored() == listOf("com.example.apple", "com.example.mango", "com.example.zebra") }

        // a long press without a move leaves the popup: remove takes Mango out
        touch(MotionEvent.ACTION_DOWN, 1, wait = 1000)
        touch(MotionEvent.ACTION_UP, 1)
        popup().findViewById<View>(R.id.action_delete).performClick()
        TestApp.await { stored() == listOf("com.example.apple", "com.example.zebra") }
        grid.row("Apple").performClick()
        assertEquals(ShortcutApps.launcher("apple"), started().component)

        // The edit item starts the selector for this tile and passes the tile's enum name.
        more(tap<AppsFolderDialog>(ShortcutType.APPS_FOLDER).first, R.string.edit)
        val edit = started()
        assertEquals(AppsSelectorActivity::class.java.name to "SHORTCUT_0", edit.component?.className to edit.getStringExtra("EXTRA_STRING_TILE"))
        PreferenceUtil.setPro(app, true)
        assertEquals(View.GONE, tap<AppsFolderDialog>(ShortcutType.APPS_FOLDER).first.findViewById<AdView>(R.id.adView)!!.visibility)
    }

    @Test
    fun selectorPreselectsInstalledFolderAppsAndSavesToggledSelection() {
        // An icon name is set here, so the final check also proves that saving keeps the icon,
        // name and other fields.
        TestApp.io { dao.insert(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.APPS_FOLDER, "tile_icon_circle", "Games", null, folder)).blockingAwait() }
        // setup() runs the activity through create, start and resume before the checks.
        val activity = Robolectric.buildActivity(AppsSelectorActivity::class.java, AppsSelectorActivity.newIntent(app, Tiles.SHORTCUT_0)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        TestApp.await { (list.adapter?.itemCount ?: 0) > 0 }
        // The preselected rows are exactly the installed folder apps, shown in label order rather
        // than folder order.
        assertEquals(listOf("Apple", "Mango", "Zebra"), list.rows().filter { it.isSelected }.map { ShortcutApps.texts(it).first() })
        // Clicking a selected row deselects it, so Zebra leaves the selection.
        list.row("Zebra").performClick()
        activity.findViewById<BaseToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ok, 0)
        TestApp.await { activity.isFinishing }
        val expected = listOf("com.example.apple", "com.example.mango")
        // The result intent and the stored row must agree: apple and mango, in list order.
        assertEquals(Activity.RESULT_OK to expected, shadowOf(activity).resultCode to shadowOf(activity).resultIntent.getStringArrayListExtra(AppsSelectorActivity.EXTRA_LIST_SELECTED))
        val saved = TestApp.io { dao.findByTile(Tiles.SHORTCUT_0) }
        assertEquals(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.APPS_FOLDER, "tile_icon_circle", "Games", null, expected), saved)
    }

    @Test
    fun updateDataOfTileWithNoStoredRowRaisesNoError() {
        // Updating a tile that has no stored row must not raise an Rx error that nobody handles.
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it } // an error no one handles: a device's app crashes here
        try {
            TestApp.io { dao.updateData(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.APPS_FOLDER, null, "Games", null, folder)) }
            Thread.sleep(500) // Room's Single answers on its own thread
        } finally {
            // The error handler is global, so it is reset in finally, even when the call throws,
            // to keep other tests unaffected.
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
    }
}

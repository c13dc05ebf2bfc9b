/*
 * Drives the shortcut editor for SHORTCUT_0 against launcher and settings apps registered in
 * Robolectric's PackageManager. open() waits for the fragment of the chosen kind and its loaded
 * list. Each test taps rows as a user would, checks any preview launch through
 * nextStartedActivity, then calls ok(). ok() presses OK, waits for the activity to finish and
 * reads the saved ShortcutData back from Room. The last test exercises UrlSelectorActivity on its
 * own: typing an address, then confirming it.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.ShortcutApps.labels
import com.ralvelia.bunny.tilemedia.ShortcutApps.row
import com.ralvelia.bunny.tilemedia.ShortcutApps.rows
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer.AppsDrawerDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._apps.AppsSelectorDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._apps.ShortcutAppsFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks.ShortcutBookmarksFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._etc.ShortcutEtcFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._settings.ShortcutSettingsFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks.UrlSelectorActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.IconSelectorDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.ShortcutIconView
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.ShortcutSpinner
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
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

/**
 * A tall fixed screen keeps every row on screen; rows() fails on a row whose view holder is not
 * bound.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortcutActivityTest {
    /**
     * Getters rather than stored values, so each access follows the Room singleton that
     * resetDatabase replaced.
     */
    private val ctx get() = TestApp.context
    private val dao get() = AppDatabase.getInstance(ctx).shortcutDao

    @Before
    fun setUp() = ShortcutApps.installLaunchers()

    @After
    fun tearDown() = TestApp.resetDatabase()

    /** The editor as the tile opens it, showing the kind (spinner position) and its loaded list. */
    private fun open(kind: Int = 0): ShortcutActivity =
        Robolectric.buildActivity(ShortcutActivity::class.java, IntentUtil.getShortcutInitIntent(ctx, Tiles.SHORTCUT_0)).setup().get().apply {
            // OK turns enabled only once the first fragment's list has loaded.
            TestApp.await { okEnabled() }
            if (kind > 0) findViewById<ShortcutSpinner>(R.id.spinner).setSelection(kind) // as its dropdown does
            // The kind indexes this list, so 0 to 3 are the only valid values.
            val fragment = listOf(ShortcutAppsFragment::class, ShortcutSettingsFragment::class, ShortcutBookmarksFragment::class, ShortcutEtcFragment::class)[kind]
            // Changing kind swaps the fragment, and OK is enabled again only once the new list has
            // loaded.
            TestApp.await { fragment.isInstance(supportFragmentManager.findFragmentById(R.id.layoutShortcutFragment)) && okEnabled() }
        }

    private fun ShortcutActivity.okEnabled() = findViewById<BaseToolbar>(R.id.toolbar).menu.findItem(R.id.action_ok).isEnabled
    private fun ShortcutActivity.list() = findViewById<View>(R.id.layoutShortcutFragment).findViewById<RecyclerView>(R.id.recycler)
    private fun ShortcutActivity.name() = findViewById<EditText>(R.id.input).text.toString()
    private fun ShortcutActivity.bookmark() = findViewById<View>(R.id.layoutShortcutFragment).findViewById<EditText>(R.id.input)
    /**
     * Presses OK, then waits for isFinishing before reading the tile's row, so the save has landed
     * before the read.
     */
    private fun ShortcutActivity.ok(): ShortcutData {
        TestApp.await { okEnabled() }
        findViewById<BaseToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ok, 0)
        TestApp.await { isFinishing }
        return TestApp.io { dao.findByTile(Tiles.SHORTCUT_0) }
    }

    /**
     * Each call takes the next queued launch off the queue, so a test reads the launch its last
     * tap caused.
     */
    private fun started() = shadowOf(ctx as android.app.Application).nextStartedActivity

    @Test
    fun appsPreviewsAndSavesLauncherAppWithEditedNameAndChosenIcon() {
        val editor = open()
        editor.list().row("Mango").findViewById<View>(android.R.id.icon1).performClick()
        assertEquals(ShortcutApps.launcher("mango"), started().component)
        editor.list().row(ctx.getString(R.string.apps_drawer)).findViewById<View>(android.R.id.icon1).performClick()
        assertEquals(AppsDrawerDialog::class.java, ShadowDialog.getLatestDialog().javaClass)
        ShadowDialog.getLatestDialog().dismiss()

        editor.list().row("Zebra").performClick()
        assertEquals("Zebra", editor.name())
        // The edited name "Z", not the row's label "Zebra", is what must be saved.
        editor.findViewById<EditText>(R.id.input).setText("Z")
        editor.findViewById<View>(R.id.imageViewShortcutIcon).performClick()
        val icons = ShadowDialog.getLatestDialog() as IconSelectorDialog
        val grid = icons.findViewById<RecyclerView>(R.id.rv)!!
        TestApp.await { (grid.adapter?.itemCount ?: 0) > 1 }
        grid.rows()[2].performClick()
        icons.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's result reach the editor's icon view before it is read.
        ShadowLooper.idleMainLooper()
        val icon = editor.findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon).iconName!!
        // The icon name is read back from the view, so the check covers the whole record: the
        // tile, the type, the chosen icon, the edited name, the package and a null list.
        assertEquals(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.APPS, icon, "Z", "com.example.zebra", null), editor.ok())
    }

    @Test
    fun appsFolderGearPicksSeveralAppsAndSavesThem() {
        val editor = open()
        // On the folder row the gear opens a multi-select dialog instead of starting anything.
        editor.list().row(ctx.getString(R.string.apps_folder)).findViewById<View>(android.R.id.icon1).performClick()
        val picker = ShadowDialog.getLatestDialog() as AppsSelectorDialog
        val list = picker.findViewById<RecyclerView>(R.id.recycler)!!
        TestApp.await { (list.adapter?.itemCount ?: 0) > 0 }
        list.row("Mango").performClick()
        list.row("Apple").performClick()
        picker.findViewById<BaseToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_ok, 0)
        // After Mango and Apple are picked, the row's second text shows the count, 2.
        assertEquals(ctx.getString(R.string.selected_item, "2"), editor.list().row(ctx.getString(R.string.apps_folder)).findViewById<TextView>(android.R.id.text2).text)
        val saved = editor.ok()
        // The saved packages follow tap order (mango, then apple), not install order (zebra,
        // apple, mango).
        assertEquals(ShortcutType.APPS_FOLDER to listOf("com.example.mango", "com.example.apple"), saved.type to saved.datas)
    }

    @Test
    fun settingsListsResolvablePagesByLabelPreviewsAndSavesOne() {
        // Wi-Fi and Bluetooth are reachable by action; Tether has only a component and no intent
        // filter.
        ShortcutApps.installSettings()
        val editor = open(1)
        // The labels come from the class names without "Settings", and they are listed
        // alphabetically rather than in install order.
        assertEquals(listOf("Bluetooth", "Tether", "Wifi"), editor.list().labels())
        editor.list().row("Tether").findViewById<View>(android.R.id.icon1).performClick()
        // Tether is previewed by its component class, as it has no action to resolve.
        assertEquals("com.android.settings.TetherSettings", started().component?.className)
        editor.list().row("Wifi").performClick()
        assertEquals("Wifi", editor.name())
        val saved = editor.ok()
        // The saved data is the page's action string, not a component.
        assertEquals(ShortcutType.SETTINGS to Settings.ACTION_WIFI_SETTINGS, saved.type to saved.data)
    }

    @Test
    fun bookmarksTakesPickedPageTitleAndSavesNormalisedUrl() {
        val editor = open(2)
        // The bookmark field starts with this address before any pick.
        assertEquals("https://www.google.com", editor.bookmark().text.toString())
        editor.findViewById<View>(android.R.id.button1).performClick()
        val pick = started()
        assertEquals(UrlSelectorActivity::class.java.name, pick.component?.className)
        // Feeds the selector's answer back as if the user had picked a page; the title becomes the
        // name.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("EXTRA_STRING_WEB_URL", "https://example.org/").putExtra("EXTRA_STRING_WEB_TITLE", "Example"))
        assertEquals("Example", editor.name())
        editor.bookmark().setText("exa mple.com")
        val saved = editor.ok()
        assertEquals(Triple(ShortcutType.BOOKMARKS, "https://example.com", "Example"), Triple(saved.type, saved.data, saved.name))
    }

    @Test
    fun etcOffersCameraAndVideoOnThisSdkPreviewsAndSavesVideo() {
        val editor = open(3)
        // Under this test's SDK the list holds exactly two entries, camera and video.
        assertEquals(2, editor.list().adapter!!.itemCount)
        editor.list().row(ctx.getString(R.string.others_camera)).findViewById<View>(android.R.id.icon1).performClick()
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().action)
        editor.list().row(ctx.getString(R.string.others_video)).performClick()
        assertEquals(ShortcutType.ETC_VIDEO, editor.ok().type)
    }

    @Test
    fun urlSelectorLoadsTypedAddressAndReturnsPageOnOk() {
        val activity = Robolectric.buildActivity(UrlSelectorActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView))
        // The selector's WebView first loads this address, which differs from the editor's default
        // bookmark.
        assertEquals("https://google.com", web.lastLoadedUrl)
        // a finger on the screen: the window manager puts the window in touch mode; it taps the address bar
        activity.window.decorView.parent.let { it.javaClass.getMethod("touchModeChanged", Boolean::class.java).invoke(it, true) }
        // Lets the touch-mode change settle before the address bar takes focus.
        ShadowLooper.idleMainLooper()
        activity.findViewById<EditText>(R.id.input).apply { requestFocus(); setText("example.org"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // The typed "example.org" is loaded with an https scheme added.
        assertEquals("https://example.org", web.lastLoadedUrl)
        activity.findViewById<BaseToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ok, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // OK asks for confirmation first; the result is set only after its positive button runs.
        ShadowLooper.idleMainLooper()
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK to "https://example.org", shadowOf(activity).resultCode to result.getStringExtra("EXTRA_STRING_WEB_URL"))
    }
}

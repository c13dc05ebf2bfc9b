/*
 * Exercises MainActivity's pager and bottom navigation, its night-mode theme, the Settings page's
 * tile rows, the long-press entry from the quick settings panel and the billing extras. start
 * builds and resumes the activity from an intent and lets pending main-looper work run, and settle
 * then finishes the pager's smooth scroll. settings finds page 1's SettingsFragment by the tag a
 * FragmentPagerAdapter gives it, row scrolls that page to a tile's preference row, and dialog
 * fetches a shown fragment's AlertDialog by tag. tearDown clears the database so that rows
 * inserted by one test do not reach the next.
 */
package com.ralvelia.bunny.tilemedia

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralvelia.bunny.tilemedia.TestApp.idle
import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.ProDialogFragment
import com.ralvelia.bunny.tilemedia._main._settings.SettingsFragment
import com.ralvelia.bunny.tilemedia._main._settings.view.TilePreference
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetActivity
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeDialogFragment
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeType
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutActivity
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** MainActivity, its Settings page, tile long-press and billing extras. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun tearDown() = TestApp.resetDatabase()

    private fun start(intent: Intent = Intent(TestApp.context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private val MainActivity.pager get() = findViewById<ViewPager>(R.id.pager)

    /** Ends the pager's smooth scroll, as the frames that a device draws do (Robolectric draws none). */
    private fun MainActivity.settle() {
        idle(1000)
        // idle lets the scroll's time pass; each computeScroll call then moves the pager by its
        // scroller, which drawing would otherwise do.
        repeat(2) { pager.computeScroll() }
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the cast fails
     * if page 1 has not been created yet.
     */
    private val MainActivity.settings get() = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:1") as SettingsFragment

    /** The Settings page's row of the tile, scrolled into view. */
    private fun MainActivity.row(tile: Tiles): View {
        val list = settings.listView
        // The adapter maps a preference key, here the tile's key, to its list position.
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(tile.key)
        list.scrollToPosition(position)
        // Scrolling and then idling lets the RecyclerView bind the row; the !! fails if the row is
        // still unbound.
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.dialog(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    @Test
    fun pagesFollowNavigationAndBackLeavesAfterSnackbar() {
        val activity = start().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav)
        val toolbars = { listOf(R.id.toolbarInfo, R.id.toolbarSettings).map { activity.findViewById<View>(it).visibility } }
        // Each page shows its own toolbar and hides the other's, and this flips as pages change.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), toolbars())

        nav.selectedItemId = R.id.action_main_settings
        activity.settle()
        assertEquals(1, activity.pager.currentItem)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), toolbars())
        // The up button on Settings returns to Info and moves the navigation selection with it.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        activity.settle()
        assertEquals(R.id.action_main_info, nav.selectedItemId)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), toolbars())

        // Swiping the pager moves the navigation selection as well.
        activity.pager.currentItem = 1
        idle(1000)
        assertEquals(R.id.action_main_settings, nav.selectedItemId)
        // Back from Settings returns to Info; on Info the first back only shows the finish_snack
        // snackbar, and only a second back finishes.
        activity.onBackPressed()
        idle(1000)
        assertEquals(0, activity.pager.currentItem)
        activity.onBackPressed()
        idle()
        assertEquals(activity.getString(R.string.finish_snack), activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeFollowsDeviceNightMode() {
        val controller = start()
        assertFalse(controller.get().isDark)
        // Switching the qualifiers to night and reporting the configuration change recreates the
        // activity with the dark theme.
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(Configuration(TestApp.context.resources.configuration))
        idle()
        assertTrue(controller.get().isDark)
        assertEquals(R.style.AppTheme_Dark, shadowOf(controller.get()).callGetThemeResId())
    }

    @Test
    fun tileSwitchShowsComponentStateAndOkTurnsTileOff() {
        val context = TestApp.context
        val pm = context.packageManager
        // SYNC is disabled and SHORTCUT_0 gets a row before the activity starts, so the page must
        // show both states as they already are.
        pm.setComponentEnabledSetting(ComponentName(context, Tiles.SYNC.cls), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        val dao = AppDatabase.getInstance(context).shortcutDao
        TestApp.io { dao.insert(listOf(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.ETC_CAMERA, null, "Camera"))) }
        val activity = start().get()
        activity.pager.currentItem = 1
        idle(1000)

        Tiles.values().forEach {
            // MATCH_DISABLED_COMPONENTS also finds disabled services, so every tile is declared;
            // only SYNC's switch is off.
            assertNotNull(pm.getServiceInfo(ComponentName(context, it.cls), PackageManager.MATCH_DISABLED_COMPONENTS))
            assertEquals(it.name, it != Tiles.SYNC, activity.row(it).findViewById<SwitchMaterial>(android.R.id.toggle).isChecked)
        }
        // Tapping an enabled tile's toggle asks for confirmation; OK disables its component and
        // deletes its shortcut row, which leaves the table empty since that row was the only one.
        activity.row(Tiles.SHORTCUT_0).findViewById<View>(R.id.layoutToggle).performClick()
        idle()
        activity.dialog("TAG_MAIN_DIALOG_FRAGMENT").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(context, Tiles.SHORTCUT_0.cls)))
        TestApp.await { TestApp.io { dao.findAll().blockingGet() }.isEmpty() }
        assertFalse(activity.row(Tiles.SHORTCUT_0).findViewById<SwitchMaterial>(android.R.id.toggle).isChecked)
    }

    @Test
    fun tileSettingsOpenTheirScreens() {
        val context = TestApp.context
        val activity = start().get()
        activity.pager.currentItem = 1
        idle(1000)
        // Opens a tile's settings from the gear icon beside its row.
        val gear = { tile: Tiles -> activity.row(tile).findViewById<View>(android.R.id.icon1).performClick(); idle() }

        // Sound: leave silent out of the cycle, OK stores it
        gear(Tiles.RINGER_MODE)
        val ringer = activity.dialog(RingerModeDialogFragment.TAG)
        // Row 2 is the mode stored as disabled once OK is pressed.
        ringer.findViewById<RecyclerView>(R.id.recycler_view)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        ringer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(RingerModeType.SILENT, PreferenceUtil.getRingerModeData(context).disabled)

        // Volume preset: the purchase dialog until the item is bought, then the preset screen
        gear(Tiles.VOLUME_PRESET)
        (activity.supportFragmentManager.findFragmentByTag(MoreItemDialogFragment.TAG) as DialogFragment).dismiss()
        // Without the purchase, the gear shows the purchase dialog; once the item is marked
        // bought, the gear starts PresetActivity.
        PreferenceUtil.setPreset(context, true)
        gear(Tiles.VOLUME_PRESET)
        assertEquals(PresetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Shortcut: a toast until it is set up; the stored name shows live, the pencil opens its editor
        gear(Tiles.SHORTCUT_1)
        // With no row for SHORTCUT_1, the gear only shows the shortcut_no_item toast.
        assertEquals(context.getString(R.string.shortcut_no_item), ShadowToast.getTextOfLatestToast())
        val dao = AppDatabase.getInstance(context).shortcutDao
        TestApp.io { dao.insert(listOf(ShortcutData(Tiles.SHORTCUT_1, ShortcutType.BOOKMARKS, "ic_bookmark_black_24dp", "News", "https://example.com"))) }
        // The inserted row updates the title while the page stays open, hence the wait instead of
        // a restart.
        TestApp.await { activity.row(Tiles.SHORTCUT_1).findViewById<TextView>(android.R.id.title).text == "News" }
        val icon = activity.settings.findPreference<TilePreference>(Tiles.SHORTCUT_1.key)!!.icon
        // The row's icon is resolved from the stored drawable name.
        assertEquals(R.drawable.ic_bookmark_black_24dp, shadowOf(icon).createdFromResId)
        gear(Tiles.SHORTCUT_1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ShortcutActivity::class.java.name, started.component?.className)
        // With a row present, the gear opens ShortcutActivity with the tile's enum name as
        // EXTRA_STRING_TILE.
        assertEquals(Tiles.SHORTCUT_1.name, started.getStringExtra("EXTRA_STRING_TILE"))
    }

    @Test
    fun tileLongPressOpensSettingsAndHighlightsRow() {
        // The intent the system sends when a tile is long-pressed: the preferences action carrying
        // the tile's component.
        val longPress = { tile: Tiles ->
            Intent("android.service.quicksettings.action.QS_TILE_PREFERENCES").setClass(TestApp.context, MainActivity::class.java)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(TestApp.context, tile.cls))
        }
        // first start, then while running (singleTask)
        val controller = start(longPress(Tiles.SLEEP))
        idle(800)
        assertEquals(1, controller.get().pager.currentItem)
        // The chosen row is highlighted with a colour background, while other rows keep theirs.
        assertTrue(controller.get().row(Tiles.SLEEP).background is ColorDrawable)
        assertFalse(controller.get().row(Tiles.RINGER_MODE).background is ColorDrawable)
        // Moving to Info first shows that a new intent to the running activity switches back to
        // Settings.
        controller.get().pager.currentItem = 0
        controller.newIntent(longPress(Tiles.RINGER_MODE))
        idle(800)
        assertEquals(1, controller.get().pager.currentItem)
        assertTrue(controller.get().row(Tiles.RINGER_MODE).background is ColorDrawable)
    }

    @Test
    fun billingExtrasOpenTheirDialogOnce() {
        // Each billing item opens its own dialog: p_remove_ads the Pro dialog and p_volume_preset
        // the more-item dialog.
        val billing = { item: String -> Intent(TestApp.context, MainActivity::class.java).putExtra("EXTRA_STRING_BILLING_ITEM", item) }
        val controller = start(billing("p_remove_ads"))
        // Items arrive once at start and again through newIntent; a dialog already showing is not
        // added a second time, so each tag is present exactly once.
        listOf("p_remove_ads", "p_volume_preset", "p_volume_preset").forEach {
            controller.newIntent(billing(it))
            idle()
        }
        val tags = controller.get().supportFragmentManager.fragments.map { it.tag }
        assertEquals(1, tags.count { it == ProDialogFragment.TAG })
        assertEquals(1, tags.count { it == MoreItemDialogFragment.TAG })
    }
}

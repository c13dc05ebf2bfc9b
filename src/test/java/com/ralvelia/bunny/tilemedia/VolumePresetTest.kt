/*
 * Drives the volume-preset feature end to end under Robolectric and checks the results on the
 * shadowed AudioManager, NotificationManager, system settings and the preset table. It covers the
 * quick-settings tile, the permission screen, the preset dialog, the list screen and the editor.
 * Each test starts only after setUp sees five rows in the table, and each ends with the database
 * reset, so counts such as 4, 5 and 6 in the assertions are relative to that seeded set. Shared
 * helpers grant the two permissions, open the dialog, tap list entries, drag rows and pick popup
 * entries, and the tests chain them in a fixed order.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.ralvelia.bunny.tilemedia._permission.PermissionActivity
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.tile.media.VolumePreset
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetActivity
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetDialog
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetEditActivity
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.DisturbView
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.RingerModeView
import com.ralvelia.bunny.tilemedia.util.media.VolumeUtil
import com.ralvelia.bunny.tilemedia.view.custom.VolumeAdjustSmallView
import com.ralvelia.bunny.tilemedia.view.custom.VolumeAdjustView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VolumePresetTest {

    private val context = TestApp.context
    /**
     * A getter rather than a stored value, so each use reads the shadow of the application again.
     */
    private val app get() = shadowOf(context as Application)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notification = context.getSystemService(NotificationManager::class.java)
    /**
     * Looked up through AppDatabase.getInstance on every access instead of being held in a field.
     */
    private val dao get() = AppDatabase.getInstance(context).presetDao
    /**
     * Pairs each stored preset's index with its title, in the order findAllList returns them. For
     * example, after row 1 of titles A to E is deleted, this must read (0,A),(1,C),(2,D),(3,E), so
     * the indexes are checked to be renumbered and not just reordered.
     */
    private val titles get() = TestApp.io { dao.findAllList() }.map { it.index to it.title }

    @Before
    fun setUp() = TestApp.await { TestApp.io { dao.getSize() } == 5 }  // the defaults seeded at start

    @After
    fun tearDown() = TestApp.resetDatabase()

    /**
     * Sets notification-policy access and write-settings access separately, so a test can hold one
     * grant without the other; write settings is granted unless the caller says otherwise.
     */
    private fun grant(dnd: Boolean, writeSettings: Boolean = true) {
        shadowOf(notification).setNotificationPolicyAccessGranted(dnd)
        TestApp.grantWriteSettings(writeSettings)
    }

    /** Buys the item (test setup only), grants both permissions, clicks the tile and waits for the preset list. */
    private fun openDialog(): PresetDialog {
        // The purchase flag is set first because the tile checks it before the grants; without it,
        // the tile opens the billing screen instead of the dialog.
        PreferenceUtil.setPreset(context, true)
        grant(dnd = true)
        TestApp.click(VolumePreset::class.java)
        // The latest dialog is returned only once its ListView shows as many rows as the table
        // holds, so a caller can tap any stored preset. A list view that is not found counts as
        // zero rows.
        return (ShadowDialog.getLatestDialog() as PresetDialog).also { dialog ->
            TestApp.await { (dialog.findViewById<ListView>(R.id.listViewPreset)?.count ?: 0) == TestApp.io { dao.getSize() } }
        }
    }

    /**
     * Confirms whichever AlertDialog was shown last, such as the delete or reset confirmation.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun tapItem(list: ListView, position: Int) {
        // Scrolls the position into view first, because getChildAt only reaches rows that are laid
        // out. The child index is the position minus the first visible one; for example, position
        // 5 with row 2 first visible is child 3.
        list.setSelection(position)
        TestApp.idle()
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, position.toLong())
    }

    @Test
    fun tileGatesOnThePurchaseThenOnBothGrantsThenShowsTheDialog() {
        // Both grants are held but the item is not bought, so the tile must start the billing
        // screen named by the preset item's string. This shows the purchase is checked before the
        // permissions.
        grant(dnd = true)
        TestApp.click(VolumePreset::class.java)
        assertEquals(context.getString(R.string.p_volume_preset), app.nextStartedActivity.getStringExtra("EXTRA_STRING_BILLING_ITEM"))

        PreferenceUtil.setPreset(context, true)
        // Each pass withholds exactly one grant: first DND access is off with write settings on,
        // then DND is on with write settings off. Both passes must start PermissionActivity with
        // permission type 1.
        for (dnd in listOf(false, true)) {
            grant(dnd, writeSettings = !dnd)
            TestApp.click(VolumePreset::class.java)
            app.nextStartedActivity.let {
                assertEquals(PermissionActivity::class.java.name, it.component?.className)
                assertEquals(1, it.getIntExtra(PermissionActivity.EXTRA_INT_PERMISSION_TYPE, 0))
            }
        }

        val dialog = openDialog()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()  // "Edit"
        // Runs the main looper's pending work before the started activity is read.
        ShadowLooper.idleMainLooper()
        assertEquals(PresetActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    @Test
    fun permissionScreenOpensEachGrantScreenChecksGrantedCardsAndClosesWhenBothAreHeld() {
        // Built without the permission-type extra, the permission screen must already be finishing
        // after setup.
        assertTrue(Robolectric.buildActivity(PermissionActivity::class.java).setup().get().isFinishing)
        grant(dnd = false, writeSettings = false)
        val screen = Robolectric.buildActivity(PermissionActivity::class.java,
            Intent(context, PermissionActivity::class.java).putExtra(PermissionActivity.EXTRA_INT_PERMISSION_TYPE, PermissionActivity.PERMISSION_PRESET)).setup()
        val dnd = screen.get().findViewById<View>(R.id.viewPermissionNoti)
        val write = screen.get().findViewById<View>(R.id.viewPermissionSettings)
        // Each card opens its own system screen: the DND card opens the notification-policy access
        // settings, and the write card opens the manage-write-settings screen for this package's
        // URI.
        dnd.performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, app.nextStartedActivity.action)
        write.performClick()
        assertEquals("package:${context.packageName}", app.nextStartedActivity.apply {
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, action) }.dataString)

        // With only DND granted, a pause and resume makes the screen check again: the DND card
        // shows its check mark and is disabled, the write card stays enabled, and the screen stays
        // open.
        grant(dnd = true, writeSettings = false)
        screen.pause().resume()
        assertEquals(View.VISIBLE, dnd.findViewById<View>(R.id.lottieViewCheck).visibility)
        assertEquals(listOf(false, true), listOf(dnd.isEnabled, write.isEnabled))
        assertFalse(screen.get().isFinishing)

        // Once both grants are held, the next resume shows the granted toast and finishes the
        // screen.
        grant(dnd = true)
        screen.pause().resume()
        assertEquals(context.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun editorSavesANewPresetFromTheCurrentVolumesAndTheDialogAppliesIt() {
        // Known stream volumes are set so the editor's three bars can be checked to start from the
        // current system values.
        listOf(AudioManager.STREAM_MUSIC to 5, AudioManager.STREAM_ALARM to 3, AudioManager.STREAM_RING to 2)
            .forEach { (stream, volume) -> audio.setStreamVolume(stream, volume, 0) }
        val editor = Robolectric.buildActivity(PresetEditActivity::class.java).setup().get()
        val bars = listOf(R.id.volumeViewMusic, R.id.volumeViewAlarm, R.id.volumeViewRinger).map { editor.findViewById<VolumeAdjustView>(it) }
        assertEquals(listOf(5, 3, 2), bars.map { it.progress })

        editor.findViewById<EditText>(R.id.input).setText("Night")
        // Turns DND on, picks alarms only, selects the vibrate ringer mode and switches
        // vibrate-when-ringing on, in that order.
        listOf(R.id.switchDisturb, R.id.radioDisturbAlarm, R.id.action_ringer_vibrate, R.id.switchRingerVibrate)
            .forEach { editor.findViewById<View>(it).performClick() }
        assertEquals(0, bars[2].progress)  // vibrate zeroes the ring volume
        assertFalse(bars[2].isEnabled)     // and "alarms only" locks it
        // Only music is moved after the switches, so the saved map must hold music 1, alarm still
        // 3 and ring at the 0 forced by vibrate.
        bars[0].progress = 1
        shadowOf(editor).clickMenuItem(R.id.action_ok)
        // The save completes asynchronously, so the test waits for a sixth row; the new preset
        // gets index 5, one past the seeded rows.
        TestApp.await { TestApp.io { dao.getSize() } == 6 }
        val saved = TestApp.io { dao.findAllList() }.last()
        assertEquals(PresetData(saved.id, 5, "Night", NotificationManager.INTERRUPTION_FILTER_ALARMS, AudioManager.RINGER_MODE_VIBRATE, true,
            mapOf(AudioManager.STREAM_MUSIC to 1, AudioManager.STREAM_ALARM to 3, AudioManager.STREAM_RING to 0)), saved)

        // Row 5 is the preset just saved. Tapping it must close the dialog and write every value
        // the preset holds: volumes 1, 3 and 0, vibrate-when-ringing 1, the vibrate ringer mode
        // and the alarms-only filter.
        val dialog = openDialog()
        tapItem(dialog.findViewById(R.id.listViewPreset)!!, 5)
        TestApp.await { !dialog.isShowing }
        assertEquals(listOf(1, 3, 0), listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_RING)
            .map { audio.getStreamVolume(it) })
        assertEquals(1, Settings.System.getInt(context.contentResolver, Settings.System.VIBRATE_WHEN_RINGING))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notification.currentInterruptionFilter)
        // Applying a preset also shows its title as a toast and, once the tile starts listening,
        // as the tile's label.
        assertEquals("Night", ShadowToast.getTextOfLatestToast())
        assertEquals("Night", TestApp.tile(VolumePreset::class.java).apply { onStartListening() }.qsTile.label)
    }

    @Test
    fun dialogPanelDrivesDndRingerAndVolumesFollowsBroadcastsAndKeepsItsTab() {
        // Music starts at 3, so one DPAD_RIGHT step on the dialog's media bar can be checked both
        // to raise the bar and to write the same value to the stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        var dialog = openDialog()
        // Tab 1 is chosen here so the end of the test can check that the next dialog opens on it.
        dialog.findViewById<TabLayout>(R.id.tabLayoutPreset)!!.getTabAt(1)!!.select()

        // From the panel, the DND switch sets the priority filter and the silent button sets the
        // silent ringer mode, both directly on the system services.
        dialog.findViewById<View>(R.id.switchDisturb)!!.performClick()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notification.currentInterruptionFilter)
        dialog.findViewById<View>(R.id.action_ringer_silent)!!.performClick()
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        val media = dialog.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogMedia)!!
        val bar = media.findViewById<SeekBar>(R.id.seekBar)
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(bar.progress > 3)
        assertEquals(bar.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // changes made elsewhere reach the panel through the system's broadcasts
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The ringer change arrives by the system broadcast with its extra, while the DND and
        // volume changes use the dialog's own actions. The main looper is idled after them so the
        // receivers run before the checks.
        context.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, audio.ringerMode))
        notification.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        context.sendBroadcast(Intent(PresetDialog.ACTION_DISTURB_CHANGED))
        ShadowLooper.idleMainLooper()
        // The volume broadcast names the stream and the new value: alarm set to 6, which the
        // dialog's alarm bar must then show.
        context.sendBroadcast(Intent(PresetDialog.ACTION_VOLUME_CHANGED)
            .putExtra(PresetDialog.EXTRA_VOLUME_TYPE, AudioManager.STREAM_ALARM).putExtra(PresetDialog.EXTRA_VOLUME_VALUE, 6))
        ShadowLooper.idleMainLooper()
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, dialog.findViewById<RingerModeView>(R.id.ringerView)!!.selectedRingerMode)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, dialog.findViewById<DisturbView>(R.id.disturbView)!!.selectedDisturb)
        assertFalse(media.isEnabled)  // total silence locks the bars
        assertEquals(6, dialog.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogAlarm)!!.getProgress())

        // Turning the screen off must dismiss the dialog.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        dialog = openDialog()  // the next dialog opens on the stored tab
        assertEquals(1, dialog.findViewById<android.widget.ViewFlipper>(R.id.flipper)!!.displayedChild)
    }

    @Test
    fun dialogShownAgainStillSwitchesPanelsByTab() {
        // Dismissing and showing the same dialog instance again must leave tab switching working:
        // selecting tab 1 still flips the ViewFlipper to child 1.
        val dialog = openDialog()
        dialog.dismiss()
        TestApp.idle()
        dialog.show()
        TestApp.idle()
        dialog.findViewById<TabLayout>(R.id.tabLayoutPreset)!!.getTabAt(1)!!.select()
        assertEquals(1, dialog.findViewById<android.widget.ViewFlipper>(R.id.flipper)!!.displayedChild)
    }

    @Test
    fun oldPresetWithAnOtherModeTurnsDoNotDisturbOffAndSetsItsVolumes() {
        // DND is at INTERRUPTION_FILTER_NONE when this older-style preset is applied. setVolume
        // must return 1, switch the filter back to ALL, and set music, alarm and ring to the
        // array's second to fourth entries: 4, 5 and 6.
        grant(dnd = true)
        notification.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        assertEquals(1, VolumeUtil().setVolume(context, VolumePresetItem(0, "Off", intArrayOf(3, 4, 5, 6, -1))))
        TestApp.idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notification.currentInterruptionFilter)
        assertEquals(listOf(4, 5, 6), listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_RING)
            .map { audio.getStreamVolume(it) })
    }

    /** Drags a row by its handle, as a finger does, then lets the drop settle. */
    private fun drag(recycler: RecyclerView, from: Int, rows: Int) {
        val row = recycler.findViewHolderForAdapterPosition(from)!!.itemView
        val handle = row.findViewById<View>(android.R.id.icon)
        // The touch point is the centre of the handle in the RecyclerView's coordinates: the row's
        // offset plus the handle's offset inside the row.
        val x = (row.left + handle.left + handle.width / 2).toFloat()
        var y = (row.top + handle.top + handle.height / 2).toFloat()
        // Every event keeps the same down time, as a single gesture needs, while each one carries
        // the current time as its event time.
        val time = SystemClock.uptimeMillis()
        fun send(action: Int) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0))
            // Lets queued work run between events, so the touch handling reacts to each move
            // before the next one.
            TestApp.idle(20)
        }
        send(MotionEvent.ACTION_DOWN)
        // Moves in quarter-row steps. rows*4 steps cover the distance and two more go past it; for
        // example, rows = 1 gives 6 steps, one and a half row heights.
        repeat(rows * 4 + 2) { y += row.height / 4f; send(MotionEvent.ACTION_MOVE) }
        send(MotionEvent.ACTION_UP)
        // A longer idle after the release lets the drop settle and the new order reach the table.
        TestApp.idle(1000)
    }

    /**
     * Builds PresetActivity and returns it with its RecyclerView once the adapter holds the five
     * seeded presets and all five rows are laid out, so findViewHolderForAdapterPosition finds any
     * of them.
     */
    private fun list() = Robolectric.buildActivity(PresetActivity::class.java).setup().get().let { activity ->
        activity to activity.findViewById<RecyclerView>(R.id.recycler).also { recycler ->
            TestApp.await { recycler.adapter!!.itemCount == 5 && recycler.childCount == 5 }
        }
    }

    /** Long-presses a row and taps the popup's item (0 edit, 1 delete). */
    private fun popup(recycler: RecyclerView, row: Int, item: Int) {
        // The long press opens the popup. Its content is either the ListView itself or a group
        // whose first child is that ListView, and tapItem taps the chosen entry.
        recycler.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
        ShadowLooper.idleMainLooper()
        tapItem(app.latestPopupWindow.contentView.let { it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView }, item)
    }

    @Test
    fun listReordersByDragAndOpensTheEditorFromARowAndThePopup() {
        // Dragging row 0 down one row must swap the first two titles and renumber them. For
        // example, A,B,C,D,E becomes (0,B),(1,A),(2,C),(3,D),(4,E).
        val (activity, recycler) = list()
        val before = titles.map { it.second }
        drag(recycler, 0, 1)
        TestApp.await { titles == (listOf(before[1], before[0]) + before.drop(2)).withIndex().map { it.index to it.value } }

        // Row 2 still holds before[2] after the swap. Tapping it starts the editor with that
        // preset as JSON and position 2, and the popup's edit entry on row 3 passes position 3.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(PresetEditActivity::class.java.name, it.component?.className)
            assertEquals(before[2], Gson().fromJson(it.getStringExtra(PresetEditActivity.EXTRA_PRESET_DATA), PresetData::class.java).title)
            assertEquals(2, it.getIntExtra(PresetEditActivity.EXTRA_PRESET_POSITION, -1))
        }
        popup(recycler, 3, 0)
        assertEquals(3, shadowOf(activity).nextStartedActivity.getIntExtra(PresetEditActivity.EXTRA_PRESET_POSITION, -1))
    }

    @Test
    fun listIgnoresATapOnARowBeingRemoved() {
        val (activity, recycler) = list()
        // The row view is taken before the delete and clicked only after the adapter drops to four
        // rows. No activity may start, so a tap on a row being removed is ignored.
        val row = recycler.findViewHolderForAdapterPosition(1)!!.itemView
        popup(recycler, 1, 1)
        positive()
        TestApp.await { recycler.adapter!!.itemCount == 4 }
        row.performClick()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun listPopupDeletesAndRenumbersMenuAddsAndResetsFabShowsTheDialog() {
        val (activity, recycler) = list()
        val before = titles.map { it.second }
        // Deleting row 1 through the popup and confirming must leave four presets renumbered from
        // 0, with the deleted title gone.
        popup(recycler, 1, 1)
        positive()  // DeleteDialog
        TestApp.await { recycler.adapter!!.itemCount == 4 }
        assertEquals(before.minus(before[1]).withIndex().map { it.index to it.value }, titles)

        // The add action starts the editor with position -1 rather than a list position.
        shadowOf(activity).clickMenuItem(R.id.action_add)
        assertEquals(-1, shadowOf(activity).nextStartedActivity.getIntExtra(PresetEditActivity.EXTRA_PRESET_POSITION, 0))

        // Reset, once confirmed, restores the five seeded presets in their first order and
        // indexes.
        shadowOf(activity).clickMenuItem(R.id.action_reset)
        positive()
        TestApp.await { recycler.adapter!!.itemCount == 5 }
        assertEquals(before.withIndex().map { it.index to it.value }, titles)

        // The floating button opens the same PresetDialog the tile shows.
        activity.findViewById<View>(R.id.fab).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is PresetDialog)
    }

    @Test
    fun editorGivesIndexZeroToTheFirstPresetOfAnEmptyList() {
        // With the table emptied, saving an untouched editor must store one preset at index 0,
        // titled with the platform's untitled string.
        TestApp.io { dao.deleteAll() }
        shadowOf(Robolectric.buildActivity(PresetEditActivity::class.java).setup().get()).clickMenuItem(R.id.action_ok)
        TestApp.await { TestApp.io { dao.getSize() } == 1 }
        assertEquals(listOf(0 to context.getString(android.R.string.untitled)), titles)
    }

    @Test
    fun editorClosesOnlyOnceThePresetIsStored() {
        val editor = Robolectric.buildActivity(PresetEditActivity::class.java).setup().get()
        shadowOf(editor).clickMenuItem(R.id.action_ok)
        assertFalse(editor.isFinishing)  // closing now would drop the pending save
        // Finishing follows the save, so by the time finishing is seen the table holds a sixth
        // row.
        TestApp.await { editor.isFinishing }
        assertEquals(6, TestApp.io { dao.getSize() })
    }

    @Test
    fun editorReplacesAnEditedPresetNamesAnEmptyTitleAndDeletesWithRenumbering() {
        // Opens the editor for the stored preset at a position, passing it as JSON together with
        // the position, and returns the editor paired with the data it was given.
        fun edit(position: Int) = TestApp.io { dao.findAllList() }[position].let { data ->
            Robolectric.buildActivity(PresetEditActivity::class.java, Intent(context, PresetEditActivity::class.java)
                .putExtra(PresetEditActivity.EXTRA_PRESET_DATA, Gson().toJson(data))
                .putExtra(PresetEditActivity.EXTRA_PRESET_POSITION, position)).setup().get() to data
        }
        val (editor, data) = edit(1)
        // A blank title and an alarm volume of 7. The stored row at position 1 must become the
        // same preset with the untitled string as its title and only the alarm entry changed, and
        // the count must stay at five.
        editor.findViewById<EditText>(R.id.input).setText(" ")
        editor.findViewById<VolumeAdjustView>(R.id.volumeViewAlarm).progress = 7
        shadowOf(editor).clickMenuItem(R.id.action_ok)
        TestApp.await { TestApp.io { dao.findAllList() }[1].title != data.title }
        assertEquals(data.copy(title = context.getString(android.R.string.untitled), volumes = data.volumes!! + (AudioManager.STREAM_ALARM to 7)),
            TestApp.io { dao.findAllList() }.also { assertEquals(5, it.size) }[1])

        // Deleting from the editor of row 2, once confirmed, finishes the editor and leaves the
        // other titles renumbered from 0.
        val (deleting, _) = edit(2)
        val after = titles.map { it.second }.filterIndexed { i, _ -> i != 2 }
        shadowOf(deleting).clickMenuItem(R.id.action_delete)
        positive()
        TestApp.await { deleting.isFinishing }
        assertEquals(after.withIndex().map { it.index to it.value }, titles)
    }
}

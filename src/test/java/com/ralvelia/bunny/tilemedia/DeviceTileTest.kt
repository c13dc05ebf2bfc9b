/*
 * Checks the device tiles under Robolectric. The manifest must declare each one as a quick
 * settings tile with its icon, label and permissions, and clicks on Sync, AutoBrightness, Sleep
 * and VolumeToggle must change the matching system setting and redraw the tile. TestApp.click
 * creates a tile service and clicks it, optionally while locked, and assertTile then compares the
 * tile's state, icon and label. When a grant is missing, the tiles open the system's grant screen
 * with a permission_required toast instead of changing anything, which
 * assertWriteSettingsGrantScreen reads back.
 */
package com.ralvelia.bunny.tilemedia

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.TestApp.click
import com.ralvelia.bunny.tilemedia.TestApp.grantWriteSettings
import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.device.AutoBrightness
import com.ralvelia.bunny.tilemedia.tile.device.Sleep
import com.ralvelia.bunny.tilemedia.tile.device.Sync
import com.ralvelia.bunny.tilemedia.tile.media.VolumeToggle
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeDialogFragment
import com.ralvelia.bunny.tilemedia.tile_content.sleep.SleepDialog
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceTileTest {

    private val context = TestApp.context
    private val resolver = context.contentResolver
    /**
     * A getter over the application's shadow, which records started activities and sent
     * broadcasts.
     */
    private val app get() = shadowOf(context as Application)

    /**
     * A null label skips the label check; icons are compared by resource id.
     */
    private fun assertTile(tile: TileService, state: Int, icon: Int, label: String? = null) {
        assertEquals(state, tile.qsTile.state)
        assertEquals(icon, tile.qsTile.icon.resId)
        label?.let { assertEquals(it, tile.qsTile.label) }
    }

    /**
     * Consumes the next started activity, so it must run after the click that opens the grant
     * screen and before any other start is read.
     */
    private fun assertWriteSettingsGrantScreen() = app.nextStartedActivity.let {
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, it.action)
        assertEquals("package:${context.packageName}", it.dataString)
        assertEquals(context.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tilesAndPermissionsAreDeclared() {
        val pm = context.packageManager
        // Names of every service in this package that answers the tile action, as the system would
        // find them.
        val declared = pm.queryIntentServices(Intent(TileService.ACTION_QS_TILE).setPackage(context.packageName), 0)
            .map { it.serviceInfo.name }
        // Each of these five tiles must require BIND_QUICK_SETTINGS_TILE and carry the icon and
        // label its Tiles entry defines.
        for (tile in listOf(Tiles.SYNC, Tiles.AUTO_BRIGHTNESS, Tiles.SLEEP, Tiles.RINGER_MODE, Tiles.VOLUME_PRESET)) {
            val info = pm.getServiceInfo(ComponentName(context, tile.cls), 0)
            assertTrue(tile.cls.name in declared)
            assertEquals(Manifest.permission.BIND_QUICK_SETTINGS_TILE, info.permission)
            assertEquals(tile.defaultIconRes, info.icon)
            assertEquals(tile.defaultLabelRes, info.labelRes)
        }
        // GET_PERMISSIONS fills requestedPermissions, which the assertion needs to be non-null.
        val requested = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(requested.containsAll(listOf(Manifest.permission.READ_SYNC_SETTINGS, Manifest.permission.WRITE_SYNC_SETTINGS,
            Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_NOTIFICATION_POLICY)))
    }

    @Test
    fun syncClickFlipsMasterSyncAndTheTileReadsItBack() {
        // Starting from off, the first click turns master sync on and the tile shows active; the
        // second click turns it off again.
        ContentResolver.setMasterSyncAutomatically(false)
        val tile = click(Sync::class.java)
        assertTrue(ContentResolver.getMasterSyncAutomatically())
        assertTile(tile, Tile.STATE_ACTIVE, R.drawable.ic_sync_black_24dp)

        tile.onClick()
        assertFalse(ContentResolver.getMasterSyncAutomatically())
        assertTile(tile, Tile.STATE_INACTIVE, R.drawable.ic_sync_disabled_black_24dp)
    }

    @Test
    fun autoBrightnessClickTogglesTheModeWhenGranted() {
        // Starting from automatic, the click writes manual and the tile shows inactive with the
        // auto-off icon; a second click restores automatic.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        val tile = click(AutoBrightness::class.java)
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertTile(tile, Tile.STATE_INACTIVE, R.drawable.ic_brightness_auto_off_black_24dp)

        tile.onClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertTile(tile, Tile.STATE_ACTIVE, R.drawable.ic_brightness_auto_black_24dp)
    }

    @Test
    fun autoBrightnessWithoutGrantOpensTheGrantScreenOnlyAfterUnlock() {
        // Without the write grant, the click opens the grant screen instead of writing the mode.
        grantWriteSettings(false)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        val tile = click(AutoBrightness::class.java, locked = true)
        // A locked click unlocks first, yet the grant screen has not started at that moment.
        assertFalse(tile.isLocked)
        // StartRunnable starts it 400 ms after the unlock
        assertNull(app.peekNextStartedActivity())
        TestApp.idle(400)
        assertWriteSettingsGrantScreen()
        // The mode stays manual because nothing was written.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun sleepDialogMarksTheTimeoutTakesAFreeValueAndWritesIt() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        val tile = click(Sleep::class.java)
        val dialog = ShadowDialog.getLatestDialog() as SleepDialog
        val list = dialog.findViewById<ListView>(R.id.listViewSleep)!!
        val input = dialog.findViewById<EditText>(R.id.input)!!
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // 60000 ms is the third of the seven preset rows, so that row is checked, and the input
        // shows the raw milliseconds.
        assertEquals(7, list.count)
        assertEquals(2, list.checkedItemPosition)
        assertEquals("60000", input.text.toString())

        // a row fills the input; values outside 10 s .. 1 h turn OK off
        list.performItemClick(list.getChildAt(4), 4, 4)
        // Row 4 holds 300000 ms, five minutes.
        assertEquals("300000", input.text.toString())
        input.setText("5000")
        // 5000 ms is under 10 s, so OK goes off and no row stays checked.
        assertFalse(ok.isEnabled)
        assertEquals(ListView.INVALID_POSITION, list.checkedItemPosition)
        input.setText("45000")
        // 45000 ms matches no row but lies within range, so OK comes back on.
        assertTrue(ok.isEnabled)

        // a second click while the dialog shows collapses the panel instead of a second dialog
        tile.onClick()
        // There is still one dialog; the second click sends ACTION_CLOSE_SYSTEM_DIALOGS instead.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, app.broadcastIntents.last().action)

        ok.performClick()
        ShadowLooper.idleMainLooper()
        // OK writes the input's value as the timeout, toasts it with an " ms" suffix and closes
        // the dialog.
        assertEquals(45000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals("45000 ms", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sleepToolbarOpensTheAppAndAMissingGrantOpensTheGrantScreen() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        click(Sleep::class.java)
        val dialog = ShadowDialog.getLatestDialog() as SleepDialog
        // The toolbar's action_main item opens MainActivity and dismisses the dialog.
        dialog.findViewById<BaseToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_main, 0)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertFalse(dialog.isShowing)

        grantWriteSettings(false)
        // Without the write grant, a Sleep click opens the grant screen.
        click(Sleep::class.java)
        assertWriteSettingsGrantScreen()
    }

    @Test
    fun soundClickSetsTheNextModeSkippingTheOneTurnedOff() {
        // Grants notification-policy access; without it the tile opens the access screen, as the
        // last test shows.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // the user turns vibrate off in the ringer-mode dialog of the settings page
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        RingerModeDialogFragment.newInstance().show(host.supportFragmentManager, RingerModeDialogFragment.TAG)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RecyclerView>(R.id.recycler_view)!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // OK saves the choice, which the tile reads on its next click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        val tile = click(VolumeToggle::class.java)
        // From normal, the next mode would be vibrate, which is turned off, so the click goes
        // straight to silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // the tile follows the system's broadcast
        context.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, audio.ringerMode))
        ShadowLooper.idleMainLooper()
        // Silent shows as inactive with the volume-off icon and the sound_silent label.
        assertTile(tile, Tile.STATE_INACTIVE, R.drawable.ic_volume_off_black_24dp, context.getString(R.string.sound_silent))

        tile.onClick()
        // From silent the cycle wraps back to normal, which shows as active.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        context.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, audio.ringerMode))
        ShadowLooper.idleMainLooper()
        assertTile(tile, Tile.STATE_ACTIVE, R.drawable.ic_volume_up_black_24dp, context.getString(R.string.sound_normal))
    }

    @Test
    fun soundWithoutDndAccessOpensTheAccessScreen() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        click(VolumeToggle::class.java)
        // No policy access is granted here, so the click leaves vibrate in place and opens the
        // access settings with a toast.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, app.nextStartedActivity.action)
        assertEquals(context.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast())
    }
}

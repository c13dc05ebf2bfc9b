/*
 * Runs a Quick Settings tile that moves the device ringer to its next mode on each click and shows
 * the current mode on the tile. A click first checks Do Not Disturb access. Without it, the click
 * ends in run(), which shows a toast and opens the grant screen; on a locked device this goes
 * through unlockAndRun first. With access, the stored ringer mode data picks the mode that follows
 * the current one. While the tile is listening, a receiver for ringer mode broadcasts passes each
 * new mode to updateTile, which sets the tile's state, icon and label.
 */
package com.ralvelia.bunny.tilemedia.tile.media

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.service.quicksettings.Tile

import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.PermissionUtil
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.tile.BaseTileService
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeType

class VolumeToggle : BaseTileService() {

	override fun getTile(): Tiles = Tiles.RINGER_MODE

	override fun onClick() {
		super.onClick()
		try {
			(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.let {
				// The ringer mode is not changed without notification policy access, so the click
				// only leads toward the grant screen and returns early.
				if (!it.isNotificationPolicyAccessGranted) {
					if (isLocked) unlockAndRun(startRunnable) else run()
					return
				}

				// Invalid stored data is reset before next() reads it. A current mode that
				// RingerModeType.fromRingerMode cannot map gives null, and the ringer is then left
				// untouched.
				val ringerModeData = PreferenceUtil.getRingerModeData(applicationContext).apply {
					if (!isValid) reset()
				}

				(getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.let { audioManager ->
					RingerModeType.fromRingerMode(audioManager.ringerMode)?.let { sound ->
						audioManager.ringerMode = ringerModeData.next(sound).toRingerMode()
					}
				}
			}
		} catch (ignore: Exception) {}
	}

	override fun run() {
		// Ask for Do Not Disturb access before the ringer mode can be changed.
		GToast.Builder(applicationContext).info(R.string.permission_required).shot()
		startActivityAndCollapse(PermissionUtil.getNotificationGrantIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	override fun onStartListening() {
		super.onStartListening()
		// The receiver is registered only while the tile is listening and is removed in
		// onStopListening, so the two calls must stay paired.
		registerReceiver(receiver, IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION))
	}

	override fun onStopListening() {
		super.onStopListening()
		unregisterReceiver(receiver)
	}

	@Synchronized
	private fun updateTile(ringerMode: Int?) {
		try {
			// Missing extras give null, and a missing key gives the default -1. Neither matches a
			// branch, so the tile keeps its previous look.
			when (ringerMode) {
				AudioManager.RINGER_MODE_VIBRATE -> {
					qsTile.apply {
						state = Tile.STATE_ACTIVE
						icon = Icon.createWithResource(applicationContext, R.drawable.ic_vibration_black_24dp)
						label = getString(R.string.sound_vibrate)
						updateTile()
					}
				}
				AudioManager.RINGER_MODE_SILENT -> {
					qsTile.apply {
						// Only silent is shown as inactive; vibrate and normal both show the tile
						// as active.
						state = Tile.STATE_INACTIVE
						icon = Icon.createWithResource(applicationContext, R.drawable.ic_volume_off_black_24dp)
						label = getString(R.string.sound_silent)
						updateTile()
					}
				}
				AudioManager.RINGER_MODE_NORMAL -> {
					qsTile.apply {
						state = Tile.STATE_ACTIVE
						icon = Icon.createWithResource(applicationContext, R.drawable.ic_volume_up_black_24dp)
						label = getString(R.string.sound_normal)
						updateTile()
					}
				}
			}
		} catch (ignore: Exception) {}
	}

	private val receiver = RingerReceiver()

	/**
	 * An inner class, so onReceive can call this service's private updateTile.
	 */
	private inner class RingerReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			updateTile(intent.extras?.getInt(AudioManager.EXTRA_RINGER_MODE, -1))
		}
	}
}

/*
 * An Android screen that creates a new sound preset, or edits one passed in as JSON. A preset
 * holds a title, an interruption filter, a ringer mode, a vibrate flag and volumes for the music,
 * alarm and ring streams. onCreate fills the widgets either from the device's current stream
 * volumes or from the decoded preset, and the disturb and ringer views then call back to enable or
 * disable each volume slider through VolumeUtil. The menu saves through saveData, or deletes and
 * renumbers the stored presets, with database work on an IO thread and finish on the main thread.
 * Every subscription is added to one CompositeDisposable, which onDestroy clears.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.google.gson.Gson
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.VolumeUtil
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.DisturbView
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.RingerModeView
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.DeleteDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_preset_edit.*

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

import androidx.room.EmptyResultSetException

/**
 * Acts as its own keyboard, disturb and ringer listener, so all widget events come back to this
 * one instance and its shared data field.
 */
class PresetEditActivity : BaseActivity(), KeyboardVisibilityEventListener, DisturbView.OnDisturbSelectedListener,
    RingerModeView.OnRingerModeSelectedListener {

    companion object {
        /**
         * Key for the preset as a Gson JSON string. When it is absent, onCreate gets a null preset
         * and the screen works in create mode.
         */
        const val EXTRA_PRESET_DATA = "EXTRA_PRESET_DATA"
        const val EXTRA_PRESET_POSITION = "EXTRA_PRESET_POSITION"
    }

    /**
     * Null while creating and set while editing. It decides whether the delete item is visible,
     * which branch action_ok takes and whether saveData mutates an existing object or builds a new
     * one.
     */
    private var data: PresetData? = null
        /**
         * Handle from registerEventListener, set in onResume and unregistered in onPause, so
         * keyboard events only arrive while the screen is in the foreground.
         */
        private var keyboardListener: Unregistrar? = null
        /**
         * Collects the save, index lookup and delete subscriptions so that onDestroy can cancel
         * them together.
         */
        val ds = CompositeDisposable()

            private val gson = Gson()


                    /*****************************************************************************************
                     **************************************** For Lifecycle **********************************
                    *****************************************************************************************/
                    override fun onCreate(savedInstanceState: Bundle?) {
                        super.onCreate(savedInstanceState)

                        // Applied before setContentView so that the inflated layout picks up the
                        // chosen theme.
                        setTheme(ThemeUtil.getActivityTheme(applicationContext))
                        setContentView(R.layout.activity_preset_edit)

                        // The title is cleared and the up arrow is enabled; pressing it arrives as
                        // android.R.id.home in onOptionsItemSelected.
                        setSupportActionBar(findViewById<BaseToolbar>(R.id.toolbar))
                        supportActionBar?.run {
                            title = null
                            setDisplayHomeAsUpEnabled(true)
                        }

                        scrollView?.run { OverScrollDecoratorHelper.setUpOverScroll(this) }
                        // Registering here routes selection changes to onDisturbSelected and
                        // onRingerModeSelected, which keep the sliders' enabled state current.
                        disturbView?.run { setOnDisturbSelectedListener(this@PresetEditActivity) }
                        ringerView?.run { setOnRingerModeSelectedListener(this@PresetEditActivity) }

                        // Gson returns null for a null string, so a missing extra leaves data null
                        // instead of throwing.
                        data = gson.fromJson(
                            intent?.extras?.getString(EXTRA_PRESET_DATA),
                            PresetData::class.java
                        )

                        // Create mode starts each slider at the device's current volume for that
                        // stream. The switch reset is chained with a plain also, so the switch is
                        // set to false even when AudioManager is null and run was skipped.
                        if (data == null)
                            (getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.run {
                                volumeViewMusic?.progress = getStreamVolume(AudioManager.STREAM_MUSIC)
                                volumeViewAlarm?.progress = getStreamVolume(AudioManager.STREAM_ALARM)
                                volumeViewRinger?.progress = getStreamVolume(AudioManager.STREAM_RING)
                            }.also { switchRingerVibrate?.isChecked = false }
                        else
                            data?.run {
                                // Edit mode: a null vibrate flag shows as off, and a missing
                                // volumes map or stream key shows as 0.
                                input?.setText(title)
                                disturbView?.setDisturb(disturbMode)
                                ringerView?.setRingerMode(ringerMode)
                                switchRingerVibrate?.isChecked = isVibrateRing ?: false
                                // The volumes map is keyed by AudioManager stream constants, the
                                // same keys saveData writes.
                                volumeViewMusic?.progress = volumes?.get(AudioManager.STREAM_MUSIC) ?: 0
                                volumeViewAlarm?.progress = volumes?.get(AudioManager.STREAM_ALARM) ?: 0
                                volumeViewRinger?.progress = volumes?.get(AudioManager.STREAM_RING) ?: 0
                            }

                        // Sets the initial slider state. It falls back to INTERRUPTION_FILTER_ALL
                        // and RINGER_MODE_NORMAL when a view is missing or reports no selection.
                        updateSeekbarEnabled(
                            disturbView?.selectedDisturb ?: NotificationManager.INTERRUPTION_FILTER_ALL,
                            ringerView?.selectedRingerMode ?: AudioManager.RINGER_MODE_NORMAL
                        )
                    }

                    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
                        menuInflater.inflate(R.menu.menu_preset_edit, menu)
                        // Delete is only offered in edit mode, since a new preset has no stored
                        // row yet.
                        menu?.findItem(R.id.action_delete)?.run { isVisible = data != null }
                        return true
                    }

                    override fun onOptionsItemSelected(item: MenuItem): Boolean {
                        when (item.itemId) {
                            // Editing an existing preset reuses its own index. A new preset goes
                            // one past the highest stored index, or 0 when the table is empty
                            // (EmptyResultSetException). Any other error saves nothing. The screen
                            // closes once the save ends, since onDestroy drops pending work.
                            R.id.action_ok ->
                                data?.run { saveData(index, this) }
                                    ?: AppDatabase.getInstance(this).presetDao.getLastIndex()
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(
                                                            { saveData(it + 1, null) },
                                                            { if (it is EmptyResultSetException) saveData(0, null) else finish() }
                                                        )
                                                        .addTo(ds)

                            // After confirmation, the IO thread deletes the row, reloads every
                            // preset and rewrites each index as its list position, so the indices
                            // stay contiguous from 0. For example, if the presets at indices 0, 1
                            // and 2 remain as two rows after index 1 is deleted, those rows become
                            // 0 and 1. The screen closes whether this succeeds or fails.
                            R.id.action_delete ->
                                data?.run {
                                    showDialog(
                                        DeleteDialog(this@PresetEditActivity, this)
                                            .setOnPositiveClickListener(DialogInterface.OnClickListener { _, _ ->
                                                Single.fromCallable {
                                                    with(AppDatabase.getInstance(this@PresetEditActivity).presetDao) {
                                                        delete(this@run)
                                                        findAllList()
                                                            .apply { forEachIndexed { index, data -> data.index = index } }
                                                            .run { update(this).blockingAwait() }
                                                    }
                                                }.subscribeOn(Schedulers.io())
                                                 .observeOn(AndroidSchedulers.mainThread())
                                                 .subscribeBy (
                                                     onSuccess = { finish() },
                                                     onError = { finish() }
                                                 )
                                                 .addTo(ds)
                                            })
                                            .create()
                                    )
                                } ?: finish()

                            // The toolbar's up arrow behaves like the back key.
                            android.R.id.home -> onBackPressed()
                            else -> return super.onOptionsItemSelected(item)
                        }
                        // Reached only for the handled items; any other item returns super's
                        // result from the else branch.
                        return true
                    }





                    /*****************************************************************************************
                     **************************************** For Events *************************************
                    *****************************************************************************************/
                    private fun saveData(index: Int, data: PresetData?) {
                        // Each stream volume is read from its slider's progress. A missing slider
                        // leaves its stream out of the map, and it then loads back as 0 in
                        // onCreate.
                        val volumes = mutableMapOf<Int, Int>().apply {
                            volumeViewMusic?.run { put(AudioManager.STREAM_MUSIC, progress) }
                            volumeViewAlarm?.run { put(AudioManager.STREAM_ALARM, progress) }
                            volumeViewRinger?.run { put(AudioManager.STREAM_RING, progress) }
                        }
                        // A null or blank title is replaced by the platform's localized untitled
                        // string.
                        val title =
                            with(input?.text?.toString()) {
                                if (isNullOrBlank()) getString(android.R.string.untitled) else this
                            }

                        (data?.apply {
                            // An existing preset is changed in place and keeps its own index, so
                            // the index argument is only used when a new PresetData is built.
                            this.title = title
                            disturbMode = disturbView?.selectedDisturb
                            ringerMode = ringerView?.selectedRingerMode
                            isVibrateRing = switchRingerVibrate?.isChecked
                            this.volumes = volumes
                        }
                                                                            ?: PresetData(
                                index,
                                title,
                                this@PresetEditActivity.disturbView?.selectedDisturb,
                                ringerView?.selectedRingerMode,
                                switchRingerVibrate?.isChecked,
                                volumes
                            )).run {
                                // The same insert call serves both create and edit, and the screen
                                // finishes on success or on error.
                                AppDatabase.getInstance(applicationContext).presetDao.insert(this)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({ finish() },
                                                       { finish() })
                                            .addTo(ds)
                            }
                    }



                    override fun onResume() {
                        super.onResume()
                        // Registered again on every resume to pair with the unregister in onPause.
                        keyboardListener = KeyboardVisibilityEvent.registerEventListener(this, this)
                    }

                    override fun onPause() {
                        super.onPause()
                        keyboardListener?.unregister()
                    }

                    override fun onVisibilityChanged(isOpen: Boolean) {
                        // When the keyboard hides, focus is dropped from the title field so the
                        // cursor does not stay active.
                        if (!isOpen && input?.isFocused == true) input?.clearFocus()
                    }



                    /**
                     * Only these four filter values recompute the sliders; any other value leaves
                     * their enabled state as it was.
                     */
                    override fun onDisturbSelected(disturb: Int) {
                        if (disturb in arrayOf(
                                NotificationManager.INTERRUPTION_FILTER_ALL,
                                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                                NotificationManager.INTERRUPTION_FILTER_NONE,
                                NotificationManager.INTERRUPTION_FILTER_ALARMS
                            )
                        ) updateSeekbarEnabled(disturb, ringerView?.selectedRingerMode ?: AudioManager.RINGER_MODE_NORMAL)
                    }

                    override fun onRingerModeSelected(ringerMode: Int) {
                        when (ringerMode) {
                            // Silent and vibrate zero the ringer slider before recomputing. also
                            // runs even when the ringer slider is null, so the recompute still
                            // happens. Normal only recomputes, and other modes are ignored.
                            AudioManager.RINGER_MODE_SILENT ->
                                volumeViewRinger?.apply { progress = 0 }.also {
                                    updateSeekbarEnabled(disturbView?.selectedDisturb
                                                             ?: NotificationManager.INTERRUPTION_FILTER_ALL, ringerMode)
                                }
                            AudioManager.RINGER_MODE_VIBRATE ->
                                volumeViewRinger?.apply { progress = 0 }.also {
                                    updateSeekbarEnabled(disturbView?.selectedDisturb
                                                             ?: NotificationManager.INTERRUPTION_FILTER_ALL,
                                                         ringerMode)
                                }
                            AudioManager.RINGER_MODE_NORMAL ->
                                updateSeekbarEnabled(
                                    disturbView?.selectedDisturb ?: NotificationManager.INTERRUPTION_FILTER_ALL,
                                    ringerMode
                                )
                            else -> {
                            }
                        }
                    }

                    @Synchronized
                    private fun updateSeekbarEnabled(disturb: Int, ringerMode: Int) {
                        volumeViewMusic?.setEnabled(
                            VolumeUtil.isVolumeEnabled(
                                AudioManager.STREAM_MUSIC,
                                disturb,
                                ringerMode
                            )
                        )
                        volumeViewAlarm?.setEnabled(
                            VolumeUtil.isVolumeEnabled(
                                AudioManager.STREAM_ALARM,
                                disturb,
                                ringerMode
                            )
                        )
                        volumeViewRinger?.setEnabled(
                            VolumeUtil.isVolumeEnabled(
                                AudioManager.STREAM_RING,
                                disturb,
                                ringerMode
                            )
                        )
                    }





                    /*****************************************************************************************
                     ************************************** For Termination **********************************
                    *****************************************************************************************/
                    override fun onDestroy() {
                        super.onDestroy()
                        // clear disposes pending database work, so no success or error callback
                        // calls finish after the activity is destroyed.
                        ds.clear()
                    }
}

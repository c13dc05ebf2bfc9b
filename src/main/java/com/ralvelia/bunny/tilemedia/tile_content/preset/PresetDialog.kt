/*
 * A dialog that either applies a saved volume preset or lets the user set Do Not Disturb, ringer
 * mode and the media, alarm and ring volumes directly. Each time it is shown, it loads presets
 * from the Room database on an IO thread into a list, copies the current system state into the
 * panel views and registers a broadcast receiver; on dismiss it drops pending Rx work and
 * unregisters. Choices made in the panel go to NotificationManager or AudioManager, and the system
 * broadcasts that follow come back through the receiver to update the views. The cached disturb
 * and ringerMode values together decide which volume bars are enabled.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ViewFlipper

import com.bunnying.library.gtoast.GToast
import com.google.android.material.tabs.TabLayout
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.control.util.PermissionUtil
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.VolumeUtil
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.DisturbView
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.RingerModeView
import com.ralvelia.bunny.tilemedia.view.custom.VolumeAdjustSmallView
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The dialog is its own listener for buttons, show, dismiss, tabs and every panel view, so all
 * callbacks work on the same fields and the same inflated view.
 */
class PresetDialog(context: Context) : BaseDialog(context), DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener, TabLayout.OnTabSelectedListener, DisturbView.OnDisturbSelectedListener, RingerModeView.OnRingerModeSelectedListener, VolumeAdjustSmallView.OnVolumeSeekBarListener {

    companion object {
        /**
         * Action and extra names the receiver subscribes to and reads; a volume broadcast carries
         * the stream type and its new index.
         */
        const val ACTION_RINGER_CHANGED = "android.media.RINGER_MODE_CHANGED"
        const val ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        const val EXTRA_VOLUME_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"
        const val ACTION_DISTURB_CHANGED = "android.app.action.INTERRUPTION_FILTER_CHANGED"
    }

    /**
     * Root of the dialog layout; every view lookup in the class goes through v.findViewById rather
     * than a stored view reference.
     */
    private val v = View.inflate(context, R.layout.dialog_preset, null)
    /**
     * Fetched from the system on first read and cached; if the service comes back null it stays
     * null, and callers skip their work through ?.let.
     */
    private var notiManager: NotificationManager? = null
        get() {
            if(field == null) {
                field = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            }
            return field
        }
    private var audioManager: AudioManager? = null
        get() {
            if(field == null) {
                field = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            }
            return field
        }

    /**
     * Both stay null until initPanel or a broadcast sets them, and updateSeekBarEnabled does
     * nothing while either one is still null.
     */
    private var disturb: Int? = null
    private var ringerMode: Int? = null
    /**
     * Holds the preset load and every preset application started from the list, so dismissing the
     * dialog can stop their callbacks.
     */
    private val ds = CompositeDisposable()
    /**
     * Lazy, so onShow registers and onDismiss unregisters the same receiver instance.
     */
    private val receiver by lazy { Receiver() }

    init {
        setView(v)

        // Restores the last page from PreferenceUtil (true means the panel at index 1, false means
        // the presets at index 0) and selects the matching tab. Because the listener is added only
        // afterwards, this first select does not run onTabSelected.
        v.findViewById<TabLayout>(R.id.tabLayoutPreset)?.let {

            v.findViewById<ViewFlipper>(R.id.flipper)?.apply {
              if (PreferenceUtil.isPresetDialogPanel(context)) {
                  displayedChild = 1
                  it.getTabAt(1)?.select()
              } else {
                  displayedChild = 0
                  it.getTabAt(0)?.select()
              }
            }
            it.addOnTabSelectedListener(this)
        }

        // onClick ignores the negative button, so OK only closes the dialog; the neutral Edit
        // button opens the preset editor.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.ok), this)
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.edit), this)
        setOnShowListener(this)
        setOnDismissListener(this)
    }

    /**
     * An unchanged value is ignored; a new value makes the volume bars be recomputed with the
     * current ringer mode.
     */
    private fun setDisturb(disturb: Int?) {
        if(disturb != this.disturb) {
            this.disturb = disturb
            updateSeekBarEnabled(disturb, ringerMode)
        }
    }

    /**
     * Same rule as setDisturb: only a changed ringer mode recomputes the bars.
     */
    private fun setRingerMode(ringerMode: Int?) {
        if(ringerMode != this.ringerMode) {
            this.ringerMode = ringerMode
            updateSeekBarEnabled(disturb, ringerMode)
        }
    }

    /**
     * Saves the chosen page so the next dialog opens on it. Edit is shown only on the preset page;
     * INVISIBLE rather than GONE keeps its space in the button bar.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        when(tab?.position) {
            0 -> {
                PreferenceUtil.setPresetDialogPanel(context,false)
                v.findViewById<ViewFlipper>(R.id.flipper)?.run {
                    displayedChild = 0
                }
                getButton(DialogInterface.BUTTON_NEUTRAL)?.visibility = View.VISIBLE
            }
            1 -> {
                PreferenceUtil.setPresetDialogPanel(context,true)
                v.findViewById<ViewFlipper>(R.id.flipper)?.run {
                    displayedChild = 1
                }
                getButton(DialogInterface.BUTTON_NEUTRAL)?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    /**
     * Only the neutral button has an action. NEW_TASK lets the editor activity start from a
     * context that may not be an Activity.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        when(which) {
            DialogInterface.BUTTON_NEUTRAL -> Func.tr {
                startActivity(IntentUtil.getPresetIntent(context).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }
    }

    /**
     * Matches the Edit button to the page now shown; a missing flipper counts as page 0.
     */
    override fun onShow(dialog: DialogInterface?) {
        this.getButton(DialogInterface.BUTTON_NEUTRAL)?.run {
            this.visibility = if((v.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild ?: 0) == 0) View.VISIBLE else View.INVISIBLE
        }

        // The preset list and the panel are loaded again on every show, so both reflect changes
        // made while the dialog was closed.
        initPreset()
        initPanel()
        // onDismiss removes the tab listener, so a dialog shown again attaches it again (TabLayout
        // holds a listener only once).
        v.findViewById<TabLayout>(R.id.tabLayoutPreset)?.addOnTabSelectedListener(this)

        // One receiver handles screen off, interruption filter, ringer mode and volume broadcasts
        // while the dialog is visible.
        Func.tr {
            context.registerReceiver(receiver, IntentFilter().apply { addAction(Intent.ACTION_SCREEN_OFF); addAction(ACTION_DISTURB_CHANGED); addAction(ACTION_RINGER_CHANGED); addAction(ACTION_VOLUME_CHANGED) })
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // clear() rather than dispose() keeps ds usable, so a dialog shown again can add new
        // subscriptions.
        ds.clear()
        Func.tr {
            context.unregisterReceiver(receiver)
            v.findViewById<TabLayout>(R.id.tabLayoutPreset)?.removeOnTabSelectedListener(this)
        }
    }

    /**
     * Reads every preset on an IO thread and fills the list on the main thread; a failed query
     * shows the empty state instead.
     */
    private fun initPreset() = AppDatabase.getInstance(context).presetDao.findAll()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                    onSuccess = { list ->
                        setPresets(list)
                    },
                    onError = {
                        setPresets(ArrayList())
                    }
            ).addTo(ds)

    /**
     * A preset with a null title shows as a blank row. The empty view appears only when there are
     * no presets.
     */
    @Synchronized
    private fun setPresets(list: List<PresetData>) {
        val inputs = list.map { it.title ?: "" }
        v.findViewById<ListView>(R.id.listViewPreset)?.run {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, inputs)
            // The listener keeps the same list the titles came from, so a row position points at
            // its own PresetData.
            onItemClickListener = OnItemClickListener(list)
        }

        v.findViewById<View>(R.id.emptyViewPreset)?.run {
            this.visibility = if (inputs.isEmpty()) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class OnItemClickListener(private val list: List<PresetData>): AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

            // Same index as the adapter row, since the titles were mapped from this list in order.
            val data = list[position]

            // The preset is applied off the main thread. On success its title is saved as the
            // current preset, shown in a toast, and the dialog closes; on error the dialog only
            // closes, with nothing saved.
            Single.fromCallable {
                VolumeUtil.applyPreset(context, data)
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onSuccess = {
                                PreferenceUtil.setCurrentPresetName(context, data.title)
                                GToast.Builder(context)
                                        .normal(data.title, R.drawable.ic_volume_preset_black_24dp, Gravity.CENTER)
                                        .setIconColor(Color.WHITE)
                                        .shot()
                                cancel()
                            },
                            onError = {
                                cancel()
                            }
                    )
                    .addTo(ds)
        }

    }

    /**
     * Copies the current filter, ringer mode and three stream volumes into the views and attaches
     * this dialog as their listener. Setting both disturb and ringerMode here is what first
     * enables or disables the bars.
     */
    private fun initPanel() {
        v.findViewById<DisturbView>(R.id.disturbView)?.let {
            it.setOnDisturbSelectedListener(this)
            notiManager?.let { noti ->
                setDisturb(noti.currentInterruptionFilter)
                it.setDisturb(noti.currentInterruptionFilter)
            }
        }

        v.findViewById<RingerModeView>(R.id.ringerView)?.let {
            it.setOnRingerModeSelectedListener(this)
            audioManager?.let { audio ->
                setRingerMode(audio.ringerMode)
                it.setRingerMode(audio.ringerMode)
            }
        }

        v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogMedia)?.let {
            it.setOnVolumeSeekBarListener(this)
            it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_MUSIC))
        }
        v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogAlarm)?.let {
            it.setOnVolumeSeekBarListener(this)
            it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_ALARM))
        }
        v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogRing)?.let {
            it.setOnVolumeSeekBarListener(this)
            it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_RING))
        }
    }

    /**
     * Changing the interruption filter needs notification policy access. Without it, the dialog
     * shows a toast, opens the grant screen and closes. With it, the view is not updated here; the
     * filter-changed broadcast does that through onDisturbChanged.
     */
    override fun onDisturbSelected(disturb: Int) {
        Func.tr {
            notiManager?.let {
                if (!it.isNotificationPolicyAccessGranted) {
                    GToast.Builder(context).info(R.string.permission_required).shot()
                    startActivity(PermissionUtil.getNotificationGrantIntent().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })

                    cancel()
                } else {
                    it.setInterruptionFilter(disturb)
                }
            }
        }
    }

    /**
     * Only the four known filters are accepted; null or any other value, such as
     * INTERRUPTION_FILTER_UNKNOWN, leaves the cached state and the view untouched.
     */
    private fun onDisturbChanged(disturb: Int?) {
        when(disturb) {
            NotificationManager.INTERRUPTION_FILTER_ALL,
            NotificationManager.INTERRUPTION_FILTER_NONE,
            NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            NotificationManager.INTERRUPTION_FILTER_ALARMS-> {
                setDisturb(disturb)
                v.findViewById<DisturbView>(R.id.disturbView)?.setDisturb(disturb)
            }
        }
    }

    /**
     * Uses the same policy access check as onDisturbSelected before setting the ringer mode; the
     * view follows later through the ringer broadcast.
     */
    override fun onRingerModeSelected(ringerMode: Int) {
        Func.tr {
            notiManager?.let {
                if (!it.isNotificationPolicyAccessGranted) {
                    GToast.Builder(context).info(R.string.permission_required).shot()
                    startActivity(PermissionUtil.getNotificationGrantIntent().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                    cancel()
                } else {
                    audioManager?.ringerMode = ringerMode
                }
            }
        }
    }

    /**
     * The -1 default used by the receiver when the extra is missing, and a null from missing
     * extras, both fall outside these modes and are ignored.
     */
    private fun onRingerModeChanged(value: Int?) {
        when(value) {
            AudioManager.RINGER_MODE_SILENT,
            AudioManager.RINGER_MODE_VIBRATE,
            AudioManager.RINGER_MODE_NORMAL -> {
                setRingerMode(value)
                v.findViewById<RingerModeView>(R.id.ringerView)?.setRingerMode(value)
            }
        }
    }

    /**
     * For each stream, re-reads the volume so the bar shows the level after a mode change, then
     * asks VolumeUtil whether that stream can be adjusted under the current filter and ringer
     * mode.
     */
    @Synchronized
    private fun updateSeekBarEnabled(disturb: Int?, ringerMode: Int?) {
        if (disturb != null && ringerMode != null) {
            v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogMedia)?.let {
                it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_MUSIC))
                it.isEnabled = VolumeUtil.isVolumeEnabled(AudioManager.STREAM_MUSIC, disturb, ringerMode)
            }
            v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogAlarm)?.let {
                it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_ALARM))
                it.isEnabled = VolumeUtil.isVolumeEnabled(AudioManager.STREAM_ALARM, disturb, ringerMode)

            }
            v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogRing)?.let {
                it.setProgress(VolumeUtil.getCurrentVolume(audioManager, AudioManager.STREAM_RING))
                it.isEnabled = VolumeUtil.isVolumeEnabled(AudioManager.STREAM_RING, disturb, ringerMode)
            }
        }
    }

    /**
     * Flags 0 change the volume without showing the system volume UI or playing a sound.
     */
    override fun onVolumeSeekBarChanged(volumeType: Int, value: Int) {
        try {
            audioManager?.setStreamVolume(volumeType, value, 0)
        } catch (e: Exception) {
            // A refused change (e.g. ring volume under Do Not Disturb) puts the bar back on the stream's volume.
            onVolumeChanged(volumeType, VolumeUtil.getCurrentVolume(audioManager, volumeType))
        }
    }

    /**
     * Called for user-driven resets and volume broadcasts. A negative value, for example the -1
     * default from a broadcast without the extra, is dropped; streams other than music, alarm and
     * ring are ignored.
     */
    fun onVolumeChanged(streamType: Int, value: Int) {
        if(value < 0) {
            return
        }

        when(streamType) {
            AudioManager.STREAM_ALARM -> v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogAlarm)?.setProgress(value)
            AudioManager.STREAM_RING -> v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogRing)?.setProgress(value)
            AudioManager.STREAM_MUSIC -> v.findViewById<VolumeAdjustSmallView>(R.id.volumeViewPresetDialogMedia)?.setProgress(value)
        }
    }


    // Closes the dialog on screen off and keeps the panel in sync with system state changes
    private inner class Receiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                // The dialog is cancelled when the screen turns off.
                Intent.ACTION_SCREEN_OFF -> cancel()
                // The filter is read from NotificationManager instead of from the intent.
                ACTION_DISTURB_CHANGED -> onDisturbChanged(notiManager?.currentInterruptionFilter )
                // Missing extras give null and a missing key gives -1; onRingerModeChanged ignores
                // both.
                ACTION_RINGER_CHANGED -> onRingerModeChanged(intent.extras?.getInt(AudioManager.EXTRA_RINGER_MODE, -1))
                ACTION_VOLUME_CHANGED -> {
                    intent.extras?.run {
                        onVolumeChanged(
                                this.getInt(EXTRA_VOLUME_TYPE, -1),
                                this.getInt(EXTRA_VOLUME_VALUE, -1)
                        )
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the view properties that the kotlin-android-extensions plugin generated for the layout
 * activity_preset_edit (the plugin exists only for Kotlin 1.x); written from this app's calls
 * (tile_content/preset/PresetEditActivity.kt): each one finds the view of the same id in the activity.
 */
package kotlinx.android.synthetic.main.activity_preset_edit

import android.app.Activity
import android.widget.ScrollView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.DisturbView
import com.ralvelia.bunny.tilemedia.tile_content.preset.view.RingerModeView
import com.ralvelia.bunny.tilemedia.view.custom.VolumeAdjustView

/**
 * Each read calls findViewById, where the plugin cached these views per activity.
 */
val Activity.scrollView: ScrollView? get() = findViewById(R.id.scrollView)
val Activity.disturbView: DisturbView? get() = findViewById(R.id.disturbView)
val Activity.ringerView: RingerModeView? get() = findViewById(R.id.ringerView)
val Activity.volumeViewMusic: VolumeAdjustView? get() = findViewById(R.id.volumeViewMusic)
val Activity.volumeViewAlarm: VolumeAdjustView? get() = findViewById(R.id.volumeViewAlarm)
val Activity.volumeViewRinger: VolumeAdjustView? get() = findViewById(R.id.volumeViewRinger)
val Activity.switchRingerVibrate: SwitchMaterial? get() = findViewById(R.id.switchRingerVibrate)
val Activity.input: TextInputEditText? get() = findViewById(R.id.input)

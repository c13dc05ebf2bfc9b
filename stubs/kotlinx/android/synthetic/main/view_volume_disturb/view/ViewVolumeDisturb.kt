/*
 * Stand-in for the view properties that the kotlin-android-extensions plugin generated for the layout
 * view_volume_disturb (the plugin exists only for Kotlin 1.x); written from this app's calls
 * (tile_content/preset/view/DisturbView.kt): each one finds the view of the same id in the view.
 */
package kotlinx.android.synthetic.main.view_volume_disturb.view

import android.view.View
import android.widget.RadioGroup

import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralvelia.bunny.tilemedia.R

val View.switchDisturb: SwitchMaterial? get() = findViewById(R.id.switchDisturb)
val View.groupDisturb: RadioGroup? get() = findViewById(R.id.groupDisturb)

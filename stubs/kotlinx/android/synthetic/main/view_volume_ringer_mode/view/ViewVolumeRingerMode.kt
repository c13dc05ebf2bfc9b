/*
 * Stand-in for the view property that the kotlin-android-extensions plugin generated for the layout
 * view_volume_ringer_mode (the plugin exists only for Kotlin 1.x); written from this app's calls
 * (tile_content/preset/view/RingerModeView.kt): it finds the view of the same id in the view.
 */
package kotlinx.android.synthetic.main.view_volume_ringer_mode.view

import android.view.View

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralvelia.bunny.tilemedia.R

val View.navViewRinger: BottomNavigationView? get() = findViewById(R.id.navViewRinger)

/*
 * Preference-screen fragment base that, like BaseFragment, follows each activity launch with a
 * fade_in enter and R.anim.none exit transition on the host activity, if attached.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.content.Intent

import androidx.preference.PreferenceFragmentCompat

import com.ralvelia.bunny.tilemedia.R

abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        activity?.overridePendingTransition(
                android.R.anim.fade_in, R.anim.none
        )
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        activity?.overridePendingTransition(
                android.R.anim.fade_in, R.anim.none
        )
    }
}

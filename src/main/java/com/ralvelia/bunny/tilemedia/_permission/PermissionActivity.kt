/*
 * Hosts permission screens: a full-screen FrameLayout is built in code and filled with a fragment
 * chosen by an int extra. onCreate sends its own launch intent through onNewIntent, so the first
 * launch and a relaunch share one dispatch path. Unknown types close the activity, and fragments
 * call back onPermissionGranted when they are done.
 */
package com.ralvelia.bunny.tilemedia._permission

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity

class PermissionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FrameLayout(this).apply {
            // The container id must match the id passed to replace() in onNewIntent.
            id = R.id.frameLayoutPermission
            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setContentView(this)
        }

        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing intent or extra yields null or 0, which falls to else and finishes the
        // activity.
        when (intent?.extras?.getInt(EXTRA_INT_PERMISSION_TYPE, 0)) {
            PERMISSION_PRESET -> {
                supportFragmentManager.beginTransaction().replace(
                    R.id.frameLayoutPermission,
                    PresetPermissionFragment.newInstance(),
                    PresetPermissionFragment.TAG
                ).commitAllowingStateLoss()
            }
            else -> finish()
        }
    }

    fun onPermissionGranted() {
        GToast.Builder(this).success(R.string.permission_granted).setGravity(Gravity.CENTER).shot()
        finish()
    }

    companion object {
        const val EXTRA_INT_PERMISSION_TYPE = "EXTRA_INT_PERMISSION_TYPE"

        const val PERMISSION_PRESET = 1
    }
}

/*
 * Base for permission fragments that reports success. Inside PermissionActivity it defers to
 * onPermissionGranted; in any other host it shows the granted toast itself and finishes that host.
 * Any exception still finishes the host activity.
 */
package com.ralvelia.bunny.tilemedia._permission

import android.view.Gravity

import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.view.base.BaseFragment

abstract class PermissionFragment : BaseFragment() {
    fun notifyPermissionGranted() {
        try {
            activity.let { act ->
                when (act) {
                    is PermissionActivity -> act.onPermissionGranted()
                    else -> {
                        GToast.Builder(context).success(R.string.permission_granted).setGravity(Gravity.CENTER).shot()
                        act?.finish()
                    }
                }
            }
        } catch (e: Exception) {
            activity?.finish()
        }
    }
}

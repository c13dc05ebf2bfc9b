/*
 * Fragment base that tracks at most one showing dialog and makes each activity launch from it use
 * fade_in as the enter animation and R.anim.none as the exit one.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.app.Dialog
import android.content.Intent

import androidx.fragment.app.Fragment

import com.ralvelia.bunny.tilemedia.R

abstract class BaseFragment : Fragment() {
    var dialog: Dialog? = null

    /**
     * A new dialog is stored and shown only while no tracked dialog is showing; otherwise it is
     * dropped unshown. Passing null then just clears the tracked reference.
     */
    fun showDialog(dialog: Dialog?) {
        if (this.dialog == null || !this.dialog!!.isShowing) {
            this.dialog = dialog
            dialog?.show()
        }
    }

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

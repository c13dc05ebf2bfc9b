package com.ralvelia.bunny.tilemedia.view.base

import android.app.Dialog

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    var dialog: Dialog? = null

    fun showDialog(dialog: Dialog?) {
        // As in BaseFragment, a second dialog is dropped while the stored one is still showing, so
        // at most one dialog from this activity is visible at a time.
        if (this.dialog == null || !this.dialog!!.isShowing) {
            // Reached with a null argument, this clears the stored dialog and shows nothing, so
            // onDestroy has nothing to dismiss.
            this.dialog = dialog
            dialog?.show()
        }
    }

    /**
     * A dialog still showing would leak the activity's window.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }
}

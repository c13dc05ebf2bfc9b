/*
 * Material dialog builder whose created dialogs get the same fade window animation as BaseDialog;
 * subclasses such as DeleteDialog inherit it through create().
 */
package com.ralvelia.bunny.tilemedia.view.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvelia.bunny.tilemedia.R

open class MaterialDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context) {

    override fun create(): AlertDialog {
        val dialog = super.create()
        dialog.window?.setWindowAnimations(R.style.AnimationFadeStyle)
        return dialog
    }
}

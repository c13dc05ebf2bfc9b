/*
 * Builds a confirmation dialog for deleting a PresetData. It shows an icon tinted to the theme
 * foreground, a message with the preset title, and cancel and OK buttons. OK goes through this
 * object's onClick to a listener that can be set after construction; cancel only dismisses.
 */
package com.ralvelia.bunny.tilemedia.view.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.room.PresetData

class DeleteDialog(context: Context, data: PresetData?) : MaterialDialogBuilder(context), DialogInterface.OnClickListener {

    /**
     * While null, OK closes the dialog without further action.
     */
    private var onPositiveClickListener: DialogInterface.OnClickListener? = null

    init {
        var colorTint: Int? = null
        try {
            val typedValue = TypedValue()
            // If the attribute does not resolve, data stays 0, and the untinted icon is used
            // below.
            context.theme?.resolveAttribute(android.R.attr.colorForeground, typedValue, true)
            colorTint = typedValue.data
        } catch (ignore: Exception) {
        }

        if (colorTint != null && colorTint != 0) {
            // mutate keeps the tint from changing other users of the shared delete drawable.
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_black_24dp)?.mutate()
            drawable?.setTint(colorTint)
            drawable?.setTintMode(PorterDuff.Mode.SRC_IN)
            setIcon(drawable)
        } else {
            setIcon(R.drawable.ic_delete_black_24dp)
        }

        setTitle(R.string.delete)
        // A preset titled Morning gives the delete string followed by (Morning); a null preset or
        // title leaves empty parentheses.
        setMessage("${context.getString(R.string.delete)} (${data?.title ?: ""})")
        setNegativeButton(android.R.string.cancel, null)
        setPositiveButton(android.R.string.ok, this)
    }

    /**
     * The field is read at click time, so setting it after construction still works; this is
     * returned for chaining.
     */
    fun setOnPositiveClickListener(onClickListener: DialogInterface.OnClickListener?): DeleteDialog {
        this.onPositiveClickListener = onClickListener
        return this
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        onPositiveClickListener?.onClick(dialog, which)
    }
}

/*
 * A spinner whose selection callback also carries a fromUser flag and can be suppressed. Both
 * inherited setSelection overloads funnel into the four-argument one with fromUser true, which
 * applies the selection and then notifies the listener.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

class ShortcutSpinner : AppCompatSpinner {
    /**
     * Called only from the four-argument setSelection below.
     */
    var onItemSelectedListener: OnItemSelectedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    )

    override fun setSelection(position: Int) {
        setSelection(position, false)
    }

    override fun setSelection(position: Int, animate: Boolean) {
        setSelection(position, animate, true)
    }

    /**
     * Passing callListener false applies the position without notifying, for example when code
     * restores a saved choice.
     */
    fun setSelection(
        position: Int,
        animate: Boolean,
        fromUser: Boolean,
        callListener: Boolean = true
    ) {
        super.setSelection(position, animate)
        // There is no comparison with the previous position, so selecting the same item again
        // still notifies.
        if (callListener && onItemSelectedListener != null) {
            onItemSelectedListener!!.onItemSelected(position, fromUser)
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(position: Int, fromUser: Boolean)
    }
}

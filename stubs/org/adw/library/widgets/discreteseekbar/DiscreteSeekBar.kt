/*
 * Stand-in for DiscreteSeekBar of org.adw.library:discrete-seekbar, which no registry serves; written
 * from this app's calls (view/custom/VolumeAdjustView.kt, VolumeAdjustSmallView.kt): a platform seek bar
 * (min, max, progress, enabled) whose change listener is OnProgressChangeListener.
 */
package org.adw.library.widgets.discreteseekbar

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Unlike the library class, a custom View that shows a floating bubble with the value while
 * dragging, this stub is a plain platform seek bar with no bubble.
 */
class DiscreteSeekBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    interface OnProgressChangeListener {
        fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: DiscreteSeekBar?)
        fun onStopTrackingTouch(seekBar: DiscreteSeekBar?)
    }

    fun setOnProgressChangeListener(listener: OnProgressChangeListener?) {
        setOnSeekBarChangeListener(listener?.let {
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
                        it.onProgressChanged(this@DiscreteSeekBar, progress, fromUser)

                override fun onStartTrackingTouch(seekBar: SeekBar?) = it.onStartTrackingTouch(this@DiscreteSeekBar)

                override fun onStopTrackingTouch(seekBar: SeekBar?) = it.onStopTrackingTouch(this@DiscreteSeekBar)
            }
        })
    }
}

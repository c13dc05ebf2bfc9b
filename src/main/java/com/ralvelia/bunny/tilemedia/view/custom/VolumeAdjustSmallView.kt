/*
 * Compact volume control for one audio stream. It inflates item_volume_adjust_small, sets the
 * DiscreteSeekBar range from VolumeUtil for that stream, and mirrors each progress change into a
 * number label and an icon. The view registers itself as the seek bar's progress listener and
 * forwards only user-made changes to OnVolumeSeekBarListener, so setProgress can move the bar
 * without that callback. Each child is looked up by id on every use, so a missing view turns the
 * call into a no-op.
 */
package com.ralvelia.bunny.tilemedia.view.custom

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.VolumeUtil

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar

class VolumeAdjustSmallView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DiscreteSeekBar.OnProgressChangeListener {

    /**
     * Receives the AudioManager stream constant and the new seek bar value after a user change.
     */
    interface OnVolumeSeekBarListener {
        fun onVolumeSeekBarChanged(volumeType: Int, value: Int)
    }

    private var onVolumeSeekBarListener: OnVolumeSeekBarListener? = null
    /**
     * One of AudioManager.STREAM_MUSIC, STREAM_ALARM or STREAM_RING, fixed in init from the
     * volumeType attribute.
     */
    private val volumeType: Int

    fun setOnVolumeSeekBarListener(onVolumeSeekBarListener: OnVolumeSeekBarListener?) {
        this.onVolumeSeekBarListener = onVolumeSeekBarListener
    }

    fun setProgress(value: Int) {
        val seekBar = findViewById<DiscreteSeekBar>(R.id.seekBar)

        // A different value goes through the seek bar, whose progress listener refreshes the label
        // and icon with fromUser false. An equal value only rewrites the label.
        if (seekBar != null) {
            if (seekBar.progress != value) {
                seekBar.setProgress(value)
            } else {
                findViewById<AppCompatTextView>(android.R.id.text1)?.run {
                    text = value.toString()
                }
            }
        }
    }

    fun getProgress(): Int {
        // Returns 0 when the seek bar is absent.
        return findViewById<DiscreteSeekBar>(R.id.seekBar)?.progress ?: 0
    }

    init {
        View.inflate(context, R.layout.item_volume_adjust_small, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.VolumeAdjustSmallView)

        // Attribute values map 0 to music, 1 to alarm and any other value to ring, so the default
        // of 0 gives music.
        volumeType = when (typedArray.getInt(R.styleable.VolumeAdjustSmallView_volumeType, 0)) {
            0 -> AudioManager.STREAM_MUSIC
            1 -> AudioManager.STREAM_ALARM
            else -> AudioManager.STREAM_RING
        }

        typedArray.recycle()

        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.run {
            findViewById<DiscreteSeekBar>(R.id.seekBar)?.min = VolumeUtil.getMinVolume(this, volumeType)
            findViewById<DiscreteSeekBar>(R.id.seekBar)?.max = VolumeUtil.getMaxVolume(this, volumeType)
        }

        when (volumeType) {
            AudioManager.STREAM_MUSIC -> {
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_music_note_black_24dp)
            }
            // The ring icon starts as vibration, and onProgressChanged switches it later.
            AudioManager.STREAM_RING -> {
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_vibration_black_24dp)
            }
            AudioManager.STREAM_ALARM -> {
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_alarm_black_24dp)
            }
        }

        findViewById<DiscreteSeekBar>(R.id.seekBar)?.run {
            setOnProgressChangeListener(this@VolumeAdjustSmallView)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<DiscreteSeekBar>(R.id.seekBar)?.run {
            isEnabled = enabled
        }
    }

    override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
        findViewById<AppCompatTextView>(android.R.id.text1)?.run {
            text = value.toString()
        }

        when (volumeType) {
            // Only the ring stream changes its icon with the level: 0 shows vibration, and any
            // other value, such as 3, shows volume up.
            AudioManager.STREAM_RING -> {
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(
                        if (value == 0) R.drawable.ic_vibration_black_24dp else R.drawable.ic_volume_up_black_24dp
                )
            }
        }

        // Programmatic changes arrive with fromUser false and are not reported, which keeps
        // setProgress from echoing back to the listener.
        if (fromUser) onVolumeSeekBarListener?.onVolumeSeekBarChanged(
                volumeType,
                value
        )
    }

    /**
     * The start and end of a drag need no handling; only progress changes are acted on.
     */
    override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {

    }
}

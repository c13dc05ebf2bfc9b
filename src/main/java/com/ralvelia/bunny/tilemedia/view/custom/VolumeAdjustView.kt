/*
 * Inflates a row holding an icon, title, value text and seek bar, then sets them up for the audio
 * stream chosen in XML. The seek bar range comes from VolumeUtil for that stream. The view is the
 * bar's listener, so each progress change refreshes the value text and, for the ring stream, swaps
 * the icon. Callers read and push a level through progress; nothing here writes to AudioManager.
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

/**
 * Compound view showing a labelled seek bar for one audio stream, chosen by the volumeType
 * attribute: 0 is music, 1 alarm, anything else ring.
 */
class VolumeAdjustView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DiscreteSeekBar.OnProgressChangeListener {
    /**
     * Holds an AudioManager STREAM_* constant, not the raw attribute value, so later checks
     * compare against those constants.
     */
    private val volumeType: Int

    /**
     * Reads 0 when the seek bar is not found in the inflated layout.
     */
    var progress: Int
        get() = findViewById<DiscreteSeekBar>(R.id.seekBar)?.progress ?: 0
        set(value) {
            // When the bar already holds the value, the text is refreshed directly; otherwise only
            // the bar is updated here, and the text is left to onProgressChanged.
            if (findViewById<DiscreteSeekBar>(R.id.seekBar)?.progress == value) {
                findViewById<AppCompatTextView>(android.R.id.text1)?.setText(value.toString())
            } else {
                findViewById<DiscreteSeekBar>(R.id.seekBar)?.progress = value
            }
        }

    init {
        // Must run first, because every findViewById below looks up views from this layout.
        View.inflate(context, R.layout.item_volume_adjust, this)

        val ta = context.obtainStyledAttributes(attrs, R.styleable.VolumeAdjustView)
        // A missing attribute reads as 0 and so selects the music stream.
        volumeType = when (ta.getInt(R.styleable.VolumeAdjustView_volumeType, 0)) {
            0 -> AudioManager.STREAM_MUSIC
            1 -> AudioManager.STREAM_ALARM
            else -> AudioManager.STREAM_RING
        }
        // Recycled once the single attribute is read; the typed array is not used again.
        ta.recycle()

        findViewById<DiscreteSeekBar>(R.id.seekBar)?.setOnProgressChangeListener(this)

        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.let { audioManager ->
            findViewById<DiscreteSeekBar>(R.id.seekBar)?.min = VolumeUtil.getMinVolume(audioManager, volumeType)
            // If the audio service is unavailable, the bar keeps the range from the layout.
            findViewById<DiscreteSeekBar>(R.id.seekBar)?.max = VolumeUtil.getMaxVolume(audioManager, volumeType)
        }

        // The else branch is reached only for STREAM_RING; its starting vibration icon matches
        // what onProgressChanged shows at 0.
        when (volumeType) {
            AudioManager.STREAM_MUSIC -> {
                findViewById<AppCompatTextView>(android.R.id.title)?.setText(R.string.media_volume)
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_music_note_black_24dp)
            }
            AudioManager.STREAM_ALARM -> {
                findViewById<AppCompatTextView>(android.R.id.title)?.setText(R.string.alarm_volume)
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_alarm_black_24dp)
            }
            else -> {
                findViewById<AppCompatTextView>(android.R.id.title)?.setText(R.string.ring_volume)
                findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(R.drawable.ic_vibration_black_24dp)
            }
        }
    }

    /**
     * FrameLayout does not pass the enabled state to its children, so the seek bar is updated
     * explicitly.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<DiscreteSeekBar>(R.id.seekBar)?.isEnabled = enabled
    }

    /**
     * fromUser is ignored, so code-driven changes update the view too; for ring, 0 shows the
     * vibration icon and 3 the volume-up icon.
     */
    override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
        findViewById<AppCompatTextView>(android.R.id.text1)?.setText(value.toString())
        if (volumeType == AudioManager.STREAM_RING) {
            findViewById<AppCompatImageView>(android.R.id.icon)?.setImageResource(
                    if (value == 0)
                        R.drawable.ic_vibration_black_24dp
                    else
                        R.drawable.ic_volume_up_black_24dp
            )
        }
    }

    /**
     * Both tracking callbacks exist only to satisfy the listener interface.
     */
    override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {
    }
}

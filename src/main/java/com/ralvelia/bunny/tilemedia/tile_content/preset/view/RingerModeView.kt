/*
 * A bottom navigation bar with silent, vibrate and normal items for choosing an AudioManager
 * ringer mode. Item selections call OnRingerModeSelectedListener with the matching mode constant.
 * setRingerMode moves the selected item to match a given mode, and selectedRingerMode maps the
 * selected item back. Each constructor inflates the layout, attaches the navigation listener and
 * then selects normal.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.view

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.MenuItem
import android.widget.FrameLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralvelia.bunny.tilemedia.R
import kotlinx.android.synthetic.main.view_volume_ringer_mode.view.*

class RingerModeView : FrameLayout, BottomNavigationView.OnNavigationItemSelectedListener {
    interface OnRingerModeSelectedListener {
        fun onRingerModeSelected(ringerMode: Int)
    }

    // Single receiver; while null, selections update the bar but are not reported.
    private var onRingerModeSelectedListener: OnRingerModeSelectedListener? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_volume_ringer_mode, this)

        // nav view listener set
        navViewRinger?.setOnNavigationItemSelectedListener(this)

        // The receiver field is still null during construction, so this initial selection reports
        // nothing.
        setRingerMode(AudioManager.RINGER_MODE_NORMAL)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_volume_ringer_mode, this)

        // nav view listener set
        navViewRinger?.setOnNavigationItemSelectedListener(this)

        setRingerMode(AudioManager.RINGER_MODE_NORMAL)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_volume_ringer_mode, this)

        // nav view listener set
        navViewRinger?.setOnNavigationItemSelectedListener(this)

        setRingerMode(AudioManager.RINGER_MODE_NORMAL)
    }

    fun setOnRingerModeSelectedListener(onRingerModeSelectedListener: OnRingerModeSelectedListener?) {
        this.onRingerModeSelectedListener = onRingerModeSelectedListener
    }

    // Returning true for every item, unknown ids included, lets the bar show the tapped item as
    // selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_ringer_silent -> {
                onRingerModeSelectedListener?.onRingerModeSelected(AudioManager.RINGER_MODE_SILENT)
            }
            R.id.action_ringer_vibrate -> {
                onRingerModeSelectedListener?.onRingerModeSelected(AudioManager.RINGER_MODE_VIBRATE)
            }
            R.id.action_ringer_normal -> {
                onRingerModeSelectedListener?.onRingerModeSelected(AudioManager.RINGER_MODE_NORMAL)
            }
        }

        return true
    }

    // A null or unknown mode gives a null checkId and leaves the bar unchanged. For example,
    // RINGER_MODE_VIBRATE while normal is selected gives the vibrate id, which differs from the
    // current item, so the selection moves. Setting selectedItemId goes through
    // onNavigationItemSelected, so an attached receiver is notified.
    fun setRingerMode(ringerMode: Int?) {
        val checkId: Int? = when (ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> R.id.action_ringer_silent
            AudioManager.RINGER_MODE_VIBRATE -> R.id.action_ringer_vibrate
            AudioManager.RINGER_MODE_NORMAL -> R.id.action_ringer_normal
            else -> null
        }

        // Comparing with the current item skips a reselect. A null navViewRinger gives null, which
        // passes the check, but each assignment below is then a safe-call no-op.
        val selectedId: Int? = navViewRinger?.selectedItemId

        if (checkId != null && selectedId != checkId) {
            when (ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> navViewRinger?.selectedItemId =
                    R.id.action_ringer_silent
                AudioManager.RINGER_MODE_VIBRATE -> navViewRinger?.selectedItemId =
                    R.id.action_ringer_vibrate
                AudioManager.RINGER_MODE_NORMAL -> navViewRinger?.selectedItemId =
                    R.id.action_ringer_normal
            }
        }
    }

    // A null or unrecognised selection reads as normal, the same default the constructors select.
    val selectedRingerMode: Int get() {
        val selectedRingerModeId: Int? = navViewRinger?.selectedItemId

        return when (selectedRingerModeId) {
            R.id.action_ringer_silent -> AudioManager.RINGER_MODE_SILENT
            R.id.action_ringer_vibrate -> AudioManager.RINGER_MODE_VIBRATE
            R.id.action_ringer_normal -> AudioManager.RINGER_MODE_NORMAL
            else -> AudioManager.RINGER_MODE_NORMAL
        }
    }
}

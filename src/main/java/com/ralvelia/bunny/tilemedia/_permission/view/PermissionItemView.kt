/*
 * A card row with a title and a Lottie check mark whose look follows the enabled state. When
 * enabled, the card is raised and the check is hidden; when disabled, the card is flat and the
 * check is shown. setTitle fills the inflated text view, and setEnabled pushes the state down to
 * the card and the text.
 */
package com.ralvelia.bunny.tilemedia._permission.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil

class PermissionItemView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.item_permission, this)
        clipToPadding = false
    }

    fun setTitle(@StringRes stringRes: Int) {
        setTitle(context.getString(stringRes))
    }

    private fun setTitle(title: String) {
        findViewById<AppCompatTextView>(R.id.textViewPermissionItem)?.apply {
            text = title
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Read before super.setEnabled changes isEnabled, so it tells whether this call flips the
        // state.
        val isChangedEnabled = enabled != isEnabled
        super.setEnabled(enabled)
        findViewById<MaterialCardView>(R.id.cardViewPermissionItem)?.apply {
            isEnabled = enabled
            // Enabled cards get 4dp of elevation converted to pixels; disabled cards lie flat.
            cardElevation = if (enabled) ViewUtil.dpToPx(context, 4).toFloat() else 0f
        }
        findViewById<AppCompatTextView>(R.id.textViewPermissionItem)?.apply {
            isEnabled = enabled
        }
        findViewById<LottieAnimationView>(R.id.lottieViewCheck)?.apply {
            if (enabled) {
                progress = 0f
                visibility = View.INVISIBLE
            } else {
                visibility = View.VISIBLE
                // Animate the check mark only when the state has just changed
                if (isChangedEnabled) {
                    progress = 0f
                    playAnimation()
                } else {
                    // Disabling again, for example on each onResume, jumps straight to the
                    // finished check instead of replaying the animation.
                    progress = 1f
                }
            }
        }
    }
}

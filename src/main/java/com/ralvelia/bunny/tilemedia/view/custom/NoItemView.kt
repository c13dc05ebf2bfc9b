/*
 * Empty-state placeholder that builds its whole view tree in code. A centered vertical
 * LinearLayout holds an optional text view, a tinted extension icon and a two-line message, and it
 * is added to this FrameLayout centered with 10 dp margins. The message and whether the first text
 * view is added come from the NoItemView styled attributes, and the tint depends on
 * ThemeUtil.isDarkTheme.
 */
package com.ralvelia.bunny.tilemedia.view.custom

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil

class NoItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // A missing message falls back to R.string.no_item.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NoItemView)
        val message = typedArray.getString(R.styleable.NoItemView_noItemText) ?: context.getString(R.string.no_item)
        // noItemShowText defaults to true, so the extra text view is added unless the attribute is
        // false.
        val showText = typedArray.getBoolean(R.styleable.NoItemView_noItemShowText, true)
        typedArray.recycle()

        val margin = ViewUtil.dpToPx(context, 10)
        // The tint is ARGB hex: translucent white on dark themes and translucent black on light
        // ones. It is used for both the icon and the message text.
        val color = if (ThemeUtil.isDarkTheme(context)) Color.parseColor("#44ffffff") else Color.parseColor(
                "#22000000"
        )

        val layout = LinearLayout(context)

        layout.gravity = Gravity.CENTER
        layout.orientation = LinearLayout.VERTICAL

        // The icon gets a 64 dp square and keeps 2 dp of padding inside it.
        val size: Int = ViewUtil.dpToPx(context, 64)

        if (showText) {
            val textView = AppCompatTextView(context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            textView.setLines(2)

            val textViewParams = LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            )
            textViewParams.setMargins(0, 0, 0, 0)
            layout.addView(textView, textViewParams)
        }

        val imageView = AppCompatImageView(context)
        val padding = ViewUtil.dpToPx(context, 2)
        imageView.setPadding(padding, padding, padding, padding)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setImageResource(R.drawable.ic_tile_extension_black_24dp)
        // SRC_IN replaces the drawable's colors with the tint while keeping its alpha shape.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        layout.addView(imageView, LayoutParams(size, size))

        val warningView = AppCompatTextView(context)
        warningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Two fixed lines keep the placeholder the same height whether the message wraps or not.
        warningView.setLines(2)
        warningView.setTextColor(color)
        warningView.gravity = Gravity.CENTER_HORIZONTAL
        warningView.text = message

        val warningViewParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        )
        warningViewParams.setMargins(0, 0, 0, 0)
        layout.addView(warningView, warningViewParams)

        // The inner layout wraps its content and is centered in this frame with a 10 dp margin on
        // each side.
        val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        )

        params.setMargins(margin, margin, margin, margin)
        params.gravity = Gravity.CENTER
        addView(layout, params)
    }
}

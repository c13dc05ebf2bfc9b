/*
 * Vertical LinearLayout raised by a 5 dp elevation, converted to pixels through ViewUtil.dpToPx
 * for the view's context.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.ralvelia.bunny.tilemedia.control.util.ViewUtil

/**
 * Every constructor repeats the same two settings because each calls a different super
 * constructor, so any change to the setup must be made in all four.
 */
class BaseToolbarLayout : LinearLayout {
    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        elevation = ViewUtil.dpToPx(context, 5).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        elevation = ViewUtil.dpToPx(context, 5).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        elevation = ViewUtil.dpToPx(context, 5).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        orientation = VERTICAL
        elevation = ViewUtil.dpToPx(context, 5).toFloat()
    }
}

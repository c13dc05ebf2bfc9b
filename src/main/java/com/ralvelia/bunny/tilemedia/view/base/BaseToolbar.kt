/*
 * Material toolbar whose touchBehind style attribute, when true, turns each down event into a
 * click and returns every other touch unconsumed.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.material.appbar.MaterialToolbar
import com.ralvelia.bunny.tilemedia.R

class BaseToolbar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.toolbarStyle
) : MaterialToolbar(context, attrs, defStyleAttr) {

    private var isTouchBehind = false

    init {
        // Without attributes, touchBehind stays false and touches go to MaterialToolbar as usual.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseToolbar)
            isTouchBehind = typedArray.getBoolean(R.styleable.BaseToolbar_touchBehind, false)
            typedArray.recycle()
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // The result of performClick decides whether the down event is consumed; returning false
        // lets the gesture reach views behind the toolbar.
        return if (isTouchBehind) {
            if (ev?.actionMasked == MotionEvent.ACTION_DOWN || ev?.actionMasked == MotionEvent.ACTION_POINTER_DOWN) performClick()
            else false
        } else super.onTouchEvent(ev)
    }
}

/*
 * Drives nested scrolling by hand from the WebView's touch stream. On ACTION_DOWN it starts a
 * vertical nested scroll. On each move it first offers the drag to the parent, lets the WebView
 * scroll with what is left, and then reports the scrolled and unscrolled parts. Any other action
 * stops the nested scroll. The helper keeps the nested-scroll state and the parent, and every
 * NestedScrollingChild method forwards to it. lastY and nestedOffsetY carry state from one event
 * of a gesture to the next and are reset on each down.
 */
package com.ralvelia.bunny.tilemedia.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * A WebView that reports its vertical drags as nested scrolls, so a CoordinatorLayout behaviour
 * on the same screen can react to them.
 */
class NestedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs), NestedScrollingChild {
    private val helper = NestedScrollingChildHelper(this)
    /**
     * Reused out-arrays: consumed[1] receives the parent's share of dy, and offset[1] how far this
     * view moved in the window.
     */
    private val consumed = IntArray(2)
    private val offset = IntArray(2)
    /**
     * Raw y of the previous event, corrected by this view's own movement so that the movement is
     * not read as a drag.
     */
    private var lastY = 0
    /**
     * Sum of the window offsets during this gesture. It is added to every event copy so the
     * WebView sees coordinates as if the view had not moved.
     */
    private var nestedOffsetY = 0

    init {
        isNestedScrollingEnabled = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A copy is changed and passed on, so the caller's event stays untouched. The copy is
        // recycled before returning.
        val event = MotionEvent.obtain(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) nestedOffsetY = 0
        // The parent may have moved this view; the event is shifted by what it moved so far.
        event.offsetLocation(0f, nestedOffsetY.toFloat())
        val y = ev.y.toInt()
        val result = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // A positive dy means the finger moved up. Example: lastY 500 and y 480 give dy
                // 20.
                var dy = lastY - y
                // If the parent, such as a collapsing app bar, takes part of the drag first, only
                // the rest remains for the WebView.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1]
                    event.offsetLocation(0f, offset[1].toFloat())
                    nestedOffsetY += offset[1]
                }
                lastY = y - offset[1]
                // The WebView's own scroll is measured from scrollY before and after. Example: dy
                // 20, parent pre-consumes 5, WebView scrolls 10, so 5 goes to the parent as
                // unconsumed.
                val oldScrollY = scrollY
                val handled = super.onTouchEvent(event)
                val scrolled = scrollY - oldScrollY
                if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)) {
                    nestedOffsetY += offset[1]
                    lastY -= offset[1]
                }
                handled
            }
            else -> {
                // Up, cancel and every other action end the nested scroll.
                stopNestedScroll()
                super.onTouchEvent(event)
            }
        }
        event.recycle()
        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        helper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled() = helper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int) = helper.startNestedScroll(axes)

    override fun stopNestedScroll() = helper.stopNestedScroll()

    override fun hasNestedScrollingParent() = helper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?) =
        helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?) =
        helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean) =
        helper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float) =
        helper.dispatchNestedPreFling(velocityX, velocityY)
}

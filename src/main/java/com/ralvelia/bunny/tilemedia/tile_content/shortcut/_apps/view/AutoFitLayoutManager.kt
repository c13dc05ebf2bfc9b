/*
 * Provides a vertical grid layout manager whose column count follows the RecyclerView's width. It
 * starts with 4 spans. It adds itself as a layout-change listener when attached and removes itself
 * when detached. On each layout change it divides the width by the item width, clamps the result
 * to [minSpan, maxSpan], and posts the new span count if it differs.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil

class AutoFitLayoutManager : GridLayoutManager, View.OnLayoutChangeListener {

    /**
     * Target width of one cell in pixels, 74 dp by default; it is the divisor for the span count.
     */
    private val itemWidth: Int
    private val minSpan: Int
    private val maxSpan: Int

    /**
     * constructor
     */
    constructor(context: Context, itemWidth: Int = ViewUtil.dpToPx(context, 74), minSpan: Int = 4, maxSpan: Int = 8) :
            super(context, 4, RecyclerView.VERTICAL, false) {
        this.itemWidth = itemWidth
        this.minSpan = minSpan
        this.maxSpan = maxSpan
    }

    /**
     * on attached to window
     */
    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        try {
            // Listening only while attached means width changes of the hosting RecyclerView drive
            // the span.
            view?.addOnLayoutChangeListener(this)
        } catch (e: Exception) {
        }
    }

    /**
     * on detached from window
     */
    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        try {
            // Removes the listener added on attach, so a detached view no longer changes spans.
            view?.removeOnLayoutChangeListener(this)
        } catch (e: Exception) {
        }
    }

    override fun onLayoutChange(
            v: View?, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

        val recyclerViewWidth: Int = Math.abs(right - left)
        // Example: a 600 px width with itemWidth 148 px gives 600 / 148 = 4.05, truncated to 4. A
        // 1500 px width gives 10, which is clamped to maxSpan 8.
        var span: Int = (recyclerViewWidth / itemWidth.toFloat()).toInt()

        // set span
        if (span < minSpan) {
            span = minSpan
        }

        if (span > maxSpan) {
            span = maxSpan
        }

        // update span
        if (spanCount != span) {
            // The change is posted instead of set directly, because setting spanCount requests a
            // new layout and this callback runs inside the current layout pass.
            v?.post { spanCount = span }
        }
    }
}

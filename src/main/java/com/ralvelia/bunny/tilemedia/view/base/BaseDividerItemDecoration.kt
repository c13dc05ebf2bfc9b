package com.ralvelia.bunny.tilemedia.view.base

import android.content.Context
import android.graphics.Canvas

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list divider that can be hidden, e.g. while a row is dragged. Item offsets stay the
 * same, so hiding it moves no row.
 */
class BaseDividerItemDecoration(context: Context) : DividerItemDecoration(context, VERTICAL) {
    private var enabled = true

    /**
     * Only onDraw reads the flag, so a change appears on the RecyclerView's next redraw, not at
     * once.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (enabled) super.onDraw(c, parent, state)
    }
}

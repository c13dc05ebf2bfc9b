/*
 * Lets preset rows be dragged up and down without swipe, because the swipe flags are 0.
 * isLongPressDragEnabled returns false, so a drag starts only when PresetAdapter's icon touch
 * calls startDrag through OnStartDragListener. Each move step is forwarded as a pair of positions.
 * When the drag ends, clearView resets the row and signals the listener to save.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.control

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class TouchHelperCallback(private val onItemMoveListener: OnItemMoveListener?) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    interface OnItemMoveListener {
        fun onItemMove(from: Int, to: Int)
        fun onItemClear()
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move took effect.
        onItemMoveListener?.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun isLongPressDragEnabled() = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // Only PresetAdapter holders reset their row, and only those trigger the listener's
        // onItemClear save.
        if (viewHolder is PresetAdapter.Holder) {
            viewHolder.onItemClear()
            onItemMoveListener?.onItemClear()
        }
    }
}

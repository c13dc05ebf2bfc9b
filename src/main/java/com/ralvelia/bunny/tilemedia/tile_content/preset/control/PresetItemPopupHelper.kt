/*
 * Builds an overflow-style popup for a preset row and anchors it at the row's end edge with icons
 * shown. A private PopupMenu subclass inflates menu_preset_item and handles its item clicks. Its
 * menu, cast to MenuBuilder, is what MenuPopupHelper displays. The Edit and Delete choices go to
 * OnPopupMenuClickListener.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.control

import android.view.Gravity
import android.view.MenuItem
import android.view.View

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

import com.ralvelia.bunny.tilemedia.R

class PresetItemPopupHelper(anchor: View,
    onPopupItemClickListener: OnPopupMenuClickListener? = null) : MenuPopupHelper(
    anchor.context,
    PresetItemPopupMenu(
        anchor,
        onPopupItemClickListener
    ).menu as MenuBuilder,
    anchor,
    true,
    R.attr.actionOverflowMenuStyle
) {

    init {
        setGravity(Gravity.END)
        setForceShowIcon(true)
    }

    interface OnPopupMenuClickListener {
        fun onEditClick()
        fun onDeleteClick()
    }

    private class PresetItemPopupMenu(anchor: View, private val listener: OnPopupMenuClickListener? = null)
        : PopupMenu(anchor.context, anchor, Gravity.END, R.attr.actionOverflowMenuStyle, 0), PopupMenu.OnMenuItemClickListener {

        init {
            menuInflater.inflate(R.menu.menu_preset_item, menu)
            setOnMenuItemClickListener(this)
        }

        /**
         * Returns true for every id, including ids that match neither branch, so every click
         * counts as handled.
         */
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_edit -> {
                    listener?.onEditClick()
                }
                R.id.action_delete -> {
                    listener?.onDeleteClick()
                }
            }
            return true
        }
    }
}

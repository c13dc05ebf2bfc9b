/*
 * Shows a dialog where the ringer modes are dragged into a new order and one mode can be tapped to
 * disable it. The adapter loads the stored RingerModeData, falls back to the default order when it
 * is invalid, and edits that single instance in place. Dragging swaps list entries, tapping
 * toggles disabled, and the toolbar reset restores defaults. Only the OK button writes the data
 * back to preferences.
 */
package com.ralvelia.bunny.tilemedia.tile_content.ringer_mode

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeType.*
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog
import java.util.Collections

class RingerModeDialogFragment : DialogFragment() {

    companion object {
        val TAG = RingerModeDialogFragment::class.java.simpleName

        /**
         * The arguments bundle is empty; it is set so the fragment has arguments.
         */
        fun newInstance(): RingerModeDialogFragment {
            val args = Bundle()
            val fragment = RingerModeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return RingerModeDialog(requireContext())
    }

    private inner class RingerModeDialog(context: Context):
        BaseDialog(context), DialogInterface.OnClickListener, Toolbar.OnMenuItemClickListener {

        /**
         * Inflated with no parent because setView attaches it to the dialog.
         */
        private val v = View.inflate(context, R.layout.dialog_ringer_mode, null)

        /**
         * Built when the dialog is constructed, so the stored data is read once per dialog.
         */
        private val adapter = RingerAdapter()

        init {
            setView(v)
            v.findViewById<BaseToolbar>(R.id.toolbar)?.setOnMenuItemClickListener(this)
            v.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
                setHasFixedSize(true)
                adapter = this@RingerModeDialog.adapter
            }?.run {
                // Drags are allowed only along START and END, and swiping is off because swipe
                // directions are 0.
                ItemTouchHelper(RingerTouchCallback()).apply {
                    attachToRecyclerView(this@run)
                }
            }

            setButton(BUTTON_NEGATIVE, getString(android.R.string.cancel), this)
            setButton(BUTTON_POSITIVE, getString(android.R.string.ok), this)
        }


        /**
         * Only OK saves; Cancel writes nothing, so edits made in this dialog are discarded.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            when (which) {
                BUTTON_POSITIVE -> {
                    PreferenceUtil.setRingerModeData(context, adapter.data)
                }
            }
        }

        /**
         * Returns true for every item, so the click counts as handled even when the id does not
         * match.
         */
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_reset -> adapter.reset()
            }
            return true
        }


        private inner class RingerTouchCallback
            : ItemTouchHelper.SimpleCallback(ItemTouchHelper.START or ItemTouchHelper.END, 0) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // ItemTouchHelper calls this for each position the dragged row passes, so from and
                // to are neighbours and a swap reorders the list by one step.
                adapter.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            // Empty because swiping is disabled in the constructor.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)

                // Marks the row being dragged as selected; clearView removes the mark when the
                // drag ends.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder?.itemView != null) {
                    viewHolder.itemView?.isSelected = true
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.isSelected = false
            }

        }


        private inner class RingerAdapter: RecyclerView.Adapter<RingerAdapter.Holder>() {

            /**
             * The one instance that the rows, drags, taps and the OK save all share.
             */
            val data: RingerModeData

            init {
                data = PreferenceUtil.getRingerModeData(context).apply {
                    // Stored data that fails isValid is replaced by NORMAL, VIBRATE, SILENT with
                    // nothing disabled, so each of the three positions holds a distinct mode.
                    if (!this.isValid) {
                        this.reset()
                    }
                }
            }

            @Synchronized
            fun reset() {
                data.reset()
                // Redraws every row because both the order and the disabled flag may have changed.
                notifyDataSetChanged()
            }

            @Synchronized
            fun onItemMoved(from: Int, to: Int) {
                data.list.run {
                    Collections.swap(this, from, to)
                    notifyItemMoved(from, to)
                }
            }


            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
                return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ringer_mode, parent, false))
            }

            override fun onBindViewHolder(holder: Holder, position: Int) {
                // A disabled row is drawn not activated; every other row is activated.
                val ringer = data.list[position]

                holder.itemView?.isActivated = data.disabled != ringer

                when (ringer) {
                    NORMAL -> {
                        holder.icon?.setImageResource(R.drawable.ic_volume_up_black_24dp)
                        holder.text?.setText(R.string.sound_normal)
                    }
                    VIBRATE -> {
                        holder.icon?.setImageResource(R.drawable.ic_vibration_black_24dp)
                        holder.text?.setText(R.string.sound_vibrate)
                    }
                    SILENT -> {
                        holder.icon?.setImageResource(R.drawable.ic_volume_off_black_24dp)
                        holder.text?.setText(R.string.sound_silent)
                    }
                }
            }

            override fun getItemCount(): Int {
                // Fixed at three, which holds because init makes the list valid and moves only
                // swap entries.
                return 3
            }


            inner class Holder(item: View): RecyclerView.ViewHolder(item), View.OnClickListener {

                val icon: AppCompatImageView?
                val text: AppCompatTextView?

                init {
                    icon = item.findViewById(android.R.id.icon)
                    text = item.findViewById(android.R.id.text1)

                    itemView.setOnClickListener(this)
                }

                // Toggles whether the clicked mode is the disabled one
                override fun onClick(v: View?) {
                    try {
                        adapterPosition.run { data.list[this] }.let {
                            // Tapping the disabled mode clears it, and tapping another mode
                            // replaces it, so at most one mode is disabled. All rows are redrawn
                            // because the previously disabled row changes too. When
                            // adapterPosition is -1 the lookup throws, and the catch ignores the
                            // tap.
                            data.disabled = if (it == data.disabled) null else it
                            notifyDataSetChanged()
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
    }
}

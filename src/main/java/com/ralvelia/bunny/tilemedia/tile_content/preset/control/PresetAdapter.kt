/*
 * Shows preset titles in a list that the user can reorder by dragging a row's icon, and edit or
 * delete through a tap or a long-press menu. setList fills the adapter's own list, and rows are
 * bound from it by position. While a drag runs, TouchHelperCallback calls onItemMove once per
 * step, and each call swaps two entries and renumbers their index. On drop, Holder.onItemClear
 * restores the row and the divider, and then the adapter's onItemClear writes the whole list to
 * presetDao on the io scheduler. Edit and delete requests go out through OnPresetItemListener, and
 * a row leaves the list only when onItemDelete is called.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.control

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.view.base.BaseDividerItemDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Collections

class PresetAdapter(
    private val context: Context?,
    private val itemListener: OnPresetItemListener?,
    private val dragListener: OnStartDragListener?
) : RecyclerView.Adapter<PresetAdapter.Holder>(), TouchHelperCallback.OnItemMoveListener {
    companion object {
        const val TAG = "PresetAdapter"
    }

    /**
     * Receives the row's item and its adapter position at the moment of the tap or menu choice.
     */
    interface OnPresetItemListener {
        fun onPresetItemEdit(data: PresetData?, position: Int)
        fun onPresetItemDelete(data: PresetData, position: Int)
    }

    /**
     * Set in onAttachedToRecyclerView so holders can reach the divider decoration; it stays null
     * until then, and the decoration lookups then yield null.
     */
    private var recycler: RecyclerView? = null

    /**
     * Holds the pending database update so that a newer drop can dispose of it before starting its
     * own.
     */
    private val ds = CompositeDisposable()
    private val list = mutableListOf<PresetData>()

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list do
     * not show up here. A null or empty argument leaves the adapter empty.
     */
    fun setList(list: List<PresetData>?) {
        this.list.clear()
        if (list != null && list.isNotEmpty()) {
            this.list.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_preset_list, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int
    ) {
        val data = list[position]
        holder.textView?.text = data.title
    }

    /**
     * Renumbers every remaining item so that index equals position. For example, deleting position
     * 1 of four items leaves the others with index 0, 1 and 2. A negative position changes
     * nothing.
     */
    @Synchronized fun onItemDelete(position: Int) {
        Func.tr {
            if (position >= 0) {
                list.removeAt(position)
                list.forEachIndexed { index, item ->
                    item.index = index
                }
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * This swaps rather than shifts, which matches the single steps ItemTouchHelper reports. For
     * from=2 and to=3, the two items trade places and get index 2 and 3. No other index is
     * touched.
     */
    @Synchronized override fun onItemMove(from: Int, to: Int) {
        if (from != to) {
            Collections.swap(list, from, to)
            list[from].index = from
            list[to].index = to
            notifyItemMoved(from, to)
        }
    }

    /**
     * Runs once per drop and saves the full list with its current index values. Both the success
     * handler and the error handler are empty.
     */
    override fun onItemClear() {
        if (context != null) {
            ds.clear()
            AppDatabase.getInstance(context).presetDao.update(list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {},
                    {}
                ).addTo(ds)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
    }

    /**
     * Wires tap to edit, long-press to the popup menu, and touch on the icon view to starting a
     * drag.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PresetItemPopupHelper.OnPopupMenuClickListener {
        val textView: AppCompatTextView? = itemView.findViewById(android.R.id.text1)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            val view: View? = itemView.findViewById(android.R.id.icon)
            view?.setOnTouchListener(this)
        }

        override fun onClick(v: View?) {
            onEditClick()
        }

        /**
         * The row stays selected while the popup is open, and its dismiss listener clears the
         * selection. Returning true consumes the long press.
         */
        override fun onLongClick(view: View?): Boolean {
            if (view != null) {
                PresetItemPopupHelper(view, this).apply {
                    setOnDismissListener {
                        view.isSelected = false
                    }
                    show()
                }
                view.isSelected = true
            }
            return true
        }

        // A row being removed or not yet laid out has no adapter position, and a tap on it does nothing.
        override fun onEditClick() {
            if (adapterPosition != RecyclerView.NO_POSITION) itemListener?.onPresetItemEdit(list[adapterPosition], adapterPosition)
        }

        /**
         * Uses the same NO_POSITION guard as onEditClick.
         */
        override fun onDeleteClick() {
            if (adapterPosition != RecyclerView.NO_POSITION) itemListener?.onPresetItemDelete(list[adapterPosition], adapterPosition)
        }

        /**
         * Returning false lets the touch event continue to other handlers after the drag has been
         * requested.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                // Hide the first item decoration (divider) while dragging
                Func.tr {
                    val decoration = recycler?.getItemDecorationAt(0) as? BaseDividerItemDecoration
                    decoration?.setEnabled(false)
                }
                itemView.isSelected = true
                dragListener?.onStartDrag(this)
            }
            return false
        }

        /**
         * Called from TouchHelperCallback.clearView after a drag ends, and undoes what onTouch set
         * on ACTION_DOWN.
         */
        fun onItemClear() {
            Func.tr {
                val decoration = recycler?.getItemDecorationAt(0) as? BaseDividerItemDecoration
                decoration?.setEnabled(true)
            }
            itemView.isSelected = false
        }
    }

    interface OnStartDragListener {
        fun onStartDrag(holder: RecyclerView.ViewHolder)
    }
}

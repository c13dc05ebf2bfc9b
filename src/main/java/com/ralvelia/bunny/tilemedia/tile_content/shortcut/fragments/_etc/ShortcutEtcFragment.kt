/*
 * Shows the "etc" shortcut types (camera and video, plus screenshot only below Android Q) as a
 * list and lets the user pick one for the shortcut being edited. onViewCreated builds the list and
 * maps the incoming shortcut's type to a row. It then hands both to the inner Adapter and tells
 * the host that loading has finished. The Adapter holds the selected position, redraws the rows
 * and reports each new choice to the host's listener. createShortcutSimpleData reads that
 * selection back, and tapping a row's action icon launches an intent for that type instead of
 * selecting it.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._etc

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutSimpleData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.ShortcutListener.OnShortcutChangedListener
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments.BaseShortcutFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BaseDividerItemDecoration
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ShortcutEtcFragment : BaseShortcutFragment() {
    companion object {
        const val TAG = "ShortcutEtcFragment"
        /**
         * The arguments bundle is always set; the shortcut is stored as JSON under the extra key
         * only when data is non-null, so a null data gives an empty bundle and no preselected
         * type.
         */
        fun newInstance(data: ShortcutData?): ShortcutEtcFragment = ShortcutEtcFragment().apply {
            arguments = Bundle().apply {
                data?.let {
                    this.putString(Constants.Extras.TileExtras.EXTRA_STRING_SHORTCUT_DATA, gson.toJson(it))
                }
            }
        }
    }

    private var adapter: Adapter? = null
    private var onShortcutChangedListener: OnShortcutChangedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes the cast throw; the field is then null
        // and every later callback is skipped through the safe calls.
        onShortcutChangedListener = try {
            context as OnShortcutChangedListener
        } catch (e: Exception) {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shortcut_etc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler)?.apply {
            itemAnimator = null
            addItemDecoration(BaseDividerItemDecoration(requireContext()))
            // The platform edge glow is turned off so that only the library's vertical bounce
            // decoration shows.
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
        }

        val list = mutableListOf<ShortcutType>(ShortcutType.ETC_CAMERA, ShortcutType.ETC_VIDEO)
        // The list holds 2 entries on Q and later and 3 below it; the index mapping below depends
        // on this order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) list.add(ShortcutType.ETC_SCREENSHOT)
        // The indices follow the list order: camera 0, video 1, and screenshot 2 only when it is
        // present. For example, a saved screenshot shortcut on Q yields -1, as does a missing or
        // non-etc type.
        var selectedPos = when (shortcutDataExtra?.type) {
            ShortcutType.ETC_CAMERA -> 0
            ShortcutType.ETC_VIDEO -> 1
            ShortcutType.ETC_SCREENSHOT -> if (list.contains(ShortcutType.ETC_SCREENSHOT)) 2 else -1
            else -> -1
        }
        // No setSelected call happens for the initial state, so the camera fallback is reported to
        // the host here; a matched type is not reported.
        if (selectedPos < 0) {
            selectedPos = 0
            onShortcutChangedListener?.onShortcutChanged(ShortcutType.ETC_CAMERA, getString(ShortcutType.ETC_CAMERA.defaultLabelRes))
        }
        adapter = Adapter(list, selectedPos)
        requireView().findViewById<RecyclerView>(R.id.recycler)?.adapter = adapter
        onShortcutChangedListener?.onLoadFinished()
    }

    /**
     * Falls back to camera when the adapter has not been created yet, before onViewCreated runs.
     */
    override fun createShortcutSimpleData(): ShortcutSimpleData = ShortcutSimpleData(adapter?.getSelected() ?: ShortcutType.ETC_CAMERA, null)

    inner class Adapter
    internal constructor(val list: List<ShortcutType>, private var selectedPosition: Int) : RecyclerView.Adapter<Adapter.Holder>() {
        // The constructor only receives positions 0 to size-1, so this lookup stays in range.
        fun getSelected(): ShortcutType = list[selectedPosition]

        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shortcut_apps, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            // The row's selected state reflects whether it is the current choice; the layout can
            // use it for highlighting.
            holder.itemView.isSelected = position == selectedPosition
            holder.icon?.setImageResource(item.defaultIconRes)
            holder.title?.setText(item.defaultLabelRes)
            holder.sub?.visibility = View.GONE
        }

        @Synchronized
        fun setSelected(position: Int) {
            // Tapping the row that is already selected changes nothing and sends no callback.
            // Otherwise both the new row and the previous row are redrawn, so the old highlight is
            // cleared.
            if (selectedPosition != position) {
                val prevPos = selectedPosition
                selectedPosition = position
                notifyItemChanged(position)
                notifyItemChanged(prevPos)

                val item = list[position]
                onShortcutChangedListener?.onShortcutChanged(item, getString(item.defaultLabelRes))
                scrollToPosition(position)
            }
        }

        @Synchronized
        fun actionEtc(item: ShortcutType) {
            // When no intent is returned for the type, the tap does nothing; otherwise its result
            // returns to this fragment with request code 9300.
            IntentUtil.Apps.getEtcIntent(context, item)?.let { intent ->
                startActivityForResult(intent, 9300)
            }
        }

        inner class Holder
        internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val icon: AppCompatImageView? = itemView.findViewById(android.R.id.icon)
            val action: AppCompatImageView? = itemView.findViewById(android.R.id.icon1)
            val title: AppCompatTextView? = itemView.findViewById(android.R.id.text1)
            val sub: AppCompatTextView? = itemView.findViewById(android.R.id.text2)

            init {
                itemView.setOnClickListener(this)
                action?.setOnClickListener(this)

                // The theme's foreground color tints the icon. If activity is null or the
                // attribute does not resolve, data stays 0, which equals TRANSPARENT, so the icon
                // keeps its own colors.
                var colorForeground: Int? = null
                try {
                    TypedValue().apply {
                        activity?.theme?.resolveAttribute(android.R.attr.colorForeground, this, true)

                        colorForeground = this.data
                    }
                } catch (e: Exception) {
                    colorForeground = null
                }

                colorForeground?.let { color ->
                    if (color != Color.TRANSPARENT) icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }

            override fun onClick(v: View?) {
                // Only the action icon has id icon1 and runs the type's intent; a click anywhere
                // else on the row selects it.
                when (v?.id) {
                    android.R.id.icon1 -> Func.tr { actionEtc(list[adapterPosition]) }
                    else -> Func.tr { setSelected(adapterPosition) }
                }
            }
        }
    }
}

/*
 * Lets the user pick a settings screen as a shortcut target from a list loaded off the main thread
 * by SettingsUtil. Once the list arrives on the main thread, it is either cleared or handed to
 * init, which finds the preselected row from the shortcut data supplied by the base class. Each
 * row resolves its settings intent through the package manager to show a label, a short subtitle
 * and an icon. Tapping a row moves the selection and reports the new label to the host through
 * OnShortcutChangedListener, and tapping the row's action icon opens that settings screen.
 * createShortcutSimpleData reads the adapter's selection back, so it only returns a settings
 * shortcut after init has run.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutSimpleData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.ShortcutListener
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments.BaseShortcutFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._settings.control.SettingsUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BaseDividerItemDecoration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ShortcutSettingsFragment : BaseShortcutFragment() {

    companion object {
        val TAG = ShortcutSettingsFragment::class.java.simpleName

        /**
         * When data is null no extra is stored, so the arguments bundle is empty.
         */
        fun newInstance(data: ShortcutData?): ShortcutSettingsFragment = ShortcutSettingsFragment().apply {
            arguments = Bundle().apply {
                data?.let { putString(Constants.Extras.TileExtras.EXTRA_STRING_SHORTCUT_DATA, gson.toJson(it)) }
            }
        }
    }

    private var onShortcutChangedListener: ShortcutListener.OnShortcutChangedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is used as the listener only if it implements OnShortcutChangedListener;
        // otherwise the cast throws, the listener stays null, and change and load-finished
        // callbacks are skipped.
        onShortcutChangedListener = try {
            context as ShortcutListener.OnShortcutChangedListener
        } catch (e: Exception) { null }
    }

    // override ------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shortcut_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the item animator off, the two notifyItemChanged calls in setSelect redraw rows
        // without animation.
        view.findViewById<RecyclerView>(R.id.recycler)?.let {
            it.itemAnimator = null
            it.addItemDecoration(BaseDividerItemDecoration(requireContext()))
            it.overScrollMode = View.OVER_SCROLL_NEVER
            OverScrollDecoratorHelper.setUpOverScroll(it, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
        }
        // Read before the load starts, so the callback uses the value captured here.
        val data = shortcutDataExtra
        view.findViewById<ContentLoadingProgressBar>(R.id.progress)?.show()
        // The subscription is added to ds.
        Single.fromCallable {
            SettingsUtil.loadSettingsList(context)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = {
                clear()
            },
            onSuccess = { list ->
                if (list.isNullOrEmpty()) {
                    // A failed load and an empty list end the same way: no adapter, the progress
                    // bar hidden, and no onLoadFinished callback.
                    clear()
                } else {
                    init(list, data)
                }
            }
        ).addTo(ds)
    }

    private fun clear() {
        adapter = null
        requireView().findViewById<RecyclerView>(R.id.recycler)?.let {
            it.adapter = null
        }
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
    }

    private fun init(list: List<String>, data: ShortcutData? = null) {
        // For example, a SETTINGS shortcut whose data sits at index 3 preselects row 3, while any
        // other type, or a value not in the list, gives indexOf's -1.
        var selected = when (data?.type) {
            ShortcutType.SETTINGS -> list.indexOf(data.data)
            else -> -1
        }
        // The caller only passes a non-empty list, so list[0] exists. The listener hears about the
        // default first row only in this fallback case.
        if (selected < 0) {
            selected = 0
            Func.tr {
                notifyChanged(list[0])
            }
        }
        adapter = RecyclerAdapter(list, selected)
        requireView().findViewById<RecyclerView>(R.id.recycler)?.let {
            it.adapter = adapter
        }
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
        // Reached only on a successful, non-empty load.
        onShortcutChangedListener?.onLoadFinished()
    }

    /**
     * name is null when there is no intent, no package manager or no matching activity, or when
     * resolving throws. The listener still receives SETTINGS in that case. The pm!! below is only
     * reached when resolveInfo is non-null, which needs pm to be non-null.
     */
    @Synchronized
    fun notifyChanged(data: String) {
        val pm = context?.packageManager
        val resolveInfo = try {
            IntentUtil.Apps.getSettingsIntent(data)?.let {
                if (pm == null) null else it.let { pm.resolveActivity(it, 0) }
            }
        } catch (e: Exception) {
            null
        }
        val name = resolveInfo?.loadLabel(pm!!)?.toString()
        onShortcutChangedListener?.onShortcutChanged(ShortcutType.SETTINGS, name)
    }

    /**
     * Without an adapter, for example after a failed or empty load, the selection is null and the
     * shortcut falls back to APPS_DRAWER.
     */
    override fun createShortcutSimpleData(): ShortcutSimpleData {
        val selected = adapter?.getSelectedData()
        return if (selected.isNullOrBlank()) {
            ShortcutSimpleData(ShortcutType.APPS_DRAWER, null)
        } else {
            ShortcutSimpleData(ShortcutType.SETTINGS, selected)
        }
    }

    // recycler ------------------------------------------------------------------------------------

    private var adapter: RecyclerAdapter? = null

    /**
     * getSelectedData indexes the list directly, so selectedPosition must be a valid index into
     * it.
     */
    inner class RecyclerAdapter(
        list: List<String>?,
        private var selectedPosition: Int
    ) : RecyclerView.Adapter<RecyclerAdapter.Holder>()
    {

        val list = list ?: ArrayList()
        /**
         * Captured once when the adapter is built. It is null if the fragment has no context at
         * that moment, and then no row resolves.
         */
        private val pm = context?.packageManager

        fun getSelectedData(): String {
            return list[selectedPosition]
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_shortcut_apps, parent, false)
            return Holder(view)
        }

        /**
         * Only rows whose intent resolves to an activity get a label, a subtitle and an icon.
         * Every row gets the gray icon background.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.itemView.isSelected = position == selectedPosition
            holder.icon?.setBackgroundColor(Color.LTGRAY)
            var data = list[position]
            val resolveInfo = try {
                IntentUtil.Apps.getSettingsIntent(data)?.let {
                    pm?.resolveActivity(it, 0)
                }
            } catch (e: Exception) {
                null
            }
            if (resolveInfo != null) {
                holder.title?.text = resolveInfo.loadLabel(pm!!)
                holder.sub?.let {
                    it.visibility = View.VISIBLE
                    try {
                        // Keeps the text after the last dot, so "a.b.C" becomes "C". With no dot,
                        // lastIndexOf gives -1, the start index becomes 0 and the whole string is
                        // kept.
                        data = data.substring(data.lastIndexOf(".") + 1)
                    } catch (e: Exception){ }
                    it.text = data
                }
                holder.icon?.let { icon ->
                    resolveInfo.let { AppsUtil.getIconUri(it) }?.let { icon.context?.let {
                            context -> Glide.with(context)
                        .load(it)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(50)
                        .into(icon)}
                    }
                }
            }
        }

        /**
         * Does nothing if the row is already selected. Otherwise both rows are redrawn so the
         * highlight moves, then the listener gets the new row's label.
         */
        @Synchronized
        fun setSelect(new: Int) {
            if (selectedPosition != new) {
                val old = selectedPosition
                selectedPosition = new
                notifyItemChanged(new)
                notifyItemChanged(old)
                Func.tr { notifyChanged(list[new]) }
                scrollToPosition(new)
            }
        }

        /**
         * Brings the preselected row into view once the list is attached.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            scrollToPosition(selectedPosition)
        }

        /**
         * The row and its action icon share one click listener, and onClick tells them apart by
         * view id.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            val icon = itemView.findViewById<AppCompatImageView>(android.R.id.icon)
            val action = itemView.findViewById<AppCompatImageView>(android.R.id.icon1)
            val title = itemView.findViewById<AppCompatTextView>(android.R.id.text1)
            val sub = itemView.findViewById<AppCompatTextView>(android.R.id.text2)

            init {
                itemView.setOnClickListener(this)
                action?.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // The action icon opens the row's settings screen with request code 9300, kept out
                // of recents, and leaves the selection unchanged.
                if (v?.id == android.R.id.icon1) {
                    Func.tr {
                        IntentUtil.Apps.getSettingsIntent(list[adapterPosition])?.let {
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivityForResult(it, 9300)
                        }
                    }
                } else Func.tr { setSelect(adapterPosition) }
            }
        }
    }
}

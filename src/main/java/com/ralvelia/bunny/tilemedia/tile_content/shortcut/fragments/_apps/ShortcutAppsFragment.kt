/*
 * Shows a picker for an apps-type shortcut: an app-drawer row, an app-folder row, then one row per
 * package name loaded off the main thread. newInstance puts any existing ShortcutData into the
 * arguments as JSON. onViewCreated loads the package list, and init prepends the two fixed rows,
 * works out the preselected row and builds RecyclerAdapter. Row taps go through Holder.onClick to
 * setSelected or onActionClicked, which report changes to the host's listener.
 * createShortcutSimpleData later reads the adapter's selection back, so positions 0 and 1 must
 * stay the drawer and folder rows.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._apps

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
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
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer.AppsDrawerDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.ShortcutListener
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments.BaseShortcutFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BaseDividerItemDecoration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class ShortcutAppsFragment
    : BaseShortcutFragment()
    , AppsSelectorDialog.OnAppsSelectedListener {
    // ################################
    // Companion
    // ################################
    companion object {
        // Log
        val TAG: String = ShortcutAppsFragment::class.java.simpleName

        /**
         * Create Fragment instance
         */
        fun newInstance(data: ShortcutData?): ShortcutAppsFragment {
            // The fragment's own gson serializes the data before the arguments are attached, and a
            // null data leaves the bundle empty.
            val fragment = ShortcutAppsFragment()
            val bundle = Bundle()
            data?.let {
                bundle.putString(Constants.Extras.TileExtras.EXTRA_STRING_SHORTCUT_DATA, fragment.gson.toJson(it))
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    // ################################
    // Variables
    // ################################
    private var adapter: RecyclerAdapter? = null
    private var listener: ShortcutListener.OnShortcutChangedListener? = null


    // ################################
    // Override
    // ################################
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnShortcutChangedListener to get callbacks; if the cast fails,
        // listener stays null and every later ?. call on it does nothing.
        listener = try {
            context as ShortcutListener.OnShortcutChangedListener
        } catch (e: Exception) {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shortcut_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<RecyclerView>(R.id.recycler)
            ?.apply {
                // With no item animator, the notifyItemChanged calls made on selection rebind rows
                // without change animations; native over-scroll is off so that the library's
                // vertical bounce effect replaces it.
                this.itemAnimator = null
                this.addItemDecoration(BaseDividerItemDecoration(requireContext()))
                this.overScrollMode = View.OVER_SCROLL_NEVER
                OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
            }

        // The saved data is read here, before the async load, so the onSuccess lambda captures it.
        val data: ShortcutData? = shortcutDataExtra

        requireView()
            .findViewById<ContentLoadingProgressBar>(R.id.progress)
            ?.show()

        // The package list is built on the io scheduler, and the result is handled on the main
        // thread because init touches views. On error, init gets an empty list and no data, so the
        // selection falls back to the drawer row.
        Single
            .fromCallable {
                return@fromCallable AppsUtil.loadPackageNameList(context)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    init(ArrayList())
                },

                onSuccess = {
                    init(it, data)
                }
            )
            .addTo(ds)
    }

    // ################################
    // View Methods
    // ################################
    private fun init(list: MutableList<String>, data: ShortcutData? = null) {
        // The list is changed in place, so package names start at index 2, and the names at 0 and
        // 1 are what onActionClicked and createShortcutSimpleData compare against.
        list.add(0, ShortcutType.APPS_DRAWER.name)
        list.add(1, ShortcutType.APPS_FOLDER.name)
        // For example, type APPS with data naming a package at list index 5 gives 5; a package
        // missing from the loaded list gives -1, as does a null data or type.
        val index: Int = when (data?.type) {
            ShortcutType.APPS_DRAWER -> 0

            ShortcutType.APPS_FOLDER -> 1

            ShortcutType.APPS -> {
                data?.data?.let {
                    return@let list.indexOf(it)
                } ?: let {
                    return@let -1
                }
            }

            else -> -1
        }

        when {
            // A negative index falls back to row 0 and reports the drawer to the listener, so the
            // host gets a selection even when the saved one cannot be found.
            index >= 0 -> index
            else -> {
                listener?.onShortcutChanged(
                    ShortcutType.APPS_DRAWER,
                    getString(ShortcutType.APPS_DRAWER.defaultLabelRes)
                )
                0
            }
        }.also {
            // The saved folder entries are copied into a mutable list; null becomes an empty list
            // inside the adapter.
            this.adapter = RecyclerAdapter(list, it, data?.datas?.toMutableList())
            requireView()
                .findViewById<RecyclerView>(R.id.recycler)
                ?.adapter = this.adapter
            requireView()
                .findViewById<ContentLoadingProgressBar>(R.id.progress)
                ?.hide()

            // onLoadFinished fires only after the adapter is attached and the progress bar hidden.
            listener?.onLoadFinished()
        }
    }

    // ################################
    // Override - BaseShortcutFragment
    // ################################
    override fun createShortcutSimpleData(): ShortcutSimpleData {
        // Before the load finishes, adapter is null, so the result defaults to the drawer type.
        val selectedData: String? = adapter?.selectedData
        val data: String = if (selectedData.isNullOrBlank())
            ShortcutType.APPS_DRAWER.name
        else
            selectedData

        // Only the two fixed row names are matched; any other string is taken as a package name of
        // type APPS.
        return when {
            data == ShortcutType.APPS_DRAWER.name -> {
                ShortcutSimpleData(
                    type = ShortcutType.APPS_DRAWER,
                    data = null
                )
            }

            // Only the folder type carries the adapter's folder package list in datas.
            data == ShortcutType.APPS_FOLDER.name -> {
                ShortcutSimpleData(
                    type = ShortcutType.APPS_FOLDER,
                    data = null,
                    datas = adapter?.listFolder
                )
            }

            else -> {
                ShortcutSimpleData(
                    type = ShortcutType.APPS,
                    data = data
                )
            }
        }
    }

    // ################################
    // Override - AppsSelectorDialog.OnAppsSelectedListener
    // ################################
    override fun onAppsSelected(list: ArrayList<String>) {
        // Dialog results replace the folder list; a call made before the adapter exists is
        // dropped.
        this.adapter?.setFolderList(list)
    }


    // ################################
    // Adapter
    // ################################
    inner class RecyclerAdapter(
        list: MutableList<String>?
      , private var selectedPosition: Int
      , listFolder: MutableList<String>?
    ) : RecyclerView.Adapter<RecyclerAdapter.Holder>() {
        // ################################
        // Inner Class
        // ################################
        inner class Holder(
            itemView: View
          , isTint: Boolean
        ) : RecyclerView.ViewHolder(itemView)
          , View.OnClickListener {
            // ################################
            // Variables
            // ################################
            val icon: AppCompatImageView? = itemView.findViewById(android.R.id.icon)
            /**
             * These views use platform ids, so the row layout must declare android.R.id.icon,
             * icon1, text1 and text2 for them to be found.
             */
            val action: AppCompatImageView? = itemView.findViewById(android.R.id.icon1)
            val title: AppCompatTextView? = itemView.findViewById(android.R.id.text1)
            val sub: AppCompatTextView? = itemView.findViewById(android.R.id.text2)

            // ################################
            // Constructor
            // ################################
            init {
                // A tap on the row selects it, while a tap on the action icon runs that row's
                // action instead.
                itemView.setOnClickListener(this)
                action?.setOnClickListener(this)
                // Only view type 1 (positions 0 and 1) tints its icon with the theme's foreground
                // color, so app icons keep their own colors.
                if (isTint) {
                    val resolvedColor: Int? = try {
                        val typedValue = TypedValue()
                        val theme = activity?.theme
                        theme?.resolveAttribute(android.R.attr.colorForeground, typedValue, true)

                        typedValue.data
                    } catch (e: Exception) {
                        null
                    }
                    resolvedColor?.let {
                        // A resolved value of 0 is treated as no color, and the icon is left
                        // untinted.
                        if (it != 0) {
                            icon?.setColorFilter(
                              it
                            , PorterDuff.Mode.SRC_IN
                            )
                        }
                    }
                }
            }

            // ################################
            // Override
            // ################################
            override fun onClick(v: View?) {
                when (v?.id) {
                    android.R.id.icon1 -> {
                        Func.tr {
                            // list[adapterPosition] gives the APPS_DRAWER or APPS_FOLDER name for
                            // rows 0 and 1, and a package name for the rest.
                            onActionClicked(list[adapterPosition])
                        }
                    }

                    else -> {
                        Func.tr {
                            setSelected(adapterPosition)
                        }
                    }
                }
            }
        }

        // ################################
        // Variables
        // ################################
        val list = list ?: ArrayList()
        /**
         * A null list passed to the constructor becomes an empty list, so the adapter never holds
         * nulls.
         */
        val listFolder = listFolder ?: ArrayList()

        /**
         * The package manager is read once, when the adapter is built; it is null if the fragment
         * has no context then.
         */
        private val pm = this@ShortcutAppsFragment.context?.packageManager

        // ################################
        // Variables Methods
        // ################################
        val selectedData: String
            get() {
                // This relies on selectedPosition being a valid index; init passes either 0 or an
                // index found in the list.
                return list[selectedPosition]
            }


        @Synchronized
        fun setFolderList(listFolder: ArrayList<String>?) {
            // The existing list is cleared first, so a null or empty input leaves the folder
            // empty. Only row 1 is rebound, since its subtitle shows the count.
            this.listFolder.clear()
            listFolder?.let {
                if (it.isNotEmpty()) {
                    this.listFolder.addAll(it)
                }
            }
            notifyItemChanged(1)
        }


        // ################################
        // Override
        // ################################
        override fun getItemCount(): Int {
            return list.count()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                itemView = LayoutInflater
                    .from(this@ShortcutAppsFragment.context)
                    .inflate(R.layout.item_shortcut_apps, parent, false)
              , isTint = (viewType == 1)
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The highlight comes from the view's selected state, so both the old and new rows
            // must be rebound when the selection moves.
            holder.itemView.isSelected = (position == selectedPosition)
            when (position) {
                0 -> {
                    // Apps Drawer
                    holder.title?.setText(ShortcutType.APPS_DRAWER.defaultLabelRes)
                    holder.icon?.setImageResource(ShortcutType.APPS_DRAWER.defaultIconRes)
                    holder.action?.setImageResource(R.drawable.ic_chevron_right_black_24dp)
                    holder.sub?.visibility = View.GONE
                }

                1 -> {
                    // Apps Folder
                    holder.title?.setText(ShortcutType.APPS_FOLDER.defaultLabelRes)
                    holder.icon?.setImageResource(ShortcutType.APPS_FOLDER.defaultIconRes)
                    holder.action?.setImageResource(R.drawable.ic_settings_black_24dp)
                    holder.sub?.apply {
                        visibility = View.VISIBLE
                        // The subtitle reflects the current size of listFolder, which is why
                        // setFolderList rebinds this row.
                        text = getString(R.string.selected_item, listFolder.size.toString())
                    }
                }

                else -> {
                    val target = list[position]
                    // For an app row, the label comes from its ApplicationInfo. The icon URI from
                    // AppsUtil is loaded by Glide without disk caching and sized to 50 by 50
                    // pixels.
                    pm?.getApplicationInfo(target, 0)?.also { info ->
                        holder.title?.text = info.loadLabel(pm)
                        holder.action?.setImageResource(R.drawable.ic_chevron_right_black_24dp)
                        holder.sub?.visibility = View.GONE
                        holder.icon?.apply {
                            AppsUtil
                                .getIconUri(info)
                                ?.also { uri ->
                                    this@ShortcutAppsFragment.context?.let {
                                        Glide
                                            .with(it)
                                            .load(uri)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .override(50)
                                            .fitCenter()
                                            .into(this)
                                    }
                                }
                        }
                    }
                }
            }
        }


        // ################################
        // Methods
        // ################################
        @Synchronized
        fun setSelected(position: Int) {
            // Tapping the selected row again returns early, so the listener is not called twice
            // for the same choice.
            if (this.selectedPosition == position) return
            val prevPosition = this.selectedPosition
            this.selectedPosition = position
            notifyItemChanged(position)
            notifyItemChanged(prevPosition)

            val target = list[position]
            // callback
            val type: ShortcutType = when(position) {
                0 -> ShortcutType.APPS_DRAWER
                1 -> ShortcutType.APPS_FOLDER
                else -> ShortcutType.APPS
            }
            // The label for an app row is the package's application label, or null when the
            // package manager is unavailable.
            val label: String? = when(position) {
                0 -> getString(ShortcutType.APPS_DRAWER.defaultLabelRes)

                1 -> getString(ShortcutType.APPS_FOLDER.defaultLabelRes)

                else -> {
                    pm
                        ?.getApplicationInfo(target, 0)
                        ?.let {
                            return@let it.loadLabel(pm).toString()
                        } ?: let {
                            return@let null
                        }
                }
            }

            listener?.onShortcutChanged(type, label)

            // After the listener is told, the list scrolls so the new selection is in view.
            scrollToPosition(position)
        }

        @Synchronized
        fun onActionClicked(data: String?) {
            // A null or blank value does nothing.
            if (data.isNullOrBlank()) return
            when {
                (data == ShortcutType.APPS_DRAWER.name) -> {
                    showDialog(AppsDrawerDialog(requireContext()))
                }

                (data == ShortcutType.APPS_FOLDER.name) -> {
                    // Opening folder settings first selects row 1, so the listener hears the
                    // folder type before the dialog opens; the dialog gets the current listFolder
                    // and later calls back onAppsSelected.
                    setSelected(position = 1)
                    showDialog(AppsSelectorDialog(
                        context = requireContext()
                      , listFolder
                      , this@ShortcutAppsFragment
                    ))
                }

                else -> {
                    // For a package row, its launch intent is started with the
                    // exclude-from-recents flag; if no intent comes back, nothing happens.
                    IntentUtil
                        .Apps
                        .getLaunchIntent(context, data)
                        ?.also {
                            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivityForResult(it, 9300)
                        }
                }
            }
        }


        // ################################
        // Override
        // ################################
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            // When the adapter is attached, the list scrolls to the preselected row, so a saved
            // choice deep in the list is visible.
            scrollToPosition(selectedPosition)
        }

        override fun getItemViewType(position: Int): Int {
            // Positions 0 and 1 report view type 1, which onCreateViewHolder turns into tinted
            // icons; every app row reports 0.
            return if (position > 1) 0 else 1
        }
    }
}

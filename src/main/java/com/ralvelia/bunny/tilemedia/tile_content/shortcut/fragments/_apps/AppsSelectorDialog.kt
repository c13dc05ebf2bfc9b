/*
 * Shows launchable apps in a list where each row toggles selection. On show, the OK action is
 * disabled and progress shown while package names load on an io thread. Back on the main thread,
 * the names and the preselected names still present among them go into the adapter. An empty
 * result or an error cancels the dialog instead. Tapping a row updates the adapter's selection and
 * the toolbar title count, OK hands that selection to the listener and cancels, and the navigation
 * icon just cancels. Dismissal clears any load still pending.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._apps

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AppsSelectorDialog(context: Context, private val selected: List<String>? = null, private val listener: OnAppsSelectedListener? = null): BaseDialog(context, ThemeUtil.getDialogSecondaryTheme(context)), DialogInterface.OnShowListener, DialogInterface.OnDismissListener, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Inflated and passed to setView while the properties are initialized, before the init block
     * reads views from v.
     */
    private val v = View.inflate(context, R.layout.activity_apps_selector, null)
        .apply(::setView)
    /**
     * Assigned in init, between wiring the toolbar and attaching it to the recycler.
     */
    private val adapter: Adapter
    private val ds = CompositeDisposable()

    interface OnAppsSelectedListener {
        fun onAppsSelected(list: ArrayList<String>)
    }

    init {
        v.findViewById<BaseToolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.setNavigationOnClickListener(this)
            toolbar.setOnMenuItemClickListener(this)
        }
        adapter = Adapter()
        v.findViewById<RecyclerView>(R.id.recycler)?.let { recyclerView ->
            recyclerView.itemAnimator = null
            recyclerView.adapter = adapter
        }

        // The dialog listens to itself, so the app list is reloaded each time it is shown.
        setOnShowListener(this)
        setOnDismissListener(this)
    }

    override fun onShow(dialog: DialogInterface) {
        findViewById<ContentLoadingProgressBar>(R.id.progress)?.show()
        findViewById<BaseToolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_ok)?.isEnabled = false

        Single.fromCallable { AppsUtil.loadPackageNameList(context) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    init(null)
                },
                onSuccess = {
                    init(list = it)
                }
            )
            .addTo(ds)
    }

    /**
     * Clearing disposes an unfinished load, so init is not called after the dialog closes.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        ds.clear()
    }

    private fun init(list: MutableList<String>?) {
        // An error arrives here as null; like an empty list it cancels the dialog.
        if (list.isNullOrEmpty()) {
            cancel()
        } else {
            // Only preselected names found in the loaded list are kept; e.g. selected [a, x] with
            // list [a, b] gives [a].
            adapter.initList(
                list = list,
                listSelected = arrayListOf<String>().apply {
                    selected?.forEach { packageName ->
                        if (list.contains(packageName)) {
                            add(packageName)
                        }
                    }
                }
            )

            findViewById<BaseToolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_ok)?.isEnabled = true
            findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
        }
    }

    override fun onClick(v: View?) {
        cancel()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        item?.let {
            when(it.itemId) {
                R.id.action_ok -> {
                    // The listener receives the adapter's own listSelected instance, not a copy,
                    // and cancel then dismisses the dialog.
                    listener?.onAppsSelected(adapter.listSelected)
                    cancel()
                }
            }
        }

        // Returns true for every item, so each click is treated as handled.
        return true
    }

    /**
     * Inner class, so it uses the dialog's context and toolbar.
     */
    inner class Adapter: RecyclerView.Adapter<Adapter.Holder>() {
        private val pm: PackageManager = context.packageManager
        private val list = mutableListOf<String>()
        val listSelected = arrayListOf<String>()

        @Synchronized
        fun initList(list: MutableList<String>?, listSelected: ArrayList<String>? = null) {
            this.listSelected.clear()
            listSelected?.let {
                if (it.isNotEmpty()) {
                    this.listSelected.addAll(it)
                    it.clear()
                }
            }

            this.list.clear()
            list?.let {
                if (it.isNotEmpty()) {
                    this.list.addAll(it)
                    it.clear()
                }
            }

            // The toolbar title shows the selection count, passed to the string resource as text.
            findViewById<BaseToolbar>(R.id.toolbar)?.title = context.getString(R.string.selected_item, this.listSelected.size.toString())
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_apps_selector, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val packageName = list[position]
            val selected = listSelected.contains(packageName)

            // The selected flag sets the row's selected view state, which its drawables can
            // reflect.
            holder.itemView.isSelected = selected

            // getApplicationInfo throws PackageManager.NameNotFoundException for a package no
            // longer installed.
            val info = pm.getApplicationInfo(packageName, 0)
            holder.label?.text = info.loadLabel(pm)

            holder.icon?.let { icon ->
                AppsUtil.getIconUri(info)?.let { iconUri ->
                    Glide.with(context)
                        .load(iconUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(100)
                        .fitCenter()
                        .into(icon)
                }
            }
        }

        @Synchronized
        fun setSelected(position: Int) {
            val packageName = list[position]

            if (listSelected.contains(packageName)) {
                listSelected.remove(packageName)
            } else {
                listSelected.add(packageName)
            }

            findViewById<BaseToolbar>(R.id.toolbar)?.title = context.getString(R.string.selected_item, listSelected.size.toString())
            notifyItemChanged(position)
        }

        inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val icon: AppCompatImageView? = itemView.findViewById(android.R.id.icon)
            val label: AppCompatTextView? = itemView.findViewById(android.R.id.text1)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                Func.tr {
                    // adapterPosition is read at tap time, so the current row is used after list
                    // changes.
                    setSelected(adapterPosition)
                }
            }
        }
    }
}

/*
 * Shows a dialog listing the app shortcuts stored for one tile, lets the user launch, reorder or
 * remove them, and writes each change back to Room. When shown, it reads the tile's ShortcutData
 * on the io scheduler, drops packages that no longer resolve, saves the pruned list, and hands the
 * result to the adapter on the main thread. Reordering comes from ItemTouchHelper drags, and the
 * start of a drag also opens an AppsPopupWindow whose store, info and delete actions route back
 * through onPopupApplicationClick. Both delete and drag end call updateData, which copies the
 * adapter's list into the loaded ShortcutData. Banner ads appear only for non-pro users, and
 * pending Rx work is cleared on dismiss.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ViewFlipper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutDao
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view.AppsPopupWindow
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view.AutoFitLayoutManager
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.custom.NoItemView
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * Acts as its own show, dismiss, overflow-menu and popup listener, so every callback lands in the
 * methods below.
 */
class AppsFolderDialog constructor(context: Context, private val tile: Tiles) :
    BaseDialog(context), DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
    PopupMenu.OnMenuItemClickListener, AppsPopupWindow.OnPopupApplicationClickListener {

    /**
     * Inflated with no parent and attached by setView; the init block finds views through it,
     * later code through the dialog's findViewById.
     */
    private val v = View.inflate(context, R.layout.dialog_apps_folder, null)

    /**
     * Used by the adapter to turn stored package names into labels and icons.
     */
    private val pm = context.packageManager
    /**
     * Holds the load and update subscriptions; clear() in onDismiss disposes them but leaves the
     * container usable if the dialog is shown again.
     */
    private val ds = CompositeDisposable()

    /**
     * True only while the ad view is visible; it controls the remove-ads menu item and the bottom
     * padding of the list and empty view.
     */
    private var isAds = false

    private val adapter = Adapter()

    init {
        // A transparent window lets only the layout's own background show.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setBackgroundColor(Color.TRANSPARENT)
        }

        setView(v)

        v.findViewById<BaseToolbar>(R.id.toolbar)?.apply {
            setNavigationOnClickListener {
                cancel()
            }
            setOnMenuItemClickListener {
                when (it?.itemId) {
                    R.id.action_more -> {
                        // The popup is anchored to the toolbar's action_more view; if that view is
                        // not found, nothing opens.
                        v.findViewById<View>(R.id.action_more)?.also { more ->
                            try {
                                PopupMenu(
                                    more.context, more,
                                    Gravity.END, R.attr.actionOverflowMenuStyle, 0
                                ).apply {
                                    inflate(R.menu.menu_dialog_folder)

                                    menu.findItem(R.id.action_pro)?.apply {
                                        isVisible = isAds
                                    }

                                    setOnMenuItemClickListener(this@AppsFolderDialog)
                                    (menu as MenuBuilder).apply {
                                        MenuPopupHelper(
                                            context, this, more, true,
                                            R.attr.actionOverflowMenuStyle, 0
                                        ).apply {
                                            gravity = Gravity.END
                                            setForceShowIcon(true)

                                            show()
                                        }
                                    }
                                }
                            } catch (e: Exception) {

                            }
                        }
                    }
                }

                // Every toolbar menu click is reported as handled, including unknown ids.
                true
            }
        }

        // Stays false if the layout has no adView, so the padding below is then 0.
        isAds = false

        v.findViewById<AdView>(R.id.adView)?.apply {
            // Ads are visible only when the user is not pro.
            visibility = if (PreferenceUtil.isPro(context).not()) View.VISIBLE else View.GONE
            isAds = visibility == View.VISIBLE

            if (isAds) {
                adListener = object : AdListener() {
                    // Leaving the app through the ad also closes the dialog.
                    override fun onAdLeftApplication() {
                        super.onAdLeftApplication()
                        cancel()
                    }
                }

                MobileAds.initialize(context)
                AdRequest.Builder().build().also {
                    loadAd(it)
                }
            }
        }

        v.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            // Swipe directions are 0 in TouchCallback, so the helper only drags.
            ItemTouchHelper(TouchCallback()).attachToRecyclerView(this)

            layoutManager = AutoFitLayoutManager(context)
            adapter = this@AppsFolderDialog.adapter

            // With ads, 50 dp is reserved at the bottom; otherwise the bottom padding is reset to
            // 0.
            setPaddingRelative(
                paddingStart, paddingTop, paddingEnd,
                if (isAds) ViewUtil.dpToPx(context, 50) else 0
            )
        }

        v.findViewById<NoItemView>(R.id.noItem)?.apply {
            setPaddingRelative(
                paddingStart, paddingTop, paddingEnd,
                if (isAds) ViewUtil.dpToPx(context, 50) else 0
            )
        }

        v.findViewById<ViewFlipper>(R.id.flipper)?.apply {
            // Child 0 holds the list and child 1 the empty state; setList and onDelete switch
            // between them.
            displayedChild = 0
        }

        setOnShowListener(this)
        setOnDismissListener(this)
    }

    /**
     * Fetched lazily for updateData; onShow takes its own dao inside the background callable.
     */
    private var dao: ShortcutDao? = null
        get() {
            if (field == null) field = AppDatabase.getInstance(context).shortcutDao
            return field
        }

    override fun onShow(d: DialogInterface?) {
        // The progress bar stays up until setData hides it, which happens on both success and
        // error.
        v.findViewById<ContentLoadingProgressBar>(R.id.progress)?.apply {
            show()
        }

        Single.fromCallable {
            val db = AppDatabase.getInstance(context)
            val dao = db.shortcutDao
            val data = dao.findByTile(tile)
            val installed = mutableListOf<String>()

            // Drop packages that are no longer installed
            data.datas?.also {
                // getApplicationInfo throws for a missing package, and any exception counts as not
                // installed. For example, 5 stored names with 1 uninstalled give 4 installed, the
                // sizes differ, and the shorter list is saved.
                it.forEach { pkg ->
                    val isInstalled = try {
                        context.packageManager.getApplicationInfo(pkg, 0)

                        true
                    } catch (e: Exception) {
                        false
                    }

                    if (isInstalled) installed.add(pkg)
                }

                if (it.size != installed.size) {
                    data.datas = installed
                    // No scheduler is given, so the update subscribes on the current io thread;
                    // its result and errors are ignored.
                    dao.update(data).subscribe()
                }
            }

            data
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { data -> setData(data) },
            {
                // On error, setData(null) clears the title, empties the list and flips to the
                // empty view.
                setData(null)
            }
        ).addTo(ds)
    }

    override fun onDismiss(d: DialogInterface?) {
        ds.clear()

        // Destroying the AdView releases it once the dialog is gone.
        findViewById<AdView>(R.id.adView)?.destroy()
    }

    /**
     * The last loaded row; updateData mutates and saves this same object.
     */
    private var data: ShortcutData? = null

    private fun setData(data: ShortcutData?) {
        this.data = data

        findViewById<BaseToolbar>(R.id.toolbar)?.apply {
            title = data?.name
        }

        // A copy is passed because setList empties the list it receives.
        adapter.setList(data?.datas?.toMutableList())

        findViewById<ContentLoadingProgressBar>(R.id.progress)?.apply {
            hide()
        }
    }

    /**
     * Each known item opens a screen in a new task and then cancels the dialog.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_pro -> {
                startNewActivity(IntentUtil.getMainIntent(context, context.getString(R.string.p_remove_ads)))
                cancel()
            }
            R.id.action_main -> {
                startNewActivity(IntentUtil.getMainIntent(context))
                cancel()
            }
            R.id.action_edit -> {
                startNewActivity(AppsSelectorActivity.newIntent(context, tile))
                cancel()
            }
        }

        return true
    }

    /**
     * position is the adapter index at the moment the popup opened.
     */
    override fun onPopupApplicationClick(info: ApplicationInfo?, position: Int, itemId: Int?) {
        when (itemId) {
            R.id.action_store -> launchStore(info)
            R.id.action_info -> launchInfo(info)
            R.id.action_delete -> delete(position)
        }
    }

    @Synchronized private fun launchApp(packageName: String) {
        Func.tr {
            // Blank names start nothing; either way the dialog is cancelled next.
            if (packageName.isNotBlank()) startNewActivity(IntentUtil.Apps.getLaunchIntent(context, packageName))
        }

        cancel()
    }

    @Synchronized private fun launchInfo(info: ApplicationInfo?) {
        Func.tr {
            info?.packageName?.also {
                startNewActivity(IntentUtil.Apps.getDetailsIntent(it))
            }
        }

        cancel()
    }

    @Synchronized private fun launchStore(info: ApplicationInfo?) {
        Func.tr {
            info?.packageName?.also {
                try {
                    // If starting the store intent throws, for example when no store app handles
                    // it, the web store intent is tried instead.
                    startNewActivity(IntentUtil.Apps.getStoreIntent(it))
                } catch (e: Exception) {
                    startNewActivity(IntentUtil.Apps.getStoreWebIntent(it))
                }
            }
        }

        cancel()
    }

    @Synchronized private fun delete(index: Int) {
        // Removes the row first, then persists the shortened list.
        adapter.onDelete(index)

        updateData()
    }

    /**
     * Tracks the open popup so it can be dismissed before another opens or once a drag moves.
     */
    private var popup: AppsPopupWindow? = null

    private fun startNewActivity(intent: Intent?) {
        intent?.apply {
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // activity; a null intent does nothing.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(this)
        }
    }

    private fun updateData() {
        // Does nothing until data has loaded. datas is set to the adapter's live list before the
        // update runs on io, and errors are ignored.
        data?.also {
            dao!!.update(it.apply { datas = adapter.list }).subscribeOn(Schedulers.io())
                .subscribe({
                }, {

                }).addTo(ds)
        }
    }

    /**
     * Dragging is allowed in all four directions because the grid is laid out by
     * AutoFitLayoutManager.
     */
    private inner class TouchCallback : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.DOWN or ItemTouchHelper.UP or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
    ) {

        /**
         * Called once per step, so dragging from 0 to 2 gives onMove(0,1) and then onMove(1,2).
         * Any movement dismisses the popup that opened when the drag started.
         */
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            popup?.dismiss()

            adapter.onMove(vh.adapterPosition, target.adapterPosition)

            return true
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(vh, actionState)

            // A drag starts on long press, so this hides the label, enlarges the tile and opens
            // the popup for that row.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                if (vh != null) {
                    vh.itemView?.also {
                        it.findViewById<View>(android.R.id.text1)?.apply {
                            visibility = View.INVISIBLE
                        }

                        it.scaleX = 1.1f
                        it.scaleY = 1.1f

                        adapter.onLongClick(vh.adapterPosition, it.findViewById(android.R.id.icon))
                    }
                }
            }
        }

        /**
         * Runs when every drag ends, even with no move, so the order is saved each time and the
         * label and scale are restored.
         */
        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)

            vh.itemView?.also {
                it.findViewById<View>(android.R.id.text1)?.apply {
                    visibility = View.VISIBLE
                }

                ScaleAnim(it, 1.1f, 1f).apply {
                    duration = 200
                    it.startAnimation(this)
                }

                updateData()
            }
        }

        /**
         * Writes the scale straight to the view instead of using the Transformation. From 1.1 to
         * 1.0 at interpolatedTime 0.5, f = 1.1 + (1.0 - 1.1) * 0.5 = 1.05.
         */
        private inner class ScaleAnim(private val v: View, val from: Float, val to: Float) : Animation() {

            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                super.applyTransformation(interpolatedTime, t)

                val f = from + (to - from) * interpolatedTime
                v.apply {
                    scaleX = f
                    scaleY = f
                }
            }
        }
    }

    /**
     * Rows are package names in saved order; this list is what updateData persists.
     */
    internal inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {

        val list = mutableListOf<String>()

        /**
         * Copies the argument's items and then clears the argument, so the caller's list ends up
         * empty.
         */
        @Synchronized fun setList(list: MutableList<String>?) {
            this.list.clear()

            if (list.isNullOrEmpty().not()) {
                this.list.addAll(list!!)

                list.clear()
            }

            notifyDataSetChanged()

            // With no items, the flipper shows child 1 (empty state); with items, child 0. It is
            // only switched when it differs.
            if (this.list.size <= 0 && findViewById<ViewFlipper>(R.id.flipper)?.displayedChild != 1) {
                findViewById<ViewFlipper>(R.id.flipper)?.displayedChild = 1
            }

            if (this.list.size > 0 && findViewById<ViewFlipper>(R.id.flipper)?.displayedChild != 0) {
                findViewById<ViewFlipper>(R.id.flipper)?.displayedChild = 0
            }
        }

        /**
         * When the last item is removed, the flipper switches to the empty state.
         */
        @Synchronized fun onDelete(index: Int) {
            Func.tr {
                list.removeAt(index)

                notifyItemRemoved(index)

                if (list.size <= 0) {
                    findViewById<ViewFlipper>(R.id.flipper)?.displayedChild = 1
                }
            }
        }

        @Synchronized fun onMove(from: Int, to: Int) {
            // Removes the item and reinserts it at the target index: [a,b,c] with onMove(0,2)
            // becomes [b,c] and then [b,c,a].
            this.list.add(to, this.list.removeAt(from))

            notifyItemMoved(from, to)
        }

        @Synchronized fun onLongClick(index: Int, v: View?) {
            // The popup opens only if the package still resolves and an icon view was found; any
            // open popup is dismissed first.
            val info = try {
                pm?.getApplicationInfo(list[index], 0)
            } catch (e: Exception) {
                null
            }

            if (info != null && v != null) {
                popup?.dismiss()

                try {
                    AppsPopupWindow(v.context, v, index, info, this@AppsFolderDialog).apply {
                        popup = this

                        show()
                    }
                } catch (e: Exception) {}
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_apps, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A package that no longer resolves gives null info, so the label is set to null.
            val info = try {
                pm?.getApplicationInfo(list[position], 0)
            } catch (e: Exception) {
                null
            }

            pm?.run {
                holder.run {
                    label?.text = info?.loadLabel(pm)
                    icon?.apply {
                        AppsUtil.getIconUri(info)?.also {
                            // Loads at 100 px with no disk cache; a null URI clears the image view
                            // instead, so a recycled holder never shows the previous icon.
                            Glide.with(this@AppsFolderDialog.context).load(it).diskCacheStrategy(DiskCacheStrategy.NONE).override(100).fitCenter().into(this)
                        } ?: Glide.with(this@AppsFolderDialog.context).clear(this)
                    }
                }
            }
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            val icon = itemView.findViewById<AppCompatImageView>(android.R.id.icon)
            val label = itemView.findViewById<AppCompatTextView>(android.R.id.text1)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * The package is read at click time through adapterPosition, so the tap follows any
             * reordering.
             */
            override fun onClick(v: View) {
                Func.tr {
                    launchApp(list[adapterPosition])
                }
            }
        }
    }
}

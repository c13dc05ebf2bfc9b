/*
 * Lets the user choose installed apps for one tile's shortcut, saves the choice to that tile's
 * database row and returns it as the activity result. newIntent stores the tile's enum name, and
 * onCreate passes the launch intent to onNewIntent, which resolves the tile and reads its
 * ShortcutData on the io scheduler. loadApps then lists installed packages, keeps the stored ones
 * that are still installed, and gives both lists to the Adapter. The Adapter holds the rows and
 * the selected set and updates the toolbar count. The OK item writes the selection back, and every
 * exit goes through finish(Intent?), which chooses the result code.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AppsSelectorActivity : BaseActivity(),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Carries the Tiles enum name, which onNewIntent parses back with Tiles.valueOf.
         */
        private const val EXTRA_STRING_TILE = "EXTRA_STRING_TILE"
        /**
         * On RESULT_OK the data intent holds an ArrayList<String> of selected package names under
         * this key.
         */
        const val EXTRA_LIST_SELECTED = "EXTRA_LIST_SELECTED"

        /**
         * With no tile, the intent has no extra, and onNewIntent then finishes the screen at once
         * with RESULT_CANCELED.
         */
        fun newIntent(context: Context, tile: Tiles? = null): Intent {
            return Intent(context, AppsSelectorActivity::class.java).also {
                if (tile != null) {
                    it.putExtra(EXTRA_STRING_TILE, tile.name)
                }
            }
        }
    }

    /**
     * Holds the database, package-loading and save subscriptions so that onDestroy can dispose of
     * any still running.
     */
    private val ds = CompositeDisposable()

    private var adapter: Adapter? = null
    /**
     * Null when the intent had no usable tile name.
     */
    private var tile: Tiles? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate but before setContentView, so the inflated layout uses the
        // dialog theme.
        setTheme(ThemeUtil.getDialogActivityTheme(applicationContext))
        setContentView(R.layout.activity_apps_selector)
        findViewById<BaseToolbar?>(R.id.toolbar)?.also { toolbar ->
            toolbar.setNavigationOnClickListener(this)
            toolbar.setOnMenuItemClickListener(this)
        }
        // First launch reuses the onNewIntent setup, so both paths resolve the tile and load data
        // the same way.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new adapter each time drops the rows and selection from any earlier intent.
        adapter = Adapter()
        findViewById<RecyclerView?>(R.id.recycler)?.also { v ->
            v.itemAnimator = null
            v.adapter = adapter
        }
        // A blank name or one not in the enum gives null, because valueOf throws for unknown
        // names.
        tile = intent?.extras?.getString(EXTRA_STRING_TILE, null)?.let { name ->
            if (name.isNullOrBlank()) {
                null
            } else {
                try {
                    Tiles.valueOf(name)
                } catch (e: Exception) {
                    null
                }
            }
        }
        if (tile == null) {
            finish()
        } else {
            findViewById<ContentLoadingProgressBar?>(R.id.progress)?.show()
            // OK stays disabled until setList runs, so nothing can be saved before the stored
            // selection has loaded.
            findViewById<BaseToolbar?>(R.id.toolbar)?.menu?.findItem(R.id.action_ok)?.isEnabled =
                false
            // Any read error closes the screen as cancelled, and a found row goes on to loadApps.
            AppDatabase.getInstance(this)
                .shortcutDao
                .getByTile(tile!!)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        finish()
                    },
                    onSuccess = {
                        loadApps(it)
                    }
                )
                .addTo(ds)
        }
    }

    /**
     * Loads package names off the main thread, then builds the preselection on the main thread,
     * where the adapter and views are touched.
     */
    private fun loadApps(data: ShortcutData) {
        Single.fromCallable {
            AppsUtil.loadPackageNameList(this@AppsSelectorActivity)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    setList(null)
                },
                onSuccess = { list ->
                    // keep only the stored packages that are still installed
                    val selected = arrayListOf<String>().also { s ->
                        data.datas?.also { stored ->
                            stored.forEach { packageName ->
                                if (list.contains(packageName)) {
                                    // Example: stored [a, b, c] and installed [a, c, d] give
                                    // selected [a, c], so b is also left out of the next save.
                                    s.add(packageName)
                                }
                            }
                        }
                    }
                    setList(list, selected)
                }
            ).addTo(ds)
    }

    /**
     * After a load error, list is null, so the screen shows no rows and no selection, yet OK is
     * still enabled.
     */
    private fun setList(list: MutableList<String>?, selected: ArrayList<String>? = null) {
        adapter?.also {
            // The selection is set before the rows, so notifyDataSetChanged in setList binds each
            // row with its correct highlight.
            it.setSelectedList(selected)
            it.setList(list)
        }
        findViewById<ContentLoadingProgressBar?>(R.id.progress)?.hide()
        findViewById<BaseToolbar?>(R.id.toolbar)?.menu?.findItem(R.id.action_ok)?.isEnabled = true
    }

    /**
     * Only the toolbar navigation button uses this listener, and it leaves with RESULT_CANCELED.
     */
    override fun onClick(v: View) {
        finish()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        item?.also {
            if (it.itemId == R.id.action_ok) {
                // Disabled first so that repeated taps can't start a second save.
                it.isEnabled = false
                actionOk()
            }
        }
        return true
    }

    /**
     * Without an adapter there is nothing to return, so the result is cancelled. Otherwise the
     * tile's stored list is replaced on the io thread, a success toast is shown and RESULT_OK is
     * returned with the selection. A database error returns RESULT_CANCELED instead.
     */
    @Synchronized
    private fun actionOk() {
        val selected = adapter?.listSelected
        if (selected == null) {
            finish()
        } else {
            // The local copy of the tile field lets the null check smart-cast it.
            val tile = tile
            val intent = Intent().apply {
                putExtras(Bundle().apply {
                    putStringArrayList(EXTRA_LIST_SELECTED, selected)
                })
            }
            if (tile == null) {
                finish(intent)
            } else {
                val dao = AppDatabase.getInstance(this).shortcutDao
                Single.fromCallable {
                    val shortcutData = dao.findByTile(tile).also {
                        // The stored list is replaced entirely by the current selection, not
                        // merged with it.
                        it.datas = selected
                    }
                    dao.updateData(shortcutData)
                }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        GToast.Builder(this).success(R.string.message_success).shot()
                        finish(intent)
                    }, {
                        finish()
                    }).addTo(ds)
            }
        }
    }

    /**
     * Routes every plain finish() call (navigation, missing tile, errors) to the cancelled result.
     */
    override fun finish() {
        finish(null)
    }

    /**
     * A data intent means success, and null means cancelled.
     */
    private fun finish(intent: Intent?) {
        if (intent == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes of pending subscriptions so their callbacks don't run on a destroyed activity.
        ds.clear()
    }

    /**
     * Shows package names in list order and marks those contained in listSelected.
     */
    inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {

        private val pm = packageManager
        private val list = arrayListOf<String>()

        val listSelected = arrayListOf<String>()

        /**
         * Copies the given selection, then empties the caller's list, and shows the new count in
         * the toolbar title.
         */
        fun setSelectedList(selected: ArrayList<String>?) {
            listSelected.clear()
            if (selected != null && selected.isNotEmpty()) {
                listSelected.addAll(selected)
                selected.clear()
            }
            findViewById<BaseToolbar?>(R.id.toolbar)?.also {
                it.title = getString(R.string.selected_item, listSelected.size.toString())
            }
        }

        /**
         * Replaces all rows, empties the source list and rebinds every row.
         */
        @Synchronized
        fun setList(list: MutableList<String>?) {
            this.list.also {
                it.clear()
                if (list != null && list.isNotEmpty()) {
                    it.addAll(list)
                    list.clear()
                }
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                (LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_apps_selector, parent, false))
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val app = list[position]
            holder.itemView.also {
                // The selected state of the row view drives its highlight.
                it.isSelected = listSelected.contains(app)
            }
            pm?.also { pm ->
                // getApplicationInfo throws if the package was removed after the list was loaded;
                // that row then shows no label or icon.
                (try { pm.getApplicationInfo(app, 0) } catch (e: Exception) { null }).also { info ->
                    holder.label?.also {
                        it.text = info?.loadLabel(this.pm)
                    }
                    holder.icon?.also { icon ->
                        AppsUtil.getIconUri(info)?.also {
                            Glide.with(this@AppsSelectorActivity)
                                .load(it)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .override(100)
                                .fitCenter()
                                .into(icon)
                        } ?: Glide.with(this@AppsSelectorActivity).clear(icon)
                    }
                }
            }
        }

        /**
         * Tapping a row toggles that package by its current adapter position.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            val icon = itemView.findViewById<AppCompatImageView?>(android.R.id.icon)
            val label = itemView.findViewById<AppCompatTextView>(android.R.id.text1)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                Func.tr {
                    setSelected(adapterPosition)
                }
            }
        }

        /**
         * Toggles one package. With selected [a], tapping a gives [] and a title count of 0, then
         * tapping b gives [b]. Only the tapped row is rebound.
         */
        @Synchronized
        fun setSelected(position: Int) {
            val app = list[position]
            if (listSelected.contains(app)) {
                listSelected.remove(app)
            } else {
                listSelected.add(app)
            }
            findViewById<BaseToolbar?>(R.id.toolbar)?.also {
                it.title = getString(R.string.selected_item, listSelected.size.toString())
            }
            notifyItemChanged(position)
        }
    }
}

/*
 * Shows the stored presets in a RecyclerView and lets the user drag them into a new order, add,
 * edit, delete or reset them. onCreate builds one PresetAdapter and shares it with an
 * ItemTouchHelper, and onResume reloads the list from the Room database each time the screen
 * returns. Database work runs on the io scheduler and its results arrive on the main thread. Every
 * subscription is added to ds, which is cleared in onDestroy. Adding and editing both open
 * PresetEditActivity with the preset as JSON and its list position.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.PresetData
import com.ralvelia.bunny.tilemedia.model.room.utils.PresetDataUtil
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.PresetAdapter
import com.ralvelia.bunny.tilemedia.tile_content.preset.control.TouchHelperCallback
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseDividerItemDecoration
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.DeleteDialog
import com.ralvelia.bunny.tilemedia.view.dialog.MaterialDialogBuilder

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PresetActivity : BaseActivity(), PresetAdapter.OnPresetItemListener, PresetAdapter.OnStartDragListener {

	/**
	 * Set in onCreate; onStartDrag forwards drag requests from the adapter to it.
	 */
	private var itemTouchHelper: ItemTouchHelper? = null

	@JvmField
	var adapter: PresetAdapter? = null

	/**
	 * Collects every database subscription so that clearing it in onDestroy stops pending results
	 * from reaching the adapter.
	 */
	val ds = CompositeDisposable()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTheme(ThemeUtil.getActivityTheme(applicationContext))
		setContentView(R.layout.activity_preset)
		setSupportActionBar(findViewById<BaseToolbar>(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		findViewById<FloatingActionButton>(R.id.fab)?.setOnClickListener {
			showDialog(PresetDialog(ContextThemeWrapper(this, ThemeUtil.getDialogTheme(this))))
		}

		PresetAdapter(this, this, this).also {
			adapter = it
			// The callback gets the same adapter the list shows, so drags act on the displayed
			// items.
			itemTouchHelper = ItemTouchHelper(TouchHelperCallback(it))
			findViewById<RecyclerView?>(R.id.recycler)?.apply {
				addItemDecoration(BaseDividerItemDecoration(this@PresetActivity))
				itemTouchHelper?.attachToRecyclerView(this)
				// Inside apply, `adapter` resolves to RecyclerView.adapter, not the activity
				// field, which was set just above.
				adapter = it
			}
		}
	}

	override fun onResume() {
		super.onResume()
		// Reloading in onResume also picks up changes made in PresetEditActivity after it returns.
		// A failed query passes null to setList.
		AppDatabase.getInstance(this).presetDao.findAll().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.subscribeBy(onError = { adapter?.setList(null) }, onSuccess = { adapter?.setList(it) }).addTo(ds)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_preset_activity, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem) =
		when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				true
			}
			R.id.action_add -> {
				// Add preset
				onPresetItemEdit(null, -1)
				true
			}
			R.id.action_reset -> {
				showDialog(MaterialDialogBuilder(this)
					.setTitle(R.string.reset)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok) { _, _ ->
						Single.fromCallable {
							// The reset runs off the main thread, and the list it returns replaces
							// the adapter's contents; an error leaves the shown list as it was.
							PresetDataUtil.resetPresetData(this@PresetActivity, AppDatabase.getInstance(this@PresetActivity))
						}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
							.subscribeBy(onError = {}, onSuccess = { adapter?.setList(it) }).addTo(ds)
					}
					.create())
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}

	override fun onPresetItemEdit(data: PresetData?, position: Int) {
		// Edit preset
		Intent(this, PresetEditActivity::class.java)
			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			.putExtra(PresetEditActivity.EXTRA_PRESET_DATA, Gson().toJson(data))
			.putExtra(PresetEditActivity.EXTRA_PRESET_POSITION, position)
			.let {
				startActivityForResult(it, 9101)
			}
	}

	override fun onPresetItemDelete(data: PresetData, position: Int) {
		showDialog(DeleteDialog(this, data).setOnPositiveClickListener { _, _ ->
			Single.fromCallable {
				// After the delete, the remaining rows are renumbered in the order findAllList
				// returns them, so their indices stay 0..n-1 with no gap. For example, with three
				// presets, deleting the middle one gives the other two indices 0 and 1.
				AppDatabase.getInstance(this).presetDao.run {
					delete(data)
					findAllList().let { list ->
						list.forEachIndexed { i, item -> item.index = i }
						// blockingAwait holds the io thread until the update is saved, so the
						// adapter removes the row only after the new order is stored.
						update(list).blockingAwait()
					}
				}
			}.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeBy(onError = {}, onSuccess = { adapter?.onItemDelete(position) })
				.addTo(ds)
		}.create())
	}

	override fun onStartDrag(holder: RecyclerView.ViewHolder) {
		// Called by the adapter when a drag starts, so the drag is not tied to a long press alone.
		itemTouchHelper?.startDrag(holder)
	}

	override fun onDestroy() {
		super.onDestroy()
		// clear() disposes the subscriptions but leaves ds usable.
		ds.clear()
	}
}

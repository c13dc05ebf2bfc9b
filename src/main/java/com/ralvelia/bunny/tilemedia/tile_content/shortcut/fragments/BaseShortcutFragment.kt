/*
 * Gives shortcut fragments shared plumbing: a Gson instance that decodes the ShortcutData passed
 * as a JSON string in the fragment arguments, and a CompositeDisposable that is emptied when the
 * view is destroyed. It also adds a fade transition after starting an activity for result, and a
 * delayed scroll of the layout's recycler. Subclasses may override createShortcutSimpleData, which
 * returns null by default.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.ShortcutSimpleData
import com.ralvelia.bunny.tilemedia.view.base.BaseFragment

import io.reactivex.disposables.CompositeDisposable

abstract class BaseShortcutFragment : BaseFragment() {
    protected val gson = Gson()
    protected val ds = CompositeDisposable()

    /**
     * Parsed again on every access; a missing or blank argument yields null.
     */
    val shortcutDataExtra: ShortcutData?
        get() {
            return (arguments?.getString(
                Constants.Extras.TileExtras.EXTRA_STRING_SHORTCUT_DATA,
                null
            ))
                ?.takeIf { it.isNotBlank() }
                ?.let { stringShortcutData ->
                    gson.fromJson(stringShortcutData, ShortcutData::class.java)
                }
        }

    override fun onDestroyView() {
        super.onDestroyView()

        // clear disposes current subscriptions but leaves the container usable, so subscriptions
        // added after the view is recreated still work.
        ds.clear()
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        // Replaces the default animation with fade_in for the entering screen and R.anim.none for
        // the exit.
        activity?.overridePendingTransition(android.R.anim.fade_in, R.anim.none)
    }

    @Synchronized
    protected fun scrollToPosition(position: Int) {
        // Does nothing if the view is gone or the layout has no view with id recycler; otherwise
        // the scroll runs 100 ms later, posted on the recycler.
        view?.findViewById<RecyclerView>(R.id.recycler)?.let { recyclerView ->
            recyclerView.postDelayed({
                Func.tr {
                    recyclerView.scrollToPosition(position)
                }
            }, 100)
        }
    }

    open fun createShortcutSimpleData(): ShortcutSimpleData? = null
}

/*
 * Base for quick settings tiles that keep at most one of their dialogs showing. Subclasses name
 * their tile and supply run(), which a StartRunnable receives together with a shared Handler.
 */
package com.ralvelia.bunny.tilemedia.tile

import android.app.Dialog
import android.os.Handler
import android.service.quicksettings.TileService
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.tile.control.StartRunnable

abstract class BaseTileService: TileService(), Runnable {

    private var dialog: Dialog? = null

    private val handler = Handler()
    protected val startRunnable = StartRunnable(handler, this)

    fun showDialogIfNotShowing(dialog: Dialog) {
        try {
            // If the stored dialog is still showing, the new dialog is not shown and the collapse
            // broadcast is sent instead; the field changes only when a dialog is actually shown.
            if (this.dialog?.isShowing == true) {
                IntentUtil.sendCollapseBroadcast(dialog.context)
            }
            else {
                this.dialog = dialog
                showDialog(dialog)
            }
        }
        catch(e : Exception) {
            // errors while showing the dialog are ignored
        }
    }

    abstract fun getTile(): Tiles

    abstract override fun run()

    companion object {
        const val TAG = "BaseTileService"
    }
}

/*
 * Wraps a runnable so that running it drops everything pending on the handler and posts the
 * runnable after Constants.DELAY_START milliseconds; a null handler does nothing.
 */
package com.ralvelia.bunny.tilemedia.tile.control

import android.os.Handler

import com.ralvelia.bunny.tilemedia.model.Constants

class StartRunnable(
    private val handler: Handler?,
    private val runnable: Runnable
) : Runnable {
    override fun run() {
        try {
            handler?.apply {
                removeCallbacksAndMessages(null)
                postDelayed(runnable, Constants.DELAY_START.toLong())
            }
        } catch (ignored: Exception) {
        }
    }
}

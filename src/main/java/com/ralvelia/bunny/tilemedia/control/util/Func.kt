package com.ralvelia.bunny.tilemedia.control.util

import java.util.concurrent.Executors

object Func {
    /**
     * One thread, created once and not shut down here, so blocks queue up and run in the order
     * they are submitted.
     */
    private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

    /**
     * Runs the block and swallows any exception it throws.
     */
    fun tr(block: () -> Unit) {
        try {
            // Only Exception is caught; an Error still propagates.
            block()
        } catch (e: Exception) {
        }
    }

    /**
     * Runs the block on a single background thread, one block after another.
     */
    fun ioThread(block: () -> Unit) {
        IO_EXECUTOR.execute(block)
    }
}

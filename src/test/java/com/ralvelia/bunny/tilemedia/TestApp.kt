package com.ralvelia.bunny.tilemedia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import org.robolectric.shadows.ShadowLooper

/** Shared test helpers: Robolectric keeps static state between tests, the app's database singleton too. */
object TestApp {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Closes and forgets the database singleton, so that each test opens its own file. */
    fun resetDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /** Runs the block on a background thread and returns its result (Room refuses the main thread). */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().run {
        try { submit(block).get() } finally { shutdown() }
    }

    /** Runs the main looper until the condition holds (work on Rx and Func.ioThread threads lands there). */
    fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}

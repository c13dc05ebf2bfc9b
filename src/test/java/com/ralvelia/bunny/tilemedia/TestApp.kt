package com.ralvelia.bunny.tilemedia

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.service.quicksettings.TileService
import androidx.test.core.app.ApplicationProvider
import com.android.vending.billing.InAppBillingService
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Shared test helpers: Robolectric keeps static state between tests, the app's database singleton too. */
object TestApp {

    /**
     * Resolved on each use, since Robolectric makes a new application for each test.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Closes and forgets the database singleton, so that each test opens its own file. */
    fun resetDatabase() {
        // Closed before being nulled, so the old file is not left open when the next getInstance
        // opens a new one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /** Runs the block on a background thread and returns its result (Room refuses the main thread). */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().run {
        // A fresh executor for each call, shut down even on failure. A thrown block reaches the
        // caller wrapped by get().
        try { submit(block).get() } finally { shutdown() }
    }

    /** Runs the main looper until the condition holds (work on Rx and Func.ioThread threads lands there). */
    fun await(timeoutMs: Long = 5000, condition: () -> Boolean) {
        // The condition is checked first, so one that already holds returns without running the
        // looper. Otherwise, past the timeout, it throws IllegalStateException.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            // The sleep lets background threads post their results before the next run of the
            // looper.
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on by ms and runs what falls due (posted work, animations). */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Grants or refuses this app's write-settings access, an app op as on a device. */
    fun grantWriteSettings(granted: Boolean) = shadowOf(context.getSystemService(android.app.AppOpsManager::class.java))
        .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName,
            if (granted) android.app.AppOpsManager.MODE_ALLOWED else android.app.AppOpsManager.MODE_ERRORED)

    /** Installs the Play billing stand-in (empty: unpaid) as the service behind the billing library's bind intent. */
    fun registerBilling(): InAppBillingService {
        val service = InAppBillingService(context)
        val component = ComponentName(InAppBillingService.PACKAGE, InAppBillingService::class.java.name)
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(component)
            // The bind intent names the action and the package, so both the filter and the package
            // must match.
            addIntentFilterForService(component, IntentFilter(InAppBillingService.ACTION_BIND))
        }
        // Every bind of that intent gets this same instance, which is returned so a test can
        // inspect it.
        shadowOf(context as Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE), component, service)
        return service
    }

    /**
     * Creates a tile service as the system does and hands it the system's side of the binding (a no-op
     * IQSService), which TileService.showDialog calls when its dialog closes.
     */
    fun <T : TileService> tile(cls: Class<T>): T =
        org.robolectric.Robolectric.buildService(cls).create().get().apply {
            // IQSService is not public API, so it is loaded by name and without initialising it.
            val qs = Class.forName("android.service.quicksettings.IQSService", false, cls.classLoader)
            // The proxy returns false for boolean methods, because a null there cannot be unboxed
            // to a primitive and would throw.
            TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }
                .set(this, java.lang.reflect.Proxy.newProxyInstance(cls.classLoader, arrayOf(qs)) { _, method, _ ->
                    if (method.returnType == java.lang.Boolean.TYPE) false else null
                })
        }

    /** Creates the tile as the system does, on a locked device or not, then starts listening and clicks it. */
    fun <T : TileService> click(cls: Class<T>, locked: Boolean = false): T =
        tile(cls).apply {
            // Set before listening and clicking, so onClick already sees the lock state.
            shadowOf(this).setLocked(locked)
            onStartListening()
            onClick()
            // Runs the work the click posted before the caller looks at the result.
            ShadowLooper.idleMainLooper()
        }
}

/*
 * Runs the screenshot shortcut end to end under Robolectric with native graphics, using shadows
 * and providers declared here for screen capture and the media store. When the app's projection
 * creates a virtual display, ScreenMirror queues a gradient Frame on the FrameReader that owns the
 * surface it was given. The reader then posts that frame to the app's listener on the main looper.
 * The PNG the app saves is decoded and compared with the same gradient, and its notification
 * actions are fired to check sharing and deleting. The shared readers map is what links a surface
 * back to its reader, and it is filled only when the app asks a reader for its surface.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.TestApp
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.custom.Custom
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.service.ScreenshotService
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/** The screenshot shortcut, from the tile through the permission dialog, capture service and notification. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScreenshotTest.ScreenMirror::class, ScreenshotTest.FrameReader::class])
class ScreenshotTest {

    private val app get() = TestApp.context as Application
    /**
     * Shadow of the notification manager, read again on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The two storage permissions, which the dialog requests together and grant() gives together.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Set only by shoot(), so a test that checks the service's state must call shoot first.
     */
    private lateinit var service: ScreenshotService

    @After
    fun tearDown() = TestApp.resetDatabase()

    @Test
    fun permissionDialogAsksStorageAndOverlayThenTheCapture() {
        // Setup makes the activity show its permission dialog, which the rest of the test drives.
        val controller = Robolectric.buildActivity(ScreenshotActivity::class.java).setup()
        val activity = controller.get()
        val dialog = ShadowDialog.getLatestDialog()
        // storage is asked at run time; denied without a rationale it is permanently denied: the app details are offered
        dialog.findViewById<View>(R.id.viewPermissionStorage).performClick()
        ShadowLooper.idleMainLooper()
        // Storage is requested at run time, with both permissions in one request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        // Clears the queue of started activities so the next one read is the settings screen
        // opened after the denial.
        shadowOf(app).clearNextStartedActivities()
        // Both permissions are denied; the positive button of the AlertDialog shown next must open
        // the app details settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The overlay card opens the system's manage-overlay screen.
        dialog.findViewById<View>(R.id.viewPermissionOverlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // back from the settings with both granted: the dialog closes and the capture consent is asked
        grant()
        // The resume checks the grants again. After 500 ms of main-looper time the dialog is gone,
        // and the activity has started the screen-capture consent for a result, matched by its
        // component.
        controller.pause().resume()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(dialog.isShowing)
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        assertEquals(consent.component, shadowOf(activity).nextStartedActivityForResult.intent.component)
    }

    @Test
    fun screenshotTileSavesThePngAndPostsItsNotification() {
        // shoot() runs the whole user flow and returns the one saved file.
        val file = shoot()
        // the PNG is the whole screen, its rows cut from the padded buffer
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The expected image is the gradient at the display's real size. sameAs needs equal size
        // and pixels, so padding left inside the rows, or a shift between rows, fails the check.
        val size = Point().also { app.getSystemService(WindowManager::class.java).defaultDisplay.getRealSize(it) }
        assertTrue(png.sameAs(screen(size.x, size.y)))
        // The service ran in the foreground under id 7080 and stopped itself after saving.
        assertEquals(7080, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // the notification shows the shot; a tap views the file through the app's provider
        val notification = notifications.getNotification(7081)
        assertNotNull(notification.getLargeIcon())
        val view = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to uriOf(file), view.action to view.data)
    }

    @Test
    fun shareStartsTheChooserWithTheFile() {
        val file = shoot()
        // Action 0 must start a chooser that wraps a SEND intent whose stream is the file's
        // provider URI.
        notifications.getNotification(7081).actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to uriOf(file), send.action to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun deleteRemovesTheFileAndItsNotification() {
        val file = shoot()
        // Action 1 must delete the file and cancel notification 7081.
        notifications.getNotification(7081).actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertFalse(file.exists())
        assertNull(notifications.getNotification(7081))
    }

    /**
     * The expected URI comes from FileProvider with the provider authority. The assertions need it
     * to equal the URI the app puts into its intents.
     */
    private fun uriOf(file: File) = FileProvider.getUriForFile(app, "com.ralvelia.bunny.tilemedia.provider", file)

    /**
     * Grants storage through the shadowed application and overlay drawing through ShadowSettings.
     */
    private fun grant() {
        shadowOf(app).grantPermissions(*storage)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** A user's screenshot: the tile, the capture consent, the overlay's button; returns the file saved. */
    private fun shoot(): File {
        // Both grants are held before the tile is clicked, so the flow does not stop at the
        // permission dialog.
        grant()
        // as on a device, the public folders lie on the external storage, where the media store saves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // each test has its own external storage: the provider must not keep the root of an earlier one
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers MediaStoreStandIn under the media store authority, so the app's image insert
        // and file open reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // Stores a screenshot shortcut under SHORTCUT_0 and blocks until the insert completes, so
        // the Custom tile's click has a shortcut to run.
        TestApp.io {
            AppDatabase.getInstance(app).shortcutDao
                .insert(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.ETC_SCREENSHOT, null, "Screenshot", null, emptyList())).blockingAwait()
        }
        // The tile click starts ScreenshotActivity; the activity is then built from that started
        // intent.
        Robolectric.buildService(Custom::class.java).create().get().onClick()
        TestApp.await { shadowOf(app).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // the user allows the capture: the system hands back its projection token
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, ProjectionStandIn()) }))
        // The service the activity starts after consent is built from its intent, created and
        // given one start command.
        service = Robolectric.buildService(ScreenshotService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The overlay is the single window of type APPLICATION_OVERLAY that the service added; its
        // screenshot button starts the capture.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        overlay.findViewById<View>(R.id.imageViewScreenshot).performClick()
        // One second of main-looper time lets the posted frame reach the listener and the save
        // finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The save lands in the Screenshots folder under the public Pictures folder, and exactly
        // one file must be there.
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").listFiles()!!.single()
    }

    /** Stands in for the device's screen mirroring, which Robolectric lacks: a projection's virtual display
     *  queues one frame of the screen on the surface it is given. */
    @Implements(MediaProjection::class)
    class ScreenMirror {
        @Implementation
        fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface,
                                 callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay {
            // getValue throws if the surface did not come from a FrameReader's getSurface. The
            // frame is queued before the real virtual display is created for the return value, but
            // it reaches the listener only when the main looper runs.
            readers.getValue(surface).queue(Frame(width, height))
            return TestApp.context.getSystemService(DisplayManager::class.java).createVirtualDisplay(name, width, height, dpi, surface, flags)
        }
    }

    /** Stands in for an ImageReader's buffer queue, which Robolectric's does not fill: a frame queued on the reader's
     *  surface goes to its listener, then out once. */
    @Implements(ImageReader::class)
    class FrameReader {
        /**
         * The ImageReader this shadow belongs to, which is passed to the listener.
         */
        @RealObject lateinit var reader: ImageReader
        /**
         * One Surface per reader, returned by every getSurface call.
         */
        private val surface = Surface()
        private var listener: ImageReader.OnImageAvailableListener? = null
        private var frame: Image? = null

        /**
         * Each call puts this reader in the shared map under its surface, which is how
         * ScreenMirror finds it.
         */
        @Implementation
        fun getSurface(): Surface = surface.also { readers[it] = this }

        @Implementation
        fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) { this.listener = listener }

        /**
         * Hands out the queued frame once; later calls return null until another frame is queued.
         */
        @Implementation
        fun acquireLatestImage(): Image? = frame.also { frame = null }

        fun queue(image: Image) {
            frame = image
            // The listener runs later on the main looper rather than inside queue, so the app sees
            // the frame only once the looper is idled.
            Handler(Looper.getMainLooper()).post { listener?.onImageAvailable(reader) }
        }
    }

    /** One frame of [screen] in the bitmaps' byte order (a device's RGBA_8888), each row padded by 32 empty bytes. */
    class Frame(private val w: Int, private val h: Int) : Image() {
        /**
         * The row stride adds 32 bytes to the 4 bytes per pixel. For example, w = 100 gives 432
         * bytes per row, so a reader that ignores the stride shifts each row further.
         */
        private val plane = object : Plane() {
            override fun getRowStride() = w * 4 + 32
            override fun getPixelStride() = 4
            // Builds a fresh buffer on each call. Each row's w*4 pixel bytes are put at its row
            // start, then the position jumps to the next row start, which leaves the 32 padding
            // bytes at zero; rewind returns the position to 0 for the reader.
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(rowStride * h).apply {
                val pixels = ByteBuffer.allocate(w * h * 4).also { screen(w, h).copyPixelsToBuffer(it) }.array()
                for (y in 0 until h) put(pixels, y * w * 4, w * 4).position((y + 1) * rowStride)
                rewind()
            }
        }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }

    /** Stands in for the system's projection token that the consent screen hands back: stopping it tells the app. */
    class ProjectionStandIn : IMediaProjection.Stub() {
        /**
         * Holds callbacks from start and registerCallback. stop notifies a copy, so a callback may
         * unregister itself while it is being told.
         */
        private val callbacks = mutableListOf<IMediaProjectionCallback>()
        override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun stop() = callbacks.toList().forEach { it.onStop() }
        override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Virtual-display flags are passed back unchanged.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    /** Stands in for the device's media store, which Robolectric lacks: an inserted image is the file named by its
     *  RELATIVE_PATH and DISPLAY_NAME on the external storage, as on a device. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * A file's place in this list plus one is the row id in the returned URI. For example, the
         * first insert gives id 1, and openFile maps that back to index 0.
         */
        private val files = mutableListOf<File>()
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The file lies under the external storage root at RELATIVE_PATH and DISPLAY_NAME
            // joined by a slash; the values must not be null.
            files += File(Environment.getExternalStorageDirectory(),
                values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Queries return null, and updates and deletes report 0 rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    /**
     * In screen, pixel index i sits at column i % w and row i / w, so red rises across each row
     * and green rises down the rows. For example, w = 100, h = 50 and i = 250 gives red 127, green
     * 10 and blue 128.
     */
    companion object {
        /** The screen in the stand-in: a gradient, so that a frame cut or shifted wrongly shows. */
        fun screen(w: Int, h: Int): Bitmap =
            Bitmap.createBitmap(IntArray(w * h) { Color.rgb(it % w * 255 / w, it / w * 255 / h, 0x80) }, w, h, Bitmap.Config.ARGB_8888)
        /**
         * Shared by all readers; ScreenMirror looks a reader up by the exact surface the app
         * passed in.
         */
        val readers = mutableMapOf<Surface, FrameReader>()
    }
}

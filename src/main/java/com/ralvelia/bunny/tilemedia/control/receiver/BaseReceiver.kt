/*
 * Handles three broadcast actions: package replacement runs a database migration, and two
 * screenshot-notification actions share or delete the captured image. Both screenshot actions
 * first cancel the screenshot notification and close system dialogs. They then act only if the
 * extras hold a stream Uri and a non-blank file path that exists on disk. The CompositeDisposable
 * is cleared at the start of each broadcast and passed to the migration.
 */
package com.ralvelia.bunny.tilemedia.control.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle

import com.ralvelia.bunny.tilemedia.control.util.data.DatabaseUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.control.ScreenshotNotificationUtil

import io.reactivex.disposables.CompositeDisposable

import java.io.File

class BaseReceiver : BroadcastReceiver() {
    /**
     * Shared across broadcasts to this receiver instance; clearing it disposes subscriptions left
     * over from an earlier broadcast.
     */
    private val ds = CompositeDisposable()

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            ds.clear()

            when (intent?.action) {
                Intent.ACTION_MY_PACKAGE_REPLACED -> DatabaseUtil.migrate(context, ds)
                Constants.Actions.ACTION_SCREENSHOT_SHARE -> actionScreenshotShare(context, intent.extras)
                Constants.Actions.ACTION_SCREENSHOT_DELETE -> actionScreenshotDelete(context, intent.extras)
            }
        } catch (e: Exception) {
        }
    }

    private fun actionScreenshotShare(context: Context?, b: Bundle?) {
        val con = context?.applicationContext
        ScreenshotNotificationUtil.cancelScreenshotNotification(context)

        // Closing system dialogs collapses the notification shade so the chooser appears in front.
        con?.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        if (b != null) {
            b.getParcelable<Uri>(Intent.EXTRA_STREAM)?.let { uri ->
                try {
                    b.getString(Constants.Extras.ScreenshotExtras.EXTRA_IMAGE_FILE_PATH, null)
                        ?.takeIf {
                            // The path only gates the action; the share itself sends the Uri, not
                            // the file.
                            it.isNotBlank() && File(it).exists()
                        }
                        ?.also {
                            Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                con?.startActivity(
                                    Intent.createChooser(this, null)
                                        .apply {
                                            // Needed because the chooser is started from a
                                            // non-activity context.
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        })
                            }
                        }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun actionScreenshotDelete(context: Context?, b: Bundle?) {
        val con = context?.applicationContext
        ScreenshotNotificationUtil.cancelScreenshotNotification(con)

        con?.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        if (b != null) {
            b.getParcelable<Uri>(Intent.EXTRA_STREAM)?.let { uri ->
                try {
                    b.getString(Constants.Extras.ScreenshotExtras.EXTRA_IMAGE_FILE_PATH, null)
                        ?.takeIf {
                            it.isNotBlank() && File(it).exists()
                        }
                        ?.also {
                            // The image is removed through its content Uri, then the path is
                            // rescanned so the media store drops its entry.
                            con?.contentResolver?.delete(uri, null, null)
                            MediaScannerConnection.scanFile(con, arrayOf(it), null, null)
                        }
                } catch (e: Exception) {
                }
            }
        }
    }

    companion object {
        val TAG = BaseReceiver::class.java.simpleName
    }
}

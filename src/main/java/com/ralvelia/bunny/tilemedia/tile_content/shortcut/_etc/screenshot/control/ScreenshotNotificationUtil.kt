/*
 * Builds, posts and removes one notification for a saved screenshot. showScreenshotNotification
 * checks its inputs and the file, creates the channel once on Android O and later, then wires
 * view, share and delete pending intents to a FileProvider content URI. It posts under a fixed id,
 * which cancelScreenshotNotification reuses, so a new screenshot replaces the previous
 * notification instead of stacking.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.control

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.receiver.BaseReceiver
import com.ralvelia.bunny.tilemedia.model.Constants
import java.io.File

/**
 * Utility class for building and displaying Screenshot notification.
 */
object ScreenshotNotificationUtil {

    /**
     * Display a notification for the given [Bitmap].
     * @param context The application's [Context].
     * @param bitmap [Bitmap] of screenshot captured.
     * @param path Path of saved screenshot.
     */
    fun showScreenshotNotification(context: Context?, bitmap: Bitmap?, path: String?) {
        // Any missing input ends the call silently with no notification; ImageAvailListener passes
        // a null bitmap when saving failed, so failed captures are never announced.
        if(context == null || bitmap == null || path == null || path.isBlank()) {
            return
        }

        val file = File(path)
        // The path must name an existing file, because the content URI and the receivers' extras
        // are both built from it.
        if(!file.exists()) {
            return
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        nm?.run {
            val channelId = Constants.Notification.CHANNEL_SCREENSHOT
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The channel is created only when absent, and a channel's sound, light, vibration
                // and badge settings are fixed once created, so edits here do not reach an
                // existing channel.
                if (getNotificationChannel(channelId) == null) {
                    val channelName = context.getString(R.string.description_notification_screenshot)
                    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    channel.setSound(null, null)
                    channel.enableLights(false)
                    channel.enableVibration(false)
                    channel.setShowBadge(false)
                    createNotificationChannel(channel)
                }
            }

            val screenshotId = Constants.Notification.ID_SCREENSHOT
            // The authority must match a provider declared by the app, and getUriForFile throws
            // IllegalArgumentException for a file outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(context, "com.ralvelia.bunny.tilemedia.provider", file)

            val intent_open = Intent(Intent.ACTION_VIEW).apply {
                // The read grant lets the viewing app open the content URI without storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "image/*")
            }
            // With FLAG_UPDATE_CURRENT, a later screenshot reuses this PendingIntent and replaces
            // its data rather than creating a second one.
            val pi_open = PendingIntent.getActivity(context, screenshotId, intent_open, PendingIntent.FLAG_UPDATE_CURRENT)

            val intent_share = Intent(context, BaseReceiver::class.java).apply {
                action = Constants.Actions.ACTION_SCREENSHOT_SHARE
                // Each broadcast carries both the URI and the raw path, so the receiver can act on
                // either form.
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Constants.Extras.ScreenshotExtras.EXTRA_IMAGE_FILE_PATH, path)
            }
            val pi_share = PendingIntent.getBroadcast(context, 8787, intent_share, PendingIntent.FLAG_UPDATE_CURRENT)

            val intent_delete = Intent(context, BaseReceiver::class.java).apply {
                action = Constants.Actions.ACTION_SCREENSHOT_DELETE
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Constants.Extras.ScreenshotExtras.EXTRA_IMAGE_FILE_PATH, path)
            }
            val pi_delete = PendingIntent.getBroadcast(context, 8788, intent_delete, PendingIntent.FLAG_UPDATE_CURRENT)

            val notification = NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_wallpaper_black_24dp)
                .setContentTitle(context.getString(R.string.screenshot_notification_title))
                .setContentText(context.getString(R.string.screenshot_notification_text))
                .setLargeIcon(bitmap)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .addAction(R.drawable.ic_share_black_24dp, context.getString(R.string.share), pi_share)
                .addAction(R.drawable.ic_delete_black_24dp, context.getString(R.string.delete), pi_delete)
                .setContentIntent(pi_open)
                .build()

            // Posting under the same fixed id replaces any earlier screenshot notification.
            notify(screenshotId, notification)
        }
    }

    /**
     * Cancels the posted screenshot notification.
     * @param context The application's [Context].
     */
    fun cancelScreenshotNotification(context: Context?) {
        if(context == null) {
            return
        }

        // Cancels by the same id used when posting, so it removes whichever screenshot
        // notification is current.
        NotificationManagerCompat.from(context).cancel(Constants.Notification.ID_SCREENSHOT)
    }
}

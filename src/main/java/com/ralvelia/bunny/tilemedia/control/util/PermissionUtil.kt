/*
 * Checks and requests the two special permissions the tiles use: writing system settings and
 * notification policy access. Each check has a matching intent that opens the system screen where
 * the user grants it.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionUtil {

    @JvmStatic
    fun isWriteSettingsGranted(context: Context): Boolean = Settings.System.canWrite(context)

    /**
     * The tiles start it with startActivityAndCollapse from a service, so it carries NEW_TASK.
     */
    @JvmStatic
    fun getWriteSettingsGrantIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * False when the notification service can't be obtained as a NotificationManager.
     */
    @JvmStatic
    fun isNotificationGranted(context: Context): Boolean =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.isNotificationPolicyAccessGranted ?: false

    fun getNotificationGrantIntent(): Intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
}

/*
 * Checks whether a component of this app has not been explicitly disabled.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object TileUtil {

    fun isTileEnabled(context: Context?, cls: Class<*>): Boolean {
        // DEFAULT and ENABLED states both give true. A null context makes the safe call yield
        // null, which also gives true.
        return context?.packageManager?.getComponentEnabledSetting(
            ComponentName(context, cls)
        ) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
}

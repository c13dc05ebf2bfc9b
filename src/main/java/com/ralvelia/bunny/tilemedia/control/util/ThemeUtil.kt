/*
 * Maps the stored theme preference to light or dark style resources. isDarkTheme resolves DEVICE
 * through the configuration's night-mode bits, and each getter picks the dark or light variant of
 * one style family.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context
import android.content.res.Configuration

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.enums.Theme

object ThemeUtil {

    private fun isDeviceDarkTheme(context: Context): Boolean {
        // Any night value other than UI_MODE_NIGHT_NO, including UI_MODE_NIGHT_UNDEFINED, counts
        // as dark. A failure also counts as dark.
        return try {
            (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Every call reads the preference again, so each style getter reflects the latest saved
     * choice.
     */
    fun isDarkTheme(context: Context) = when (PreferenceUtil.getTheme(context)) {
        Theme.DEVICE -> isDeviceDarkTheme(context)
        Theme.LIGHT -> false
        Theme.DARK -> true
    }

    fun getActivityTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.AppTheme_Dark
        else -> R.style.AppTheme_Light
    }

    fun getDialogActivityTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.DialogActivityTheme_Dark
        else -> R.style.DialogActivityTheme_Light
    }

    @JvmStatic
    fun getDialogTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.AppTheme_Dark_Dialog
        else -> R.style.AppTheme_Light_Dialog
    }

    fun getDialogSecondaryTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.AppTheme_Dark_Dialog_Secondary
        else -> R.style.AppTheme_Light_Dialog_Secondary
    }

    fun getBottomSheetTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.AppTheme_Dark_BottomSheet
        else -> R.style.AppTheme_Light_BottomSheet
    }

    fun getBottomSheetSecondaryTheme(context: Context) = when {
        isDarkTheme(context) -> R.style.AppTheme_Dark_BottomSheet_Secondary
        else -> R.style.AppTheme_Light_BottomSheet_Secondary
    }
}

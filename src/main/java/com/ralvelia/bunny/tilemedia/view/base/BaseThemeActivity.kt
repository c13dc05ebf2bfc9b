/*
 * Activity base that records at creation whether the dark theme is in effect and recreates itself
 * when a requested theme no longer matches that record. notifyThemeChanged compares a Theme
 * against the recorded flag. onConfigurationChanged feeds it system night-mode switches, but only
 * while the saved preference is Theme.DEVICE.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.content.res.Configuration
import android.os.Bundle

import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.model.enums.Theme

abstract class BaseThemeActivity : BaseActivity() {
    var isDark = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already known to any setup in
        // BaseActivity.onCreate.
        isDark = ThemeUtil.isDarkTheme(applicationContext)
        super.onCreate(savedInstanceState)
    }

    fun notifyThemeChanged(theme: Theme) {
        when (theme) {
            Theme.DEVICE -> {
                val isNight = when (applicationContext?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_NO -> false
                    Configuration.UI_MODE_NIGHT_YES -> true
                    else -> null
                }
                // An undefined night mode yields null and never causes a recreate.
                if (isNight != null && isNight != isDark) {
                    recreate()
                }
            }
            Theme.LIGHT -> {
                if (isDark) {
                    recreate()
                }
            }
            Theme.DARK -> {
                if (!isDark) {
                    recreate()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Example: isDark is true, the preference is DEVICE, and the system leaves night mode. LIGHT
     * is passed on and the activity recreates. An undefined night value is ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (PreferenceUtil.getTheme(applicationContext) == Theme.DEVICE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> notifyThemeChanged(Theme.LIGHT)
                Configuration.UI_MODE_NIGHT_YES -> notifyThemeChanged(Theme.DARK)
            }
        }
    }
}

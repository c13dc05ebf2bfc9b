/*
 * Enumerates the kinds of shortcut and maps each one to a default drawable and a default string
 * resource through exhaustive when expressions, so adding a constant requires a new branch in both
 * getters.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.ralvelia.bunny.tilemedia.R

enum class ShortcutType {
    NONE, APPS_DRAWER, APPS_FOLDER, APPS, SETTINGS, BOOKMARKS
    , ETC_CAMERA, ETC_VIDEO, ETC_SCREENSHOT;

    @get:DrawableRes
    val defaultIconRes: Int get() = when (this) {
        // NONE shares the generic launch icon with APPS.
        NONE, APPS -> R.drawable.ic_launch_black_24dp
        APPS_DRAWER -> R.drawable.ic_drawer_black_24dp
        APPS_FOLDER -> R.drawable.ic_folder_black_24dp
        SETTINGS -> R.drawable.ic_settings_shortcut_black_24dp
        BOOKMARKS -> R.drawable.ic_bookmark_black_24dp
        ETC_CAMERA -> R.drawable.ic_photo_camera_black_24dp
        ETC_VIDEO -> R.drawable.ic_videocam_black_24dp
        ETC_SCREENSHOT -> R.drawable.ic_wallpaper_black_24dp
    }

    @get:StringRes
    val defaultLabelRes: Int get() = when (this) {
        // NONE, APPS and SETTINGS share the generic custom label, even though SETTINGS has its own
        // icon.
        NONE, APPS, SETTINGS -> R.string.label_custom
        APPS_DRAWER -> R.string.apps_drawer
        APPS_FOLDER -> R.string.apps_folder
        BOOKMARKS -> R.string.custom_bookmarks
        ETC_CAMERA -> R.string.others_camera
        ETC_VIDEO -> R.string.others_video
        ETC_SCREENSHOT -> R.string.others_screenshot
    }
}

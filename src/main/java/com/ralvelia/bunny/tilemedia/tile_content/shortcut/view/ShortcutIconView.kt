/*
 * An image view shows a shortcut's icon and keeps the shortcut type, name and icon name that
 * produced it. The three-argument updateIcon stores all three and asks IconUtil.queryIcon for the
 * image, while the one-argument form changes only the icon name and reuses the stored type and
 * name. Every constructor sets fit-centre scaling with view bounds adjusted to the image.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.ralvelia.bunny.tilemedia.control.util.IconUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

class ShortcutIconView : AppCompatImageView {
    /**
     * Remains APPS_DRAWER until a three-argument updateIcon, so an earlier updateIcon(iconName)
     * queries with APPS_DRAWER and a null name.
     */
    private var _shortcutType = ShortcutType.APPS_DRAWER
    var iconName: String? = null
        private set
    var name: String? = null
        private set
    val shortcutType: ShortcutType get() = _shortcutType

    constructor(context: Context) : super(context) {
        this.adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        this.adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
    }

    fun updateIcon(iconName: String?) {
        updateIcon(_shortcutType, name, iconName)
    }

    fun updateIcon(shortcutType: ShortcutType, name: String?, iconName: String?) {
        // Fields are stored before the query, so getters reflect this call even when queryIcon
        // returns no image.
        _shortcutType = shortcutType
        this.name = name
        this.iconName = iconName
        this.setImageIcon(IconUtil.queryIcon(context, shortcutType, name, iconName))
    }
}

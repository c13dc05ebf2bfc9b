/*
 * Holds the callback interface for reporting a shortcut type and name change and the end of
 * loading.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.control

import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

class ShortcutListener {
    interface OnShortcutChangedListener {
        fun onShortcutChanged(type: ShortcutType, name: String?)

        fun onLoadFinished()
    }
}

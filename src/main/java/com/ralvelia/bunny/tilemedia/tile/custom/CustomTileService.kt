/*
 * Base for tile services backed by ShortcutDao: ds collects their subscriptions, and dao returns
 * cachedDao when it is set, otherwise the shortcut DAO from the AppDatabase instance.
 */
package com.ralvelia.bunny.tilemedia.tile.custom

import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutDao
import com.ralvelia.bunny.tilemedia.tile.BaseTileService

import io.reactivex.disposables.CompositeDisposable

abstract class CustomTileService : BaseTileService() {

    protected val ds = CompositeDisposable()
    private var cachedDao: ShortcutDao? = null
    protected val dao: ShortcutDao
        get() {
            return cachedDao ?: AppDatabase.getInstance(applicationContext).shortcutDao
        }
}

/*
 * Ties a quick-settings tile to its stored shortcut record through ShortcutDao. Adding a tile
 * writes a NONE record, and removing it deletes the record. While the tile is listening, the
 * record is loaded off the main thread and turned into the tile's label and icon. A click loads
 * the record again, but only if the tile is enabled and after unlocking when needed, then opens
 * the dialog or activity its type selects. Each query joins the caller's CompositeDisposable,
 * which onStopListening clears, and exceptions are caught and dropped throughout.
 */
package com.ralvelia.bunny.tilemedia.tile.custom

import android.content.Intent

import androidx.appcompat.view.ContextThemeWrapper

import com.ralvelia.bunny.tilemedia.control.util.IconUtil
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.control.util.TileUtil
import com.ralvelia.bunny.tilemedia.model.room.ShortcutDao
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.BaseTileService
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.control.StartRunnable
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer.AppsDrawerDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._folder.AppsFolderDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

object CustomAction {
    @JvmStatic
    fun onTileAdded( tile: Tiles, dao: ShortcutDao, ds: CompositeDisposable) {
        try {
            // Starts the tile as a NONE record; the empty error lambda keeps a failed write from
            // reaching RxJava's global error handler.
            dao.insert(ShortcutData(tile, ShortcutType.NONE))
                .subscribeOn(Schedulers.io())
                .subscribe({ }) {}
                .addTo(ds)
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun onTileRemoved( tile: Tiles, dao: ShortcutDao, ds: CompositeDisposable) {
        try {
            dao.deleteByTile(tile)
                .subscribeOn(Schedulers.io())
                .subscribe({ }) {}
                .addTo(ds)
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun onStartListening(service: BaseTileService?,  tile: Tiles, dao: ShortcutDao, ds: CompositeDisposable) {
        try {
            // No observeOn is applied, so the tile update runs on the io scheduler's thread; a
            // failed lookup is passed on as null, which shows the defaults.
            dao.getByTile(tile)
                .subscribeOn(Schedulers.io())
                .subscribe( { data -> onStartListening(service, tile, data) }) { onStartListening(service, tile, null) }
                .addTo(ds)
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    private fun onStartListening(service: BaseTileService?,  tile: Tiles, shortcutData: ShortcutData?) {
        try {
            service?.qsTile?.apply {
                when {
                    // A missing record or a NONE type falls back to the tile's default label
                    // resource and the NONE default icon.
                    shortcutData == null || shortcutData.type == ShortcutType.NONE -> {
                        label = service.getString(tile.defaultLabelRes)
                        icon = IconUtil.queryDefaultIcon(service.applicationContext, ShortcutType.NONE)
                    }
                    else -> {
                        label = shortcutData.name
                        icon = IconUtil.queryIcon(service.applicationContext, shortcutData)
                    }
                }
                // Label and icon changes only reach the panel once updateTile pushes them; a null
                // qsTile skips the whole update.
                updateTile()
            }
        } catch (e : Exception) { }
    }

    @JvmStatic
    fun onStopListening(ds: CompositeDisposable) {
        try {
            // Unlike dispose, clear leaves the composite usable, so a later onStartListening or
            // click can add new subscriptions to it.
            ds.clear()
        } catch (ignored: Exception) {
        }
    }


    @JvmStatic
    fun onClick(
        service: CustomTileService?,
         tile: Tiles,
         startRunnable: StartRunnable?,
         runnable: Runnable?
    ) {
        try {
            service?.apply {
                // Clicks on a tile that TileUtil reports as disabled are ignored.
                if (TileUtil.isTileEnabled(applicationContext, javaClass)) {
                    when (isLocked) {
                        true -> {
                            // On a locked device the user must unlock first; startRunnable then
                            // reposts the action after the start delay instead of running it at
                            // once.
                            unlockAndRun(startRunnable)
                        }
                        else -> {
                            runnable?.run()
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }


    @JvmStatic
    fun run(service: CustomTileService?, tile: Tiles, dao: ShortcutDao, ds: CompositeDisposable) {
        try {
            dao.getByTile(tile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data -> run(service, tile, data) }) { run(service, tile, null) }
                .addTo(ds)
        } catch (ignored: Exception) {
        }
    }
    private fun run(service: CustomTileService?,  tile: Tiles, shortcutData: ShortcutData?) {
        try {
            service?.apply {
                // A null record gives a null type and lands in else; matching any named type means
                // shortcutData is non-null, so its fields are read directly.
                when (shortcutData?.type) {
                    // Each dialog is built on the application context wrapped in its own theme:
                    // the drawer uses the bottom-sheet theme, and the folder uses the dialog theme
                    // and also receives the tile.
                    ShortcutType.APPS_DRAWER ->
                        showDialogIfNotShowing(
                            AppsDrawerDialog(
                                ContextThemeWrapper(
                                    applicationContext,
                                    ThemeUtil.getBottomSheetSecondaryTheme(applicationContext)
                                )
                            )
                        )
                    ShortcutType.APPS_FOLDER ->
                        showDialogIfNotShowing(
                            AppsFolderDialog(
                                ContextThemeWrapper(
                                    applicationContext,
                                    ThemeUtil.getDialogSecondaryTheme(applicationContext)
                                ), tile
                            )
                        )
                    // Activities started from a service context need FLAG_ACTIVITY_NEW_TASK; if no
                    // launch intent is found, the null reaches startActivity and nothing opens.
                    ShortcutType.APPS ->
                        startActivity(
                            service,
                            IntentUtil.Apps.getLaunchIntent(
                                applicationContext,
                                shortcutData.data
                            )?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    ShortcutType.SETTINGS ->
                        startActivity(
                            service,
                            IntentUtil.Apps.getSettingsIntent( shortcutData.data )?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    ShortcutType.BOOKMARKS ->
                        startActivity(
                            service,
                            IntentUtil.Apps.getBookmarksIntent( shortcutData.data )?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    // The three ETC types share one helper that chooses the intent from the type
                    // itself.
                    ShortcutType.ETC_CAMERA, ShortcutType.ETC_VIDEO, ShortcutType.ETC_SCREENSHOT ->
                        startActivity(
                            service,
                            IntentUtil.Apps.getEtcIntent(
                                applicationContext,
                                shortcutData.type
                            )?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    else -> startActivity(
                        service,
                        IntentUtil.getShortcutInitIntent(applicationContext, tile).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        } catch ( ignored: Exception ) {}
    }

    /**
     * Launches the intent and collapses the quick-settings panel; a null intent is skipped without
     * any message.
     */
    private fun startActivity(service: CustomTileService?, intent: Intent?) {
        try {
            service?.apply {
                when (intent != null) {
                    true -> startActivityAndCollapse(intent)
                    false -> {}
                }
            }
        } catch (ignored: Exception) {
        }
    }
}

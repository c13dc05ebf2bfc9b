/*
 * Builds the old SQLite file by hand, sends the package-replaced broadcast, and checks that Room
 * ends up with one shortcut per old row and that the old tables are gone. The file must be written
 * and closed before the broadcast. The migration's work lands on the main looper, so each check
 * polls through TestApp.await.
 */
package com.ralvelia.bunny.tilemedia

import android.content.Context
import android.content.Intent
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After an update, the old SQLite custom tiles become Room shortcuts. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    /**
     * Closing and clearing the Room singleton keeps the migrated database out of the next test.
     */
    @After
    fun tearDown() = TestApp.resetDatabase()

    @Test
    fun packageReplacedMovesOldCustomTilesToShortcuts() {
        val context = TestApp.context
        // the old schema, as util/data/DatabaseUtil.java made it
        context.openOrCreateDatabase("TILE_EXTENSION", Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE CUSTOM_TILE (CUSTOM_NUMBER INTEGER NOT NULL,CUSTOM_NAME TEXT NOT NULL,CUSTOM_MODE INTEGER NOT NULL,CUSTOM_PACKAGE TEXT NOT NULL,CUSTOM_ICON TEXT NOT NULL,CUSTOM_PACKAGE_2 TEXT)")
            execSQL("CREATE TABLE VOLUME_PRESET (NUMBER INTEGER NOT NULL,NAME TEXT NOT NULL,DISTURB_MODE INTEGER,MEDIA_VOLUME INTEGER,ALARM_VOLUME INTEGER,RING_VOLUME INTEGER,VIBRATE_MODE INTEGER)")
            // Each row is (CUSTOM_NUMBER, name, mode, package). Number 5 goes in first, yet the
            // assertion below expects findAll in tile order, with number n on SHORTCUT_(n-1).
            listOf(arrayOf<Any>(5, "Shot", 3, "2"), arrayOf<Any>(1, "Apps", 0, "ALL_APPS"), arrayOf<Any>(2, "Maps", 0, "com.example.maps"),
                arrayOf<Any>(3, "Wi-Fi", 1, "android.settings.WIFI_SETTINGS"), arrayOf<Any>(4, "News", 2, "example.com/news"))
                .forEach { execSQL("INSERT INTO CUSTOM_TILE VALUES (?, ?, ?, ?, '', NULL)", it) }
            version = 30
            close()
        }

        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val dao = AppDatabase.getInstance(context).shortcutDao
        // Room refuses main-thread queries, so each poll runs on a background thread. Waiting for
        // all five rows keeps the assertion from seeing a half-done migration.
        TestApp.await { TestApp.io { dao.findAll().blockingGet() }.size == 5 }
        assertEquals(listOf(
            Triple(Tiles.SHORTCUT_0, ShortcutType.APPS_DRAWER, "ALL_APPS"),
            Triple(Tiles.SHORTCUT_1, ShortcutType.APPS, "com.example.maps"),
            Triple(Tiles.SHORTCUT_2, ShortcutType.SETTINGS, "android.settings.WIFI_SETTINGS"),
            Triple(Tiles.SHORTCUT_3, ShortcutType.BOOKMARKS, "https://example.com/news"),
            Triple(Tiles.SHORTCUT_4, ShortcutType.ETC_SCREENSHOT, "2")),
            TestApp.io { dao.findAll().blockingGet() }.map { Triple(it.tile, it.type, it.data) })
        assertEquals("Maps", TestApp.io { dao.findByTile(Tiles.SHORTCUT_1) }.name)

        // This is polled as well, so a drop that finishes after the Room rows are written still
        // passes.
        TestApp.await { context.openOrCreateDatabase("TILE_EXTENSION", Context.MODE_PRIVATE, null).use {
            it.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('CUSTOM_TILE', 'VOLUME_PRESET')", null).use { c -> c.count == 0 }
        } }
    }
}

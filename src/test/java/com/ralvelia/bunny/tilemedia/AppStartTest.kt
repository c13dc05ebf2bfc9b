/*
 * Checks that app start under Robolectric creates the database and that its creation fills the
 * preset table with five rows, indexed 0 to 4.
 */
package com.ralvelia.bunny.tilemedia

import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() = TestApp.resetDatabase()

    @Test
    fun startOpensDatabaseAndSeedsFivePresets() {
        // TileMedia.onCreate has run and opened tile_extension.db, whose creation seeds it off the main thread
        assertEquals(true, TestApp.context.getDatabasePath("tile_extension.db").exists())
        val dao = AppDatabase.getInstance(TestApp.context).presetDao
        // Seeding runs in the background, so the count is polled until it reaches 5.
        TestApp.await { TestApp.io { dao.getSize() } == 5 }
        assertEquals(listOf(0, 1, 2, 3, 4), TestApp.io { dao.findAllList() }.map { it.index })
    }
}

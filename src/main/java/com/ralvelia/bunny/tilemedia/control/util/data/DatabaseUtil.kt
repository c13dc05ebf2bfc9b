/*
 * Moves shortcut tiles from a legacy raw SQLite database into the Room shortcut table once, then
 * removes the legacy tables. The companion's migrate opens the database through the inner helper
 * and checks sqlite_master for the legacy table. If the table is there, it runs migrateShortcut on
 * the io scheduler. migrateShortcut converts rows, inserts them through AppDatabase, and always
 * drops both legacy tables and closes the connection. Later calls then find no table and only
 * close the database.
 */
package com.ralvelia.bunny.tilemedia.control.util.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.webkit.URLUtil

import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class DatabaseUtil(context: Context) {

    companion object {
        private val TAG: String = DatabaseUtil::class.java.simpleName

        /**
         * The background path ignores both success and error, and its subscription is added to ds.
         * The other path closes the connection and clears ds, which also disposes anything else
         * already held in ds.
         */
        fun migrate(context: Context?, ds: CompositeDisposable) {
            if (context == null) return

            DatabaseUtil(context).let {
                if (it.isTableExists(TABLE_CUSTOM)) {
                    Single.fromCallable { it.migrateShortcut(context) }
                        .subscribeOn(Schedulers.io())
                        .subscribe({}, {})
                        .addTo(ds)
                } else {
                    it.db?.close()
                    ds.clear()
                }
            }
        }

        private const val DB_NAME = "TILE_EXTENSION"
        /**
         * The helper's onCreate and onUpgrade do nothing, so opening a file at an older version
         * changes no schema.
         */
        private const val DB_VERSION = 30

        private const val TABLE_CUSTOM = "CUSTOM_TILE"
        private const val TABLE_VOLUME_PRESET = "VOLUME_PRESET"
    }

    private val helper: MySQLiteOpenHelper = MySQLiteOpenHelper(context)

    /**
     * Constructing DatabaseUtil opens the database at once. A missing file comes back as an empty
     * database, where isTableExists returns false.
     */
    private val db: SQLiteDatabase? = helper.writableDatabase

    fun isTableExists(tableName: String): Boolean {
        return try {
            // The count of matching rows in sqlite_master decides the result, and the cursor is
            // closed before returning.
            db?.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))?.let {
                val flag = it.count > 0
                it.close()
                flag
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies the legacy custom tiles into the Room shortcut table, then drops the old tables and closes the database.
     */
    @Synchronized
    internal fun migrateShortcut(context: Context) {
        try {
            db?.rawQuery("SELECT * FROM $TABLE_CUSTOM ORDER BY CUSTOM_NUMBER", null)?.let {
                // The loop runs count times and advances in finally, so a row that throws is
                // skipped instead of stalling the cursor.
                it.moveToFirst()

                val list = ArrayList<ShortcutData>()

                repeat(it.count) { _ ->

                    try {
                        val number = if (it.isNull(it.getColumnIndex("CUSTOM_NUMBER"))) null else it.getInt(it.getColumnIndex("CUSTOM_NUMBER"))
                        val name = if (it.isNull(it.getColumnIndex("CUSTOM_NAME"))) null else it.getString(it.getColumnIndex("CUSTOM_NAME"))
                        val mode = if (it.isNull(it.getColumnIndex("CUSTOM_MODE"))) null else it.getInt(it.getColumnIndex("CUSTOM_MODE"))
                        var pack = if (it.isNull(it.getColumnIndex("CUSTOM_PACKAGE"))) null else it.getString(it.getColumnIndex("CUSTOM_PACKAGE"))
                        val icon = if (it.isNull(it.getColumnIndex("CUSTOM_ICON"))) null else it.getString(it.getColumnIndex("CUSTOM_ICON"))

                        // Only slots 1 to 5 with a non-blank package are kept. For example, number
                        // 3 maps to Tiles.SHORTCUT_2, while 0, 6 or a null package drops the row.
                        if (number != null && number in 1..5 && !pack.isNullOrBlank()) {
                            val customType = when (number) {
                                1 -> Tiles.SHORTCUT_0
                                2 -> Tiles.SHORTCUT_1
                                3 -> Tiles.SHORTCUT_2
                                4 -> Tiles.SHORTCUT_3
                                5 -> Tiles.SHORTCUT_4
                                else -> null
                            }

                            if (customType != null) {
                                // The ALL_APPS package overrides mode, so such a row becomes an
                                // app drawer whatever its mode is.
                                val shortcutType = if (pack == AppsConstant.ALL_APPS) {
                                    ShortcutType.APPS_DRAWER
                                } else {
                                    if (mode == 0) {
                                        ShortcutType.APPS
                                    } else if (mode == 1) {
                                        ShortcutType.SETTINGS
                                    } else if (mode == 2) {
                                        if (!URLUtil.isValidUrl(pack)) pack = "https://$pack"
                                        ShortcutType.BOOKMARKS
                                    } else if (mode == 3) {
                                        // For mode 3 the package column holds a number. "1" gives
                                        // ETC_VIDEO, and text that isn't a number parses to -1,
                                        // which maps to null.
                                        val packInt = try { pack.toInt() } catch (e: Exception) { -1 }
                                        when (packInt) {
                                            0 -> ShortcutType.ETC_CAMERA
                                            1 -> ShortcutType.ETC_VIDEO
                                            2 -> ShortcutType.ETC_SCREENSHOT
                                            else -> null
                                        }
                                    } else null
                                }

                                // Here `it` is the shortcut type, not the cursor. A null type,
                                // from an unknown mode or number, adds nothing.
                                shortcutType?.let {
                                    list.add(ShortcutData(customType, it, icon, name, pack, null))
                                }
                            }
                        }
                    } catch (ex: Exception) {
                    } finally {
                        it.moveToNext()
                    }
                }

                if (list.isNotEmpty()) {
                    // Converted rows are written in one batch, and only if at least one survived.
                    AppDatabase.getInstance(context).shortcutDao.insert(list)
                }

                it.close()
            }
        } catch (ex: Exception) {
        } finally {
            // Tables are dropped and the connection closed whether conversion succeeded, failed or
            // found no cursor. This means the migration runs at most once.
            dropAllTables()
            db?.close()
        }
    }

    private fun dropAllTables() {
        Func.tr { db?.let {
            it.execSQL("DROP TABLE IF EXISTS '$TABLE_CUSTOM'")
            it.execSQL("DROP TABLE IF EXISTS '$TABLE_VOLUME_PRESET'")
        } }
    }

    private inner class MySQLiteOpenHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) { }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
    }
}

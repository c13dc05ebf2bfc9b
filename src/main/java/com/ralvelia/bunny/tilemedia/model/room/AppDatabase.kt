/*
 * A Room database with two tables, SHORTCUT and PRESET, opened through a lazily built process-wide
 * singleton. The first caller of getInstance builds it under a lock, and later callers reuse the
 * same object. When Room first creates the database file, a callback fills in default presets on a
 * background thread. Non-primitive column types go through RoomTypeConverter.
 */
package com.ralvelia.bunny.tilemedia.model.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.model.room.utils.PresetDataUtil
import com.ralvelia.bunny.tilemedia.model.room.utils.RoomTypeConverter

/**
 * Any change to these entities' columns needs a higher version and a migration, or Room refuses to
 * open an existing file.
 */
@Database(version = 1, entities = [ShortcutData::class, PresetData::class])
@TypeConverters(RoomTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract val shortcutDao: ShortcutDao
    abstract val presetDao: PresetDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the lock-free path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): AppDatabase {
            // The check is done twice: once without the lock for speed, and again inside it, so
            // two racing threads cannot build two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // The application context keeps the long-lived singleton from holding on to an
            // Activity.
            return Room.databaseBuilder(context.applicationContext,
                AppDatabase::class.java, "tile_extension.db"
            ).addCallback(object: RoomDatabase.Callback() {
                // Room calls onCreate only the first time the file is created, not on every later
                // open, so defaults are written once.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    // Fill in the default presets off the main thread once the database is created
                    Func.ioThread {
                        PresetDataUtil.resetPresetData(context, getInstance(context))
                    }
                }
            }).build()
        }
    }
}

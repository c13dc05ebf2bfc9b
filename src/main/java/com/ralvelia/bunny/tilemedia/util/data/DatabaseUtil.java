/*
 * Stores the app's purchase flags, volume presets and custom tile shortcuts in one SQLite database
 * with three tables. The inner helper creates the tables and seeds four presets the first time the
 * database is created. Each public method opens a database from that helper into the shared db
 * field, runs its statements, and closes it. Each one catches every exception and returns a
 * default value instead. Preset rows and tile rows are keyed by their NUMBER and CUSTOM_NUMBER
 * columns. No column is declared unique, so the delete-then-insert steps in the setters are what
 * keep a key to a single row.
 */
package com.ralvelia.bunny.tilemedia.util.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The shared db field is reassigned by every call, including the nested calls that
 * setVolumePresetItemList makes. After any of them it holds the handle opened most recently.
 */
public class DatabaseUtil {
    /*  1, Log Tag         */ private final String TAG = "DatabaseUtil";
    /*  2, Database Version*/ private final int DB_VERSION = 30;
    /*  3, Database Name   */ private final String DB_NAME = "TILE_EXTENSION";
    /*  4, Database Table  */ private final String TABLE_VOLUME_PRESET    = "VOLUME_PRESET";
    /*  5, Database Column */ private final String COLUMN_INDEX          = "NUMBER",
                                                   COLUMN_NAME           = "NAME",
                                                   COLUMN_DISTURB_MODE   = "DISTURB_MODE",
                                                   COLUMN_MEDIA_VOLUME   = "MEDIA_VOLUME",
                                                   COLUMN_ALARM_VOLUME   = "ALARM_VOLUME",
                                                   COLUMN_RING_VOLUME    = "RING_VOLUME",
                                                   COLUMN_VIBRATE_MODE   = "VIBRATE_MODE";
    /*  6, Create Table    */ private final String CREATE_TABLE_VOLUME_PRESET =
                                            "CREATE TABLE IF NOT EXISTS " + TABLE_VOLUME_PRESET +
                                            " (" + COLUMN_INDEX        + " INTEGER NOT NULL" +
                                            "," + COLUMN_NAME          + " TEXT NOT NULL" +
                                            "," + COLUMN_DISTURB_MODE  + " INTEGER" +
                                            "," + COLUMN_MEDIA_VOLUME  + " INTEGER" +
                                            "," + COLUMN_ALARM_VOLUME  + " INTEGER" +
                                            "," + COLUMN_RING_VOLUME   + " INTEGER" +
                                            "," + COLUMN_VIBRATE_MODE  + " INTEGER" + ")";
    /*  7, Purchase        */ private final String TABLE_PURCHASE           = "PURCHASE",
                                                   COLUMN_PURCHASE_TYPE     = "PURCHASE_TYPE",
                                                   COLUMN_PURCHASE_BOOLEAN  = "PURCHASE_BOOLEAN";
    /*  8, Create Table    */ private final String CREATE_TABLE_PURCHASE =
                                            "CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE +
                                            " (" + COLUMN_PURCHASE_TYPE      + " INTEGER NOT NULL" +
                                            "," + COLUMN_PURCHASE_BOOLEAN    + " INTEGER NOT NULL)";
    /*  9, Custom Tile     */ private final String TABLE_CUSTOM            = "CUSTOM_TILE",
                                                   COLUMN_CUSTOM_NUMBER     = "CUSTOM_NUMBER",
                                                   COLUMN_CUSTOM_NAME       = "CUSTOM_NAME",
                                                   COLUMN_CUSTOM_MODE       = "CUSTOM_MODE",
                                                   COLUMN_CUSTOM_VALUE      = "CUSTOM_PACKAGE",
                                                   COLUMN_CUSTOM_ICON       = "CUSTOM_ICON",
                                                   COLUMN_CUSTOM_VALUE_2    = "CUSTOM_PACKAGE_2";
    /* 10, Create Table    */ private final String CREATE_TABLE_CUSTOM =
                                            "CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOM +
                                            " (" + COLUMN_CUSTOM_NUMBER + " INTEGER NOT NULL" +
                                            "," + COLUMN_CUSTOM_NAME    + " TEXT NOT NULL" +
                                            "," + COLUMN_CUSTOM_MODE    + " INTEGER NOT NULL" +
                                            "," + COLUMN_CUSTOM_VALUE   + " TEXT NOT NULL" +
                                            "," + COLUMN_CUSTOM_ICON    + " TEXT NOT NULL" +
                                            "," + COLUMN_CUSTOM_VALUE_2 + " TEXT)";
    /* 11, Others          */ private MySQLiteOpenHelper helper; private SQLiteDatabase db;

    /**
     * Only the helper is built here. SQLiteOpenHelper opens the database, and runs onCreate or
     * onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseUtil(Context context) {
        helper = new MySQLiteOpenHelper(context);
    }

    private class MySQLiteOpenHelper extends SQLiteOpenHelper {
        Context context;

        MySQLiteOpenHelper(Context c) {
            // Raising DB_VERSION above the version stored on the device makes the framework call
            // onUpgrade on the next open.
            super(c, DB_NAME, null, DB_VERSION);
            context = c;
        }
        /**
         * The tables must exist before initDB runs, because initDB first counts the preset table's
         * rows.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_PURCHASE);
            db.execSQL(CREATE_TABLE_VOLUME_PRESET);
            db.execSQL(CREATE_TABLE_CUSTOM);
            initDB(db);
        }
        /**
         * Every CREATE statement uses IF NOT EXISTS, so an upgrade keeps existing tables and rows
         * as they are. A table that already exists keeps its old columns. Presets are seeded again
         * only if the preset table is empty.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
        private void initDB(SQLiteDatabase db) {
            // This takes the db passed to onCreate rather than the field, since the helper is
            // still opening the database at this point.
            int total = getCount(db, TABLE_VOLUME_PRESET);
            // Seeding only into an empty table keeps repeated onCreate calls from onUpgrade from
            // adding duplicate presets.
            if (total == 0) {
                ContentValues contentValues;
                // The array slots map, in order, to disturb mode, media, alarm and ring volume,
                // then vibrate mode; each value is stored as given, including -1. The presets get
                // NUMBER 0 to 3, which matches the contiguous numbering that
                // getVolumePresetNextIndex relies on.
                contentValues = getPresetValues(0, context.getResources().getString(R.string.preset_ex_0), new int[]{0, 0, 0, 0, -1});
                db.insert(TABLE_VOLUME_PRESET, null, contentValues);

                contentValues = getPresetValues(1, context.getResources().getString(R.string.preset_ex_1), new int[]{-1, 0, 0, 0, -1});
                db.insert(TABLE_VOLUME_PRESET, null, contentValues);

                contentValues = getPresetValues(2, context.getResources().getString(R.string.preset_ex_2), new int[]{-1, 1, 1, 1, -1});
                db.insert(TABLE_VOLUME_PRESET, null, contentValues);

                // This preset takes each stream's maximum volume from the device, so its stored
                // values differ between devices.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int media = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int alarm = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int ring = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

                contentValues = getPresetValues(3, context.getResources().getString(R.string.preset_ex_3), new int[]{-1, media, alarm, ring, -1});
                db.insert(TABLE_VOLUME_PRESET, null, contentValues);
            }
        }
        /**
         * Needs a value array of at least five entries. A shorter array throws, and the method
         * then returns null.
         */
        private ContentValues getPresetValues(int index, String name, int[] value) {
            ContentValues contentValues = null;
            try {
                contentValues = new ContentValues();
                contentValues.put(COLUMN_INDEX, index);
                contentValues.put(COLUMN_NAME, name);
                contentValues.put(COLUMN_DISTURB_MODE, value[0]);
                contentValues.put(COLUMN_MEDIA_VOLUME, value[1]);
                contentValues.put(COLUMN_ALARM_VOLUME, value[2]);
                contentValues.put(COLUMN_RING_VOLUME, value[3]);
                contentValues.put(COLUMN_VIBRATE_MODE, value[4]);
            } catch (Exception ignore) { contentValues = null; }
            return contentValues;
        }
    }

    /**
     * The result is true only if a row for this type exists and its flag is 1. With no row,
     * moveToFirst fails, the getInt call throws, and the catch returns false. A read error also
     * returns false.
     */
    public boolean getPurchased(int index) {
        boolean purchased = true;
        try {
            db = helper.getReadableDatabase();

            String sql = "SELECT * FROM " + TABLE_PURCHASE + " WHERE " + COLUMN_PURCHASE_TYPE + "=" + index;
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            // Only the stored value 1 counts as purchased; every other integer gives false.
            purchased = cursor.getInt(cursor.getColumnIndex(COLUMN_PURCHASE_BOOLEAN)) == 1;

            cursor.close();
            db.close();
        } catch (Exception e) {
            purchased = false;
        }
        return purchased;
    }
    /**
     * Deleting before inserting leaves at most one row per type for this method's writes. Errors
     * are swallowed, so a failed write leaves the previous flag or no row at all.
     */
    public void setPurchased(int type, boolean purchased) {
        try {
            db = helper.getWritableDatabase();

            String sql = "DELETE FROM " + TABLE_PURCHASE + " WHERE " + COLUMN_PURCHASE_TYPE + "=" + type;
            db.execSQL(sql);

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PURCHASE_TYPE, type);
            contentValues.put(COLUMN_PURCHASE_BOOLEAN, purchased ? 1 : 0);
            db.insert(TABLE_PURCHASE, null, contentValues);

            db.close();
        } catch (Exception ignore) { }
    }

    /**
     * Returns the number of preset rows and uses it as the next index. That holds only while
     * indices run 0..n-1 without gaps. For example, after the four seeded presets (0 to 3) it
     * returns 4. Any error returns 0.
     */
    public int getVolumePresetNextIndex() {
        int cnt = 0;
        try {
            db = helper.getReadableDatabase();

            String sql = "SELECT " + COLUMN_INDEX + " FROM " + TABLE_VOLUME_PRESET;
            Cursor cursor = db.rawQuery(sql, null);
            cnt = cursor.getCount();

            cursor.close();
            db.close();
        } catch (Exception ignore) { cnt = 0; }
        return cnt;
    }
    /**
     * Rows come back sorted by NUMBER. If an exception occurs partway, the rows already added are
     * still returned, so a failure can give a partial or empty list.
     */
    public List<VolumePresetItem> getVolumePresetItemList() {
        List<VolumePresetItem> list = new ArrayList<>();
        try {
            db = helper.getReadableDatabase();

            String sql = "SELECT * FROM " + TABLE_VOLUME_PRESET + " ORDER BY " + COLUMN_INDEX;
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            for (int i = 0; i< cursor.getCount(); i++) {
                list.add(new VolumePresetItem(
                        cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX)),                     // Index
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),                   // Name
                        new int[] {                                                             // Value
                                cursor.getInt(cursor.getColumnIndex(COLUMN_DISTURB_MODE)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_MEDIA_VOLUME)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_ALARM_VOLUME)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_RING_VOLUME)),
                                cursor.getInt(cursor.getColumnIndex(COLUMN_VIBRATE_MODE))
                        }));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } catch (Exception ignore) { }

        return list;
    }
    /**
     * Replaces the whole table and renumbers the presets from 0 in list order. Each item's own
     * index is ignored. For example, items stored as 0, 2 and 5 come back as 0, 1 and 2. The
     * delete and the inserts run as separate statements with no transaction, so a failure partway
     * leaves only the rows inserted so far. The result ignores each insertVolumePreset return
     * value, so it can be true even when some inserts failed.
     */
    public boolean setVolumePresetItemList(List<VolumePresetItem> list) {
        boolean success = false;
        try {
            db = helper.getWritableDatabase();

            String sql = "DELETE FROM " + TABLE_VOLUME_PRESET;
            db.execSQL(sql);

            int number = 0;
            Iterator<VolumePresetItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                VolumePresetItem item = iterator.next();
                // Each call opens and closes its own writable database and overwrites the db
                // field. The close after the loop therefore acts on the handle left by the last
                // insert.
                insertVolumePreset(number++, item.name, item.value);
            }

            db.close();
            success = true;
        } catch (Exception ignore) { }
        return success;
    }
    /**
     * The index is not checked against existing rows, so a caller can create two presets with the
     * same NUMBER. The value array needs at least five entries; a shorter one makes the method
     * return false.
     */
    public boolean insertVolumePreset(int index, String name, int[] value) {
        boolean success = true;
        try {
            db = helper.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_INDEX, index);
            contentValues.put(COLUMN_NAME, name);
            contentValues.put(COLUMN_DISTURB_MODE, value[0]);
            contentValues.put(COLUMN_MEDIA_VOLUME, value[1]);
            contentValues.put(COLUMN_ALARM_VOLUME, value[2]);
            contentValues.put(COLUMN_RING_VOLUME, value[3]);
            contentValues.put(COLUMN_VIBRATE_MODE, value[4]);
            db.insert(TABLE_VOLUME_PRESET, null, contentValues);
            db.close();
        } catch (Exception ignore) { success = false; }
        return success;
    }
    public boolean updateVolumePreset(int index, String name, int[] value) {
        boolean success = true;
        try {
            db = helper.getWritableDatabase();

            // The name is bound as an argument so quotes in it cannot break the statement
            String sql = "UPDATE " + TABLE_VOLUME_PRESET + " SET " +
                    COLUMN_NAME + "=?," +
                    COLUMN_DISTURB_MODE + "=" + value[0] + "," +
                    COLUMN_MEDIA_VOLUME + "=" + value[1] + "," +
                    COLUMN_ALARM_VOLUME + "=" + value[2] + "," +
                    COLUMN_RING_VOLUME + "=" + value[3] + "," +
                    COLUMN_VIBRATE_MODE + "=" + value[4] +
                    " WHERE " + COLUMN_INDEX + "=" + index;
            // String.valueOf turns a null name into the text "null" before binding. The update
            // changes every row with this NUMBER, and it still returns true when no row matches.
            db.execSQL(sql, new Object[]{String.valueOf(name)});
            db.close();
        } catch (Exception ignore) { success = false; }
        return success;
    }

    /**
     * Returns null when no preset has this index.
     */
    public VolumePresetItem getVolumePreset(int index) {
        // If several rows share the index, the first row the query returns is used.
        VolumePresetItem item = null;
        try {
            db = helper.getReadableDatabase();

            String sql = "SELECT * FROM " + TABLE_VOLUME_PRESET + " WHERE " + COLUMN_INDEX + "=" + index;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst())
                item = new VolumePresetItem(
                    cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX)),                     // Index
                    cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),                   // Name
                    new int[] {                                                             // Value
                            cursor.getInt(cursor.getColumnIndex(COLUMN_DISTURB_MODE)),
                            cursor.getInt(cursor.getColumnIndex(COLUMN_MEDIA_VOLUME)),
                            cursor.getInt(cursor.getColumnIndex(COLUMN_ALARM_VOLUME)),
                            cursor.getInt(cursor.getColumnIndex(COLUMN_RING_VOLUME)),
                            cursor.getInt(cursor.getColumnIndex(COLUMN_VIBRATE_MODE))
                    });
            cursor.close();
            db.close();
        } catch (Exception ignore) { item = null; }
        return item;
    }

    /**
     * A non-null item replaces the row stored under number with one keyed by item.getNumber(). If
     * the two differ, the row moves to the new number. CUSTOM_PACKAGE_2 is written only for modes
     * 3 and 4, and stays null for the others.
     */
    public boolean setCustomTile(ShortcutItem item, int number, boolean isRemoved) {
        // Returns true when the statements ran without an exception, whichever branch was taken.
        boolean success = false;
        try {
            db = helper.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            // Only the row under number is deleted. For example, an item numbered 5 saved with
            // number 2 deletes row 2 and inserts a row 5. A row already stored under 5 stays, so
            // two rows can then share that number.
            if (item != null) {
                // Delete
                db.execSQL("DELETE FROM " + TABLE_CUSTOM + " WHERE " + COLUMN_CUSTOM_NUMBER + "=" + number);
                // Add
                contentValues.put(COLUMN_CUSTOM_NUMBER, item.getNumber());
                contentValues.put(COLUMN_CUSTOM_NAME, item.getName());
                contentValues.put(COLUMN_CUSTOM_MODE, item.getMode());
                contentValues.put(COLUMN_CUSTOM_VALUE, item.getValue());
                // Modes 3 and 4 keep a second value, which getCustomTile reads back for them.
                if (item.getMode() == 3 || item.getMode() == 4)
                    contentValues.put(COLUMN_CUSTOM_VALUE_2, item.getValue2());
                // The CREATE statement declares the name, mode, value and icon columns NOT NULL. A
                // null from any of these getters makes the insert fail, and with no exception
                // raised the method still returns true.
                contentValues.put(COLUMN_CUSTOM_ICON, item.getIcon());
                db.insert(TABLE_CUSTOM, null, contentValues);

            } else if (item == null || !isRemoved) {
                // Delete
                db.execSQL("DELETE FROM " + TABLE_CUSTOM + " WHERE " + COLUMN_CUSTOM_NUMBER + "=" + number);
                // Add an empty placeholder unless the tile was removed
                if (!isRemoved) {
                    // The placeholder uses mode -1. getCustomTile has no branch for that mode and
                    // returns null for it, while getCustomTileList still includes the row.
                    contentValues.put(COLUMN_CUSTOM_NUMBER, number);
                    contentValues.put(COLUMN_CUSTOM_NAME, "");
                    contentValues.put(COLUMN_CUSTOM_MODE, -1);
                    contentValues.put(COLUMN_CUSTOM_VALUE, "");
                    contentValues.put(COLUMN_CUSTOM_VALUE_2, "");
                    contentValues.put(COLUMN_CUSTOM_ICON, "");
                    db.insert(TABLE_CUSTOM, null, contentValues);
                }
            }

            db.close();
            success = true;
        } catch (Exception e) { }
        return success;
    }
    /**
     * Returns null when there is no row, when the mode is -1 or any mode other than 0 to 4, when a
     * mode-0 package is not installed, or on any error.
     */
    public ShortcutItem getCustomTile(Context context, int number) {
        ShortcutItem item = null;
        try {
            db = helper.getReadableDatabase();

            String sql = "SELECT * FROM " + TABLE_CUSTOM + " WHERE " + COLUMN_CUSTOM_NUMBER + "=" + number;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                int rNumber = cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM_NUMBER));
                String rName = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_NAME));
                int rMode = cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM_MODE));
                String rValue = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_VALUE));
                String rValue2 = "";
                // A separate try means a failed read of the second value leaves it at "" instead
                // of abandoning the whole row.
                try { rValue2 = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_VALUE_2)); } catch (Exception ignore) { }
                String rIcon = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_ICON));

                if (rMode == 0) {
                    // The all-apps value is not a package name, so it skips the installed-package
                    // check.
                    if (rValue.equals(AppsConstant.ALL_APPS))
                        item = new ShortcutItem(rNumber, rName, rMode, rValue, rIcon);
                    else {
                        boolean isAppExist;
                        // getPackageInfo throws NameNotFoundException for a package that is not
                        // installed, which drops the shortcut by leaving item null.
                        try { context.getPackageManager().getPackageInfo(rValue, PackageManager.GET_ACTIVITIES); isAppExist = true; }
                        catch (PackageManager.NameNotFoundException e) { isAppExist = false; }
                        if (isAppExist)
                            item = new ShortcutItem(rNumber, rName, rMode, rValue, rIcon);
                    }
                } else if (rMode == 4) {
                    // Modes 3 and 4 use the six-argument constructor that carries the second
                    // value, the one setCustomTile writes only for these modes.
                    item = new ShortcutItem(rNumber, rName, rMode, rValue, rValue2, rIcon);
                } else if (rMode == 1)
                    item = new ShortcutItem(rNumber, rName, rMode, rValue, rIcon);
                else if (rMode == 2)
                    item = new ShortcutItem(rNumber, rName, rMode, rValue, rIcon);
                else if (rMode == 3)
                    item = new ShortcutItem(rNumber, rName, rMode, rValue, rValue2, rIcon);
            }
            cursor.close();
            db.close();
        } catch (Exception ignore) { item = null; }
        return item;
    }
    /**
     * Returns null, not an empty list, when the table has no rows or on error; callers must check
     * for null. Unlike getCustomTile, this method does not read the second value, check packages
     * or filter by mode, so placeholder rows with mode -1 are included.
     */
    public ArrayList<ShortcutItem> getCustomTileList() {
        ArrayList<ShortcutItem> list = null;
        try {
            list = new ArrayList<>();

            db = helper.getReadableDatabase();

            String sql = "SELECT * FROM " + TABLE_CUSTOM + " ORDER BY " + COLUMN_CUSTOM_NUMBER;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    int rNumber = cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM_NUMBER));
                    String rName = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_NAME));
                    int rMode = cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM_MODE));
                    String rValue = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_VALUE));
                    String rIcon = cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_ICON));
                    ShortcutItem item = new ShortcutItem(rNumber, rName, rMode, rValue, rIcon);
                    list.add(item);
                    cursor.moveToNext();
                }
            } else list = null;

            cursor.close();
            db.close();
        } catch (Exception ignore) { list = null; }
        return list;
    }

    // Extra
    private int getCount(SQLiteDatabase db, String tableName) {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, tableName);
    }
}

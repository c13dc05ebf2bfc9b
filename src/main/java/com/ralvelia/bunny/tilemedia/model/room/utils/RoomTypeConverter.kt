/*
 * Lets Room store string lists, enum values and integer maps as text columns. Lists and maps go
 * through Gson JSON, while the Tiles and ShortcutType enums are stored by their constant names.
 */
package com.ralvelia.bunny.tilemedia.model.room.utils

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

class RoomTypeConverter {

    private val gson = Gson()

    @TypeConverter
    fun fromStringToList(value: String): List<String>? {
        return gson.fromJson(value, object : TypeToken<List<String>>() {}.type)
    }

    @TypeConverter
    fun fromMutableListToString(list: List<String>?): String = gson.toJson(list)


    /**
     * valueOf throws IllegalArgumentException when a stored name has no matching Tiles constant.
     */
    @TypeConverter
    fun fromStringToTiles(value: String): Tiles = Tiles.valueOf(value)

    @TypeConverter
    fun fromTilesToString(tile: Tiles): String = tile.name

    @TypeConverter
    fun fromStringToShortcutType(value: String): ShortcutType = ShortcutType.valueOf(value)

    @TypeConverter
    fun fromShortcutTypeToString(type: ShortcutType): String = type.name

    @TypeConverter
    fun fromStringToMap(value: String): Map<Int, Int> {
        // JSON object keys are always strings, and this TypeToken lets Gson parse them back into
        // Int keys.
        val mapType = object : TypeToken<Map<Int, Int>>() {}.type
        return Gson().fromJson(value, mapType)
    }

    @TypeConverter
    fun fromMapToString(map: Map<Int, Int>?): String {
        return Gson().toJson(map)
    }

}

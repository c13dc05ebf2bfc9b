/*
 * The shortcut stored for one tile. TILE is the primary key, so each tile has at most one row, and
 * a REPLACE insert overwrites that tile's previous shortcut. The row holds a type, an optional
 * icon, a name, one data string and a list of strings. Equality and hashing cover all six
 * properties.
 */
package com.ralvelia.bunny.tilemedia.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

@Entity(tableName = "SHORTCUT")
data class ShortcutData(
    @PrimaryKey
    @ColumnInfo(name = "TILE")
    val tile: Tiles,

    @ColumnInfo(name = "TYPE")
    var type: ShortcutType,

    @ColumnInfo(name = "ICON")
    var icon: String? = null,

    @ColumnInfo(name = "NAME")
    var name: String? = null,

    @ColumnInfo(name = "DATA")
    var data: String? = null,

    @ColumnInfo(name = "DATAS")
    var datas: List<String>? = null
){

    /**
     * Prints the datas list's size, not its items. A null list prints as null.
     */
    override fun toString(): String {
        return "$tile, $type, $icon, $name, $data, ${datas?.size}"
    }

    /**
     * The lists are compared by content, so two separately built lists with the same strings in
     * the same order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShortcutData) return false

        if (tile != other.tile) return false
        if (type != other.type) return false
        if (icon != other.icon) return false
        if (name != other.name) return false
        if (data != other.data) return false
        if (datas != other.datas) return false

        return true
    }

    /**
     * Combines the same six fields as equals, with each null counting as 0, so equal objects
     * always get equal hashes. For each field, result becomes 31 times the previous result plus
     * that field's hash.
     */
    override fun hashCode(): Int {
        var result = tile.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (datas?.hashCode() ?: 0)
        return result
    }
}

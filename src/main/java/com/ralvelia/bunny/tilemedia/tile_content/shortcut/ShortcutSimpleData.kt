/*
 * Carries what a shortcut fragment produces: its type, one optional data string and an optional
 * list of strings.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut

import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

class ShortcutSimpleData(val type: ShortcutType, val data: String?, val datas: List<String>? = null)
{
    override fun toString(): String
    {
        return "type=$type, data=$data, datas(${datas?.size})=$datas"
    }
}

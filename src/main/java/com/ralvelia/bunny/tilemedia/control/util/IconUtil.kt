package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Icon

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType

import java.util.Locale

/**
 * Icons resolve in order: a drawable with the chosen name, then a letter icon for a named app,
 * then the type's default drawable.
 */
object IconUtil {
    /**
     * Drawables offered as shortcut icons are those whose name has this prefix.
     */
    private const val ICON_PREFIX = "tile_icon_"

    /**
     * An app shortcut with a name gets a letter icon drawn from that name; every other case gets
     * the type's default icon.
     */
    fun queryDefaultIcon(context: Context, type: ShortcutType, name: String? = null): Icon? =
        if (type == ShortcutType.APPS && !name.isNullOrEmpty())
            /**
             * The result is a black letter on a transparent bitmap, since a new ARGB_8888 bitmap
             * starts fully transparent.
             */
            Icon.createWithBitmap(textToBitmap(name, Color.BLACK))
        else
            Icon.createWithResource(context, type.defaultIconRes)

    /**
     * A null record gets the NONE type's default icon.
     */
    fun queryIcon(context: Context, data: ShortcutData?): Icon? =
        if (data == null) queryDefaultIcon(context, ShortcutType.NONE)
        else queryIcon(context, data.type, data.name, data.icon)

    /**
     * A chosen icon name wins when a drawable has that name; otherwise the default icon is used.
     */
    fun queryIcon(context: Context, type: ShortcutType, name: String?, iconName: String?): Icon? {
        // getIdentifier returns 0 when nothing matches, and that 0 is what sends the lookup to the
        // default icon.
        val res = getIconRes(context, iconName)
        return if (res != 0) Icon.createWithResource(context, res) else queryDefaultIcon(context, type, name)
    }

    /**
     * The names of the drawables with the icon prefix, in the order of the R.drawable fields.
     */
    fun getAllIconList(): MutableList<String> =
        R.drawable::class.java.fields.map { it.name }.filter { it.startsWith(ICON_PREFIX) }.toMutableList()

    /**
     * 0 when the name is null, empty or names no drawable of this package.
     */
    fun getIconRes(context: Context, name: String?): Int =
        if (name.isNullOrEmpty()) 0
        else context.resources.getIdentifier(name, "drawable", context.packageName)

    /**
     * Draws the first character, upper-cased, centred on a 144x144 ARGB bitmap.
     */
    private fun textToBitmap(text: String, color: Int): Bitmap {
        // A fixed pixel size, not scaled by display density.
        val size = 144
        val paint = Paint().apply {
            isAntiAlias = true
            // 120px text leaves a 12px margin on each side of the 144px square.
            textSize = (size - 24).toFloat()
            this.color = color
            textAlign = Paint.Align.CENTER
            textLocale = Locale.getDefault()
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // x is 72. With an ascent of -90 and a descent of 25, y is 72 - (-65 / 2) = 104.5, which
        // truncates to 104.
        val x = size / 2
        // Moves the baseline down by half of ascent plus descent so the glyph sits vertically
        // centred.
        val y = (x - (paint.descent() + paint.ascent()) / 2).toInt()
        // Only non-empty names reach here, so substring(0, 1) has a character to take. uppercase()
        // can lengthen text, for example "ß" becomes "SS", and only the first letter is drawn.
        Canvas(bitmap).drawText(text.uppercase().substring(0, 1), x.toFloat(), y.toFloat(), paint)
        return bitmap
    }
}

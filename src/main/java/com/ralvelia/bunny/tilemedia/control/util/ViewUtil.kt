/*
 * Converts dp to pixels at the screen density, truncating the result: 3 dp at density 2.625 gives
 * 7 px.
 */
package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context
import android.util.TypedValue

object ViewUtil {

    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}

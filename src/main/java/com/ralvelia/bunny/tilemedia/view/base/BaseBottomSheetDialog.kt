/*
 * Bottom sheet dialog base that forwards to GBottomSheetDialog, defaulting isMatchParent to false
 * and the style to ThemeUtil.getBottomSheetTheme for the context.
 */
package com.ralvelia.bunny.tilemedia.view.base

import android.content.Context

import com.bunnying.library.gbottomsheetdialog.GBottomSheetDialog
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil

open class BaseBottomSheetDialog constructor(
        context: Context,
        isMatchParent: Boolean = false,
        style: Int = ThemeUtil.getBottomSheetTheme(
                context
        )
) : GBottomSheetDialog(context, isMatchParent, style)

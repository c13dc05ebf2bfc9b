/*
 * Stand-in for GBottomSheetDialog of the maker's own library com.bunnying.library, which no registry
 * serves; written from this app's calls: a material bottom sheet, opened whole, optionally as tall as
 * the screen.
 */
package com.bunnying.library.gbottomsheetdialog

import android.content.Context
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

open class GBottomSheetDialog(context: Context, private val isMatchParent: Boolean, style: Int) :
    BottomSheetDialog(context, style) {

    override fun onStart() {
        super.onStart()
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        if (isMatchParent) {
            findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)?.layoutParams?.height =
                ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
}

/*
 * Confirmation dialog for turning a TilePreference on or off. newInstance puts the preference key
 * and the requested state into the arguments and targets the parent preference fragment.
 * onCreateDialog reads the requested state and builds a title of coloured "ON" or "OFF" followed
 * by the tile label at reduced size. For an AlertDialog that title goes into a BaseToolbar;
 * otherwise it is set as a plain title. A positive close hands the requested state to the
 * preference's persistBoolean.
 */
package com.ralvelia.bunny.tilemedia._main._settings.view

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar

class TilePreferenceDialog : PreferenceDialogFragmentCompat() {
    companion object {
        private const val EXTRA_IS_REQUEST_ENABLED = "EXTRA_IS_REQUEST_ENABLED"

        val TAG: String = TilePreferenceDialog::class.java.simpleName

        /**
         * Returns null for a null or blank key. ARG_KEY lets the base class find the preference
         * through the target fragment.
         */
        fun newInstance(parent: PreferenceFragmentCompat, key: String?, isRequestEnabled: Boolean): TilePreferenceDialog? = key?.takeIf { !it.isBlank() }?.let {
            TilePreferenceDialog().apply {
                arguments = Bundle().apply {
                    putString(PreferenceDialogFragmentCompat.ARG_KEY, key)
                    putBoolean(EXTRA_IS_REQUEST_ENABLED, isRequestEnabled)
                }

                setTargetFragment(parent, 1111)
            }
        }
    }

    /**
     * Stays true when the argument is missing.
     */
    private var isRequestEnabled = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isRequestEnabled = arguments?.getBoolean(TilePreferenceDialog.EXTRA_IS_REQUEST_ENABLED, true) ?: true

        return super.onCreateDialog(savedInstanceState).apply {
            val isRequestState = this@TilePreferenceDialog.isRequestEnabled

            window?.setWindowAnimations(R.style.AnimationFadeStyle)

            val stateColor = ContextCompat.getColor(context, if (isRequestState) R.color.colorBlue else R.color.colorRed)
            // Uses the preference's dialog title if it is not blank, otherwise the tile's default
            // label.
            val stateTitle = preference?.dialogTitle?.takeIf { it.isNotBlank() }?.toString()
                ?: Tiles.keyOf(arguments?.getString(ARG_KEY))?.getDefaultLabel(context)

            val subTitleBuilder = SpannableStringBuilder()

            // Arguments are evaluated left to right, so the start is the length before the append
            // and the end is the length after it. For "ON" the span covers 0 to 2, in blue; "OFF"
            // covers 0 to 3, in red.
            subTitleBuilder.setSpan(
                ForegroundColorSpan(stateColor),
                subTitleBuilder.length,
                subTitleBuilder.append(if (isRequestState) "ON" else "OFF").length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            subTitleBuilder.append(" $stateTitle")

            stateTitle
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Func.tr {
                        // Scales everything after the first space. For example, in "OFF Media" the
                        // first space is at index 3, so indices 4 to 9 are drawn at 0.8 size.
                        subTitleBuilder.setSpan(
                            RelativeSizeSpan(0.8f),
                            subTitleBuilder.indexOf(" ") + 1,
                            subTitleBuilder.length,
                            0
                        )
                    }
                }

            Func.tr {
                // An AlertDialog gets a toolbar title carrying the preference's dialog icon; any
                // other dialog gets the styled text as its title.
                if (this is AlertDialog)
                    setCustomTitle(
                        BaseToolbar(context).apply {
                            setNavigationIcon(preference.dialogIcon)
                            title = subTitleBuilder
                        }
                    )
                else
                    setTitle(subTitleBuilder)
            }
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        (preference as TilePreference?)?.let {
            if (positiveResult)
                // Only a positive result applies the change, and persistBoolean still ignores a
                // state that is unchanged or unknown.
                it.persistBoolean(isRequestEnabled)
        }
    }
}

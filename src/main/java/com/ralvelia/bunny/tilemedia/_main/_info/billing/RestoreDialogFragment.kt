/*
 * Shows a dialog that reports which of two products the user owns: remove-ads and volume preset.
 * Each product has a row with a fixed icon and title, plus a status icon that turns to checked or
 * cancel. A billing processor starts when the dialog is shown and is released on dismiss. When it
 * is ready, and on each refresh from the toolbar menu, refreshBilling reloads owned purchases,
 * sets both status icons and shows a success or failure toast.
 */
package com.ralvelia.bunny.tilemedia._main._info.billing

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.BillUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog

class RestoreDialogFragment : DialogFragment() {

    companion object {
        val TAG : String = RestoreDialogFragment::class.java.simpleName

        fun newInstance(

        ) : RestoreDialogFragment {
            val fragment = RestoreDialogFragment()

            val b = Bundle()
            // The bundle is empty but is still set, so arguments is non-null even though nothing
            // reads it.
            fragment.arguments = b

            return fragment
        }
    }

    inner class RestoreDialog(context: Context
    ) : BaseDialog(context, ThemeUtil.getDialogSecondaryTheme(context)), BillingProcessor.IBillingHandler {

        private val v = View.inflate(context, R.layout.dialog_restore, null)
        /**
         * Null until the dialog is shown; the toolbar refresh passes this field in as it stands at
         * click time.
         */
        var bp : BillingProcessor? = null

        init {
            setView(v)
            // The positive button's listener does nothing of its own.
            setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok)) { _, _ -> }

            v.findViewById<BaseToolbar>(R.id.toolbar)?.apply {
                setOnMenuItemClickListener {
                    if (it?.itemId == R.id.action_refresh) {
                        // Before the dialog has been shown the field is null, so this refresh ends
                        // in the failure toast.
                        refreshBilling(bp)
                    }
                    // Returning true marks every menu item click as handled, not only refresh.
                    true
                }
            }

            // Only the fixed icon and title are set here; the status icon, icon1, is set by
            // refreshBilling.
            v.findViewById<View>(R.id.viewRestoreAds)?.apply {
                findViewById<AppCompatImageView>(android.R.id.icon)?.apply {
                    setImageResource(R.drawable.ic_adblock_red_24dp)
                }
                findViewById<AppCompatTextView>(android.R.id.text1)?.apply {
                    setText(R.string.title_ads)
                }
            }
            v.findViewById<View>(R.id.viewRestorePreset)?.apply {
                findViewById<AppCompatImageView>(android.R.id.icon)?.apply {
                    setImageResource(R.drawable.ic_volume_preset_black_24dp)
                }
                findViewById<AppCompatTextView>(android.R.id.text1)?.apply {
                    setText(R.string.label_volume_preset)
                }
            }

            setOnShowListener {
                findViewById<ContentLoadingProgressBar>(R.id.progress)?.show()

                bp = BillUtil.runInstance(context, this)
            }
            setOnDismissListener {
                BillUtil.release(bp)
            }
        }

        override fun onBillingInitialized() {
            // The progress bar is hidden only after the refresh has returned.
            refreshBilling(bp)

            findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
        }

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {}

        override fun onBillingError(errorCode: Int, error: Throwable?) {}

        override fun onPurchaseHistoryRestored() {}

        /**
         * Synchronized on this dialog, so the init callback and a menu refresh cannot update the
         * rows at the same time from different threads.
         */
        @Synchronized
        fun refreshBilling(bp: BillingProcessor?) {
            try {
                // A null or uninitialized processor fails the first test. Because of &&,
                // loadOwnedPurchasesFromGoogle runs only on an initialized processor, and a false
                // result from it also leads to the failure toast. Past this test bp is smart-cast
                // to non-null.
                if (bp?.isInitialized == true && bp.loadOwnedPurchasesFromGoogle()) {
                    // update runs before both isPurchased queries below.
                    BillUtil.update(context, bp)

                    //Remove Ad
                    val isSubscribedRemoveAd = bp.isPurchased(getString(R.string.p_remove_ads))

                    //Preset
                    val isSubscribedPreset = bp.isPurchased(getString(R.string.p_volume_preset))

                    findViewById<View>(R.id.viewRestoreAds)?.apply {
                        findViewById<AppCompatImageView>(android.R.id.icon1)?.apply {
                            setImageResource(
                                    if (isSubscribedRemoveAd)
                                        R.drawable.ic_icons8_repo_checked
                                    else
                                        R.drawable.ic_icons8_repo_cancel
                            )
                        }
                    }
                    findViewById<View>(R.id.viewRestorePreset)?.apply {
                        findViewById<AppCompatImageView>(android.R.id.icon1)?.apply {
                            // The same mapping as the ads row, with the test inverted: owned gives
                            // checked, not owned gives cancel.
                            setImageResource(
                                    if (!isSubscribedPreset)
                                        R.drawable.ic_icons8_repo_cancel
                                    else
                                        R.drawable.ic_icons8_repo_checked
                            )
                        }
                    }

                    GToast.Builder(context).success(R.string.sub_restore).shot()
                }
                else
                    GToast.Builder(context).error(R.string.message_failure).shot()
            }
            catch (e: Exception) {}
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return RestoreDialog(requireContext())
    }
}

/*
 * Shows a bottom sheet that offers the remove-ads purchase and reports it once bought. When the
 * sheet is shown it starts a billing processor with the dialog itself as handler, and releases
 * that processor on dismiss. Once billing is ready, the purchase state of the remove-ads product
 * is saved as the pro flag. If the product is owned, the sheet either closes at once with a toast
 * or turns its button into OK, depending on a flag passed to newInstance. If it is not owned, the
 * button starts the purchase. The fragment's onActivityResult passes results to the dialog's
 * processor.
 */
package com.ralvelia.bunny.tilemedia._main._info.billing

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.BillUtil
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseBottomSheetDialog

class ProDialogFragment : DialogFragment() {

    companion object {
        val TAG : String = ProDialogFragment::class.java.simpleName

        private const val EXTRA_IS_CANCEL_WHEN_PURCHASED = "EXTRA_IS_CANCEL_WHEN_PURCHASED"

        /**
         * The flag goes into the arguments bundle, so the framework restores it when it re-creates
         * the fragment.
         */
        fun newInstance(
                isCancelWhenPurchased: Boolean = false
        ) : ProDialogFragment {
            val fragment = ProDialogFragment()

            val b = Bundle()
            b.putBoolean(EXTRA_IS_CANCEL_WHEN_PURCHASED, isCancelWhenPurchased)
            fragment.arguments = b

            return fragment
        }
    }

    /**
     * Set in onCreateDialog before ProDialog is built and read inside onBillingInitialized.
     */
    private var isCancelWhenPurchased = false

    inner class ProDialog(context: Context
    ) : BaseBottomSheetDialog(context), BillingProcessor.IBillingHandler {

        private val v = View.inflate(context, R.layout.dialog_billing_pro, null)
        /**
         * Null until the sheet is shown; onActivityResult reads it through the fragment's dialog.
         */
        var bp : BillingProcessor? = null

        init {
            setContentView(v)
            setOnShowListener {
                findViewById<ContentLoadingProgressBar>(R.id.progress)?.show()

                // The processor is created on each show, and it calls back into this dialog.
                bp = BillUtil.runInstance(context, this)
            }
            setOnDismissListener {
                BillUtil.release(bp)
            }
        }

        override fun onBillingInitialized() {
            // If the sheet was dismissed before billing came up, nothing is touched, not even the
            // progress bar.
            if (!isShowing)
                return

            //Billing
            bp?.apply {
                if (BillUtil.isAvailable(this)) {
                    //remove ad
                    val adsKey = getString(R.string.p_remove_ads)
                    BillUtil.update(context, this)
                    // The product is checked after update has run on the processor.
                    val isSubscribed = isPurchased(adsKey)

                    // The stored flag follows the current answer both ways, so a product that is
                    // not owned sets it back to false.
                    PreferenceUtil.setPro(context, isSubscribed)

                    if (isSubscribed) {
                        when {
                            isCancelWhenPurchased -> {
                                GToast.Builder(context).info(R.string.sub_restore, Gravity.CENTER).shot()
                                cancel()
                            }

                            else -> {
                                //already subscribed
                                findViewById<AppCompatTextView>(R.id.label)?.setText(R.string.sub_restore)
                                findViewById<AppCompatButton>(R.id.buttonPro)?.apply {
                                    setText(android.R.string.ok)
                                    setOnClickListener {
                                        cancel()
                                    }
                                }
                            }
                        }
                    }
                    else {
                        //not subscribed yet
                        findViewById<AppCompatTextView>(R.id.label)?.setText(R.string.sub_ads)
                        findViewById<AppCompatButton>(R.id.buttonPro)?.apply {
                            setOnClickListener {
                                // Availability is checked again at click time, not only when the
                                // listener was set.
                                if (BillUtil.isAvailable(bp))
                                    // The purchase uses the fragment's host activity.
                                    bp?.purchase(activity, adsKey)
                            }
                        }
                    }
                }
            }
            findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
        }

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            Func.tr {
                // Only the remove-ads product is acted on; other product ids are ignored.
                if (productId == getString(R.string.p_remove_ads)) {
                    PreferenceUtil.setPro(context, true)
                    GToast.Builder(context).heart(R.string.thanks_order).shot()
                    cancel()
                }}
        }

        override fun onBillingError(errorCode: Int, error: Throwable?) {}

        override fun onPurchaseHistoryRestored() {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When arguments is null the flag keeps its default of false.
        arguments?.also {
            isCancelWhenPurchased = it.getBoolean(EXTRA_IS_CANCEL_WHEN_PURCHASED, false)
        }

        return ProDialog(requireContext())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Billing
        var processor : BillingProcessor? = null
        try {
            // The cast throws when dialog is null or is not a ProDialog; the exception is
            // swallowed and processor stays null.
            processor = (dialog as ProDialog).bp
        }
        catch (e : Exception) {}

        // && binds tighter than ||. So super runs when the processor is not available, or when it
        // is non-null and does not take this result. handleActivityResult is only called for an
        // available processor.
        if (!BillUtil.isAvailable(processor) || processor != null && !processor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }
}

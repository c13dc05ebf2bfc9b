/*
 * Shows a bottom-sheet list of in-app donation products and lets the user buy them through an
 * anjlab BillingProcessor. The inner DonateDialog creates the processor when it is shown and
 * releases it when dismissed. Once billing initializes, it consumes any owned donation products,
 * loads their listing details sorted by price and hands them to a RecyclerView adapter. Tapping a
 * row starts a purchase. The result comes back through the fragment's onActivityResult, which
 * forwards it to the dialog's processor, and a finished purchase of a known product is consumed
 * and thanked with a toast.
 */
package com.ralvelia.bunny.tilemedia._main._info.billing

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.BillUtil
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.view.base.BaseBottomSheetDialog
import com.ralvelia.bunny.tilemedia.view.custom.NoItemView
import java.util.Comparator

class DonateDialogFragment : DialogFragment() {
    companion object {
        val TAG: String = DonateDialogFragment::class.java.simpleName

        fun newInstance(): DonateDialogFragment = DonateDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            DonateDialog(requireContext())

    /**
     * The processor is read from the attached dialog; if the cast fails, the exception is
     * swallowed and bp stays null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var bp: BillingProcessor? = null
        try {
            bp = (getDialog() as DonateDialog).bp
        } catch (ignore: Exception) {
        }

        // The result reaches super only when billing is unavailable or the processor declines the
        // request code; a handled purchase result stops here.
        if (!BillUtil.isAvailable(bp) || bp != null && !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private inner class DonateDialog(context: Context) : BaseBottomSheetDialog(context),
            DialogInterface.OnShowListener, DialogInterface.OnDismissListener,
            BillingProcessor.IBillingHandler, Comparator<SkuDetails> {
        private val v = View.inflate(context, R.layout.dialog_billing_donate, null)

        /**
         * Null until the dialog is shown; each showing creates its own processor in onShow and
         * releases it in onDismiss.
         */
        var bp: BillingProcessor? = null

        init {
            setContentView(v)

            setOnShowListener(this)
            setOnDismissListener(this)
        }

        override fun onShow(dialog: DialogInterface?) {
            // The spinner runs until onBillingInitialized hides it.
            findViewById<ContentLoadingProgressBar?>(R.id.progress)?.show()
            bp = BillUtil.runInstance(context, this)
        }

        override fun onDismiss(dialog: DialogInterface?) {
            BillUtil.release(bp)
        }

        /**
         * Calls are serialized on this dialog's monitor; a purchase starts only when billing is
         * available and a product was given.
         */
        @Synchronized
        fun onDonateItemClick(skuDetails: SkuDetails?) {
            if (BillUtil.isAvailable(bp) && skuDetails != null) {
                bp?.purchase(activity, skuDetails.productId)
            }
        }

        override fun onBillingInitialized() {
            // Skips the list setup if the dialog was dismissed before initialization finished; the
            // spinner is hidden even when billing turns out unavailable.
            if (isShowing) {
                bp?.let { bp ->
                    if (BillUtil.isAvailable(bp)) {
                        BillUtil.update(context, bp)

                        // Consume owned donations so they can be bought again
                        val strings = ArrayList<String>()
                        resources.getStringArray(R.array.list_donate_id).forEach {
                            if (bp.isPurchased(it)) bp.consumePurchase(it)
                            strings.add(it)
                        }

                        // Details are sorted ascending by price through compare. A null result
                        // leaves the adapter empty and shows the no-item view.
                        val details = bp.getPurchaseListingDetails(strings)?.sortedWith(this)
                        findViewById<RecyclerView?>(R.id.recycler)?.adapter =
                                DonateRecyclerAdapter(details)
                        // A null list counts as size 0, so null and empty both show the no-item
                        // view.
                        if ((details?.size ?: 0) <= 0) {
                            findViewById<NoItemView?>(R.id.viewNoItem)?.isVisible = true
                        }
                    }
                }

                findViewById<ContentLoadingProgressBar?>(R.id.progress)?.hide()
            }
        }

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            Func.tr {
                // Only the five IDs from string resources are consumed and thanked; any other
                // product ID is ignored. Consuming right away lets the same donation be bought
                // again.
                when (productId) {
                    getString(R.string.p1000),
                    getString(R.string.p2000),
                    getString(R.string.p4500),
                    getString(R.string.p10000),
                    getString(R.string.p15000) -> {
                        bp?.consumePurchase(productId)
                        GToast.Builder(context)
                                .heart(R.string.thanks_donate)
                                .shot()
                    }
                }
            }
        }

        /**
         * Missing details count as price 0 and so sort first. For example, priceLong 2000 against
         * 1000 returns 1, putting 1000 first.
         */
        override fun compare(o1: SkuDetails?, o2: SkuDetails?): Int {
            val price1 = o1?.priceLong ?: 0L
            val price2 = o2?.priceLong ?: 0L
            return when {
                price1 < price2 -> -1
                price1 == price2 -> 0
                else -> 1
            }
        }

        /**
         * Billing errors and history restores are deliberately left without handling.
         */
        override fun onBillingError(errorCode: Int, error: Throwable?) {}

        override fun onPurchaseHistoryRestored() {}

        private inner class DonateRecyclerAdapter(list: List<SkuDetails>?) :
                RecyclerView.Adapter<DonateRecyclerAdapter.Holder>() {
            /**
             * A null list becomes an empty one, so the count is 0.
             */
            private val list: List<SkuDetails> = list ?: mutableListOf()

            override fun getItemCount(): Int = list.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
                    Holder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.item_donate, parent, false)
                    )

            override fun onBindViewHolder(holder: Holder, position: Int) {
                val details: SkuDetails = list[position]
                // Drop the parenthesised suffix from the title, or keep it whole
                val title = try {
                    // For example, "Coffee (App)" has "(" at 7, giving substring(0, 6) = "Coffee".
                    // With no "(", the end index is -2 and substring throws; with "(" at 0 it is
                    // -1 and also throws. In both cases the catch keeps the whole title.
                    details.title.substring(0, details.title.indexOf("(") - 1)
                } catch (e: Exception) {
                    details.title
                }

                holder.title?.text = title
                holder.message?.text = details.description
                holder.price?.text = details.priceText
            }


            inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView),
                    View.OnClickListener {
                /**
                 * Each view is looked up by a platform ID and may be null if the layout lacks it,
                 * which the safe calls in onBindViewHolder allow for.
                 */
                val title: AppCompatTextView? = itemView.findViewById(android.R.id.title)
                val message: AppCompatTextView? = itemView.findViewById(android.R.id.summary)
                val price: AppCompatTextView? = itemView.findViewById(android.R.id.text1)

                init {
                    itemView.setOnClickListener(this)
                }

                override fun onClick(v: View?) {
                    // Passes the product at this holder's current adapter position to
                    // onDonateItemClick.
                    Func.tr { onDonateItemClick(list[adapterPosition]) }
                }
            }
        }
    }
}

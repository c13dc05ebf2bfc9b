/*
 * Shows a dialog that sells the volume preset product and pages through preview images listed
 * under a cloud storage folder. The fragment builds an inner AlertDialog which, each time it is
 * shown, starts a BillingProcessor through BillUtil and lists the "tile/volume_preset" folder,
 * turning each item into a download-URL task for the ViewPager adapter. The buy button stays
 * disabled until billing initializes; if the product is already owned, a restore toast is shown
 * and the dialog closes. Purchase results return through the fragment's onActivityResult, which
 * hands them to the dialog's processor, and dismissal releases that processor.
 */
package com.ralvelia.bunny.tilemedia._main._info.billing

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.bumptech.glide.Glide
import com.bunnying.library.gtoast.GToast
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.BillUtil
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class MoreItemDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MoreItemDialog(requireContext())
    }


    /**
     * The cast throws when the dialog is null or of another type, so bp falls back to null and the
     * result goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bp: BillingProcessor? = try {
            (dialog as MoreItemDialog).bp
        } catch (e: Exception) {
            null
        }

        // Super runs only when BillUtil reports the processor unusable or the processor says the
        // result was not its own.
        if (!BillUtil.isAvailable(bp)
                || bp?.handleActivityResult(requestCode, resultCode, data) == false) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    inner class MoreItemDialog(context: Context) : AlertDialog(context, R.style.BlackDialogTheme), View.OnClickListener, BillingProcessor.IBillingHandler {
        private val v = View.inflate(context, R.layout.activity_billing_item, null)

        /**
         * A new processor is made on each show and released on dismiss; the fragment reads it to
         * route activity results.
         */
        var bp: BillingProcessor? = null

        private var cachedRef : StorageReference? = null

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.buttonCancel -> {
                    onBackPressed()
                }

                R.id.buttonBuy -> {
                    // Taps before initialization do nothing, although the button is also kept
                    // disabled until onBillingInitialized enables it.
                    if (bp != null && bp?.isInitialized == true) {
                        bp?.purchase(activity, getString(R.string.p_volume_preset))
                    }
                }
                else -> {
                }
            }


        }

        init {
            window?.setWindowAnimations(R.style.AnimationFadeStyle)
            setView(v)


            v?.findViewById<AppCompatButton?>(R.id.buttonCancel)?.setOnClickListener(this)
            v?.findViewById<AppCompatButton?>(R.id.buttonBuy)?.apply {
                setOnClickListener(this@MoreItemDialog)
                // This stays false until onBillingInitialized finds the product not yet bought.
                isEnabled = false
            }

            // Billing and the image listing start only once the dialog is visible, so showing it
            // again creates another processor.
            setOnShowListener {
                bp = BillUtil.runInstance(context, this@MoreItemDialog)

                ref.child("volume_preset")?.listAll()?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Each downloadUrl call starts its own request here; the adapter only
                        // attaches listeners to these tasks.
                        val list: ArrayList<Task<Uri>> = ArrayList()
                        task.result?.items?.also { items ->
                            items.forEach{ ref ->
                                list.add(ref.downloadUrl)
                            }

                            findViewById<ViewPager?>(R.id.pager)?.also { pager->
                                OverScrollDecoratorHelper.setUpOverScroll(pager)
                                pager.adapter = PageAdapter(list)

                                val indicator = findViewById<DotsIndicator?>(R.id.indicator)
                                indicator?.apply {
                                    dotsClickable = false
                                    setViewPager(pager)
                                }

                            }
                        }



                    }

                    // This runs whether or not the listing succeeded, so a failed listing leaves
                    // an empty pager with the spinner hidden.
                    findViewById<ContentLoadingProgressBar?>(R.id.progress)?.hide()
                }
            }
            setOnDismissListener {
                BillUtil.release(bp)
            }


        }

        /**
         * Builds the "tile" folder reference on first use and returns the same reference on later
         * reads.
         */
        private val ref: StorageReference
            get() {
                if (cachedRef == null) {
                    cachedRef = FirebaseStorage.getInstance().getReference("tile")
                }
                return cachedRef!!

            }


        override fun onBillingInitialized() {
            BillUtil.update(context, bp)
            // The owned case calls cancel, which also fires the dismiss listener and releases the
            // processor.
            if (bp?.isPurchased(getString(R.string.p_volume_preset)) == true) {
                GToast.Builder(context).success(R.string.sub_restore).shot()
                cancel()
            } else {
                findViewById<AppCompatButton?>(R.id.buttonBuy)?.isEnabled = true
            }
        }

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            Func.tr {
                // Any other product id is ignored, leaving the dialog open and the preset flag
                // unchanged.
                if (productId == getString(R.string.p_volume_preset)) {
                    PreferenceUtil.setPreset(context, true)
                    GToast.Builder(context).heart(R.string.thanks_order).shot()
                    cancel()
                }
            }
        }

        override fun onPurchaseHistoryRestored() {

        }

        override fun onBillingError(errorCode: Int, error: Throwable?) {

        }


        /**
         * One page per URL task; a null list becomes an empty list, giving zero pages.
         */
        inner class PageAdapter (list:ArrayList<Task<Uri>>? = null) : PagerAdapter() {
            private val list = list?: ArrayList()

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // The page key is the image view itself, since instantiateItem returns the view it
                // adds.
                return view == `object`
            }

            override fun getCount() = list.size



            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = AppCompatImageView(container.context)
                val v = view as View

                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The 10 dp padding is converted to pixels and applied on all four sides.
                ViewUtil.dpToPx(v.context, 10).run{
                    v.setPadding(this, this, this, this)
                }



                // If the URL task has already succeeded, the listener runs at once; otherwise the
                // image appears when the URL arrives.
                list[position].addOnSuccessListener {uri ->
                    if (this@MoreItemDialog.isShowing) {
                        Glide.with(this@MoreItemDialogFragment)
                                .load(uri)
                                .centerInside()
                                .into(view)
                    }
                }

                container.addView(v)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // The object is the image view returned by instantiateItem for this position.
                container.removeView(`object` as AppCompatImageView)
            }
        }


    }

    companion object {
        val TAG = MoreItemDialogFragment::class.java.simpleName

        /**
         * The arguments bundle is empty; nothing is read from it.
         */
        fun newInstance(): MoreItemDialogFragment {
            val fragment = MoreItemDialogFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }


}

package com.ralvelia.bunny.tilemedia.control.util

import android.content.Context

import com.anjlab.android.iab.v3.BillingProcessor
import com.ralvelia.bunny.tilemedia.R

/**
 * Every call accepts a null processor and then does nothing or returns false, so callers handle an
 * unavailable billing service the same way.
 */
object BillUtil {

    /**
     * Null when the billing service is not available. The processor binds to it at once and calls
     * the handler's onBillingInitialized when ready.
     */
    fun runInstance(context: Context, handler: BillingProcessor.IBillingHandler): BillingProcessor? =
        if (BillingProcessor.isIabServiceAvailable(context))
            BillingProcessor(
                context, context.getString(R.string.license_key),
                context.getString(R.string.merchant_key), handler
            )
        else null

    fun release(bp: BillingProcessor?) {
        bp?.release()
    }

    /**
     * False both with no processor and before the processor reports that it is initialized.
     */
    fun isAvailable(bp: BillingProcessor?): Boolean = bp?.isInitialized == true

    /**
     * Stores the owned state of both products, false as well as true.
     */
    fun update(context: Context, bp: BillingProcessor?) {
        // Without a processor, the stored flags keep their previous values.
        if (bp == null) return
        PreferenceUtil.setPro(context, bp.isPurchased(context.getString(R.string.p_remove_ads)))
        PreferenceUtil.setPreset(context, bp.isPurchased(context.getString(R.string.p_volume_preset)))
    }
}

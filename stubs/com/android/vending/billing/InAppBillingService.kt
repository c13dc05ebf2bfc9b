/*
 * Stand-in for Google Play's in-app billing service (API 3), the host that the anjlab library
 * (com.anjlab.android.iab.v3:library 1.0.44) binds to with "com.android.vending.billing.InAppBillingService.BIND";
 * no registry serves it. Written from the calls the library makes for this app (getPurchases, getBuyIntent,
 * getSkuDetails, consumePurchase). It answers from its own store of products and purchases, which starts empty
 * (unpaid): only a caller of addProduct or recordPurchase (a test) fills it. It signs nothing, so purchase data
 * that the library checks against the licence key fails that check. The app never registers it: a Robolectric
 * host binds it to the intent (see README).
 */
package com.android.vending.billing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import org.json.JSONObject

import java.text.NumberFormat
import java.util.Currency
import java.util.UUID

class InAppBillingService(private val context: Context) : IInAppBillingService.Stub() {

    companion object {
        const val PACKAGE = "com.android.vending"
        const val ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND"
        const val ACTION_PURCHASE = "com.android.vending.billing.PURCHASE"

        private const val INAPP = "inapp"
        private const val RESULT_OK = 0
        private const val RESULT_ITEM_UNAVAILABLE = 4
        private const val RESULT_ITEM_ALREADY_OWNED = 7
        private const val RESULT_ITEM_NOT_OWNED = 8
    }

    /** Product id to its listing (SKU details JSON), in the order added. */
    private val products = LinkedHashMap<String, JSONObject>()
    /** Product id to the purchase data (JSON) of the purchase that owns it. */
    private val purchases = LinkedHashMap<String, JSONObject>()

    /** Lists an in-app product at a price in micros of the currency (1 000 000 a unit), as Play does. */
    @Synchronized
    fun addProduct(productId: String, title: String, priceMicros: Long, currencyCode: String) {
        val price = NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(currencyCode)
            maximumFractionDigits = currency.defaultFractionDigits
        }.format(priceMicros / 1_000_000.0)
        products[productId] = JSONObject()
            .put("productId", productId).put("type", INAPP).put("title", title).put("description", title)
            .put("price", price).put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
    }

    /** Records that the user owns the product; returns its purchase data (unsigned). */
    @Synchronized
    fun recordPurchase(productId: String): String {
        val data = JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.packageName)
            .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", "").put("purchaseToken", UUID.randomUUID().toString())
        purchases[productId] = data
        return data.toString()
    }

    /**
     * Unlike Play, this puts no INAPP_DATA_SIGNATURE_LIST and no continuation token, so all owned
     * in-app purchases come back in one page, unsigned.
     */
    @Synchronized
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle {
        val owned = if (type == INAPP) purchases.values.toList() else emptyList()
        return Bundle().apply {
            putInt("RESPONSE_CODE", RESULT_OK)
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.map { it.getString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.map { it.toString() }))
        }
    }

    @Synchronized
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val ids = skusBundle?.getStringArrayList("ITEM_ID_LIST") ?: arrayListOf()
        return Bundle().apply {
            putInt("RESPONSE_CODE", RESULT_OK)
            putStringArrayList("DETAILS_LIST",
                ArrayList(ids.mapNotNull { products[it] }.filter { it.getString("type") == type }.map { it.toString() }))
        }
    }

    /** The buy intent opens Play's purchase screen, which only a host plays here. */
    @Synchronized
    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle =
        Bundle().apply {
            when {
                purchases.containsKey(sku) -> putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED)
                products[sku]?.getString("type") != type -> putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE)
                else -> {
                    putInt("RESPONSE_CODE", RESULT_OK)
                    putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                        Intent(ACTION_PURCHASE).setPackage(PACKAGE)
                            .putExtra("productId", sku).putExtra("developerPayload", developerPayload),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
        }

    @Synchronized
    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int =
        purchases.entries.firstOrNull { it.value.getString("purchaseToken") == purchaseToken }
            ?.let { purchases.remove(it.key); RESULT_OK } ?: RESULT_ITEM_NOT_OWNED

    // Not called by the library for this app's calls.

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int =
        throw UnsupportedOperationException()

    override fun stub(apiVersion: Int, packageName: String?, type: String?): Int =
        throw UnsupportedOperationException()

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?,
                                           newSku: String?, type: String?, developerPayload: String?): Bundle =
        throw UnsupportedOperationException()

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?,
                                         developerPayload: String?, extraParams: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?,
                                    extraParams: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?): Int =
        throw UnsupportedOperationException()
}

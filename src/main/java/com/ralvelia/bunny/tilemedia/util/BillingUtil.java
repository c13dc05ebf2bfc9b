/*
 * Asks the in-app billing service whether given products are owned, reports the result to an
 * optional listener and copies it into the local database. loadList checks the remove-ads and
 * volume-preset products, and loadItem checks a single product id. Both build a map of ids set to
 * false and pass it to loadPurchased, which creates a BillingProcessor whose handler fills the map
 * once billing is initialized. Each result or error ends by notifying the listener, when one is
 * set, and by releasing the processor if one was created, so every load uses its own processor for
 * one query.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.os.Handler;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

import java.util.HashMap;
import java.util.Map;

public class BillingUtil {

    private Context context;
    /**
     * Created anew by each loadPurchased call and released when that query finishes or fails.
     */
    private BillingProcessor bp;
    private BillingListener billingListener;

    private final String TAG = "BillingUtil";

    public interface BillingListener {
        public void onGetBilling(Map<String, Boolean> purchasedList);
        public void onGetBillingError();
    }

    /**
     * Without a listener, a load still updates the database but reports nothing.
     */
    public BillingUtil(Context context) {
        this.context = context;
    }

    public BillingUtil(Context context, BillingListener billingListener) {
        this.context = context;
        this.billingListener = billingListener;
    }

    public void loadList() {
        // Both products start as false so the reported map names every queried id even if a lookup
        // is skipped.
        Map<String, Boolean> map = new HashMap<>();
        map.put(context.getString(R.string.p_volume_preset), false);
        map.put(context.getString(R.string.p_remove_ads), false);
        loadPurchased(map);
    }

    public void loadItem(String productId) {
        Map<String, Boolean> map = new HashMap<>();
        map.put(productId, false);
        loadPurchased(map);
    }

    private void loadPurchased(Map<String, Boolean> map) {
        try {
            // When the billing service is unavailable, the error path runs at once and no
            // processor is created.
            if(BillingProcessor.isIabServiceAvailable(context))
                bp = new BillingProcessor(
                        context, context.getString(R.string.license_key),
                        context.getString(R.string.merchant_key), new BillingHandler(map));
            else
                onGetBillingError();
        }
        catch (Exception e) {
            onGetBillingError();
        }
    }

    /**
     * Hands the filled map to the listener, then releases the processor, which served only this
     * query.
     */
    private void onGetBilling(Map<String, Boolean> map) {
        if (billingListener != null)
            billingListener.onGetBilling(map);
        bp.release();
    }

    private void onGetBillingError() {
        if (billingListener != null)
            billingListener.onGetBillingError();
        // bp stays null when the service was unavailable or construction threw, so release is
        // guarded here.
        if (bp != null)
            bp.release();
    }

    private class BillingHandler implements BillingProcessor.IBillingHandler {

        private Map<String, Boolean> map;

        /**
         * Holds the map from the load call; onBillingInitialized overwrites the false placeholders
         * for the ids it recognizes.
         */
        BillingHandler(Map<String, Boolean> map) {
            this.map = map;
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            // Billing recall
        }

        @Override
        public void onPurchaseHistoryRestored() {
            // Billing recall
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            onGetBillingError();
        }

        @Override
        public void onBillingInitialized() {
            try {
                // Only the remove-ads and volume-preset ids are checked, so any other id passed to
                // loadItem is reported as false.
                if (map.containsKey(context.getString(R.string.p_remove_ads))) {
                    boolean isRemoveAdsPurchased = bp.isPurchased(context.getString(R.string.p_remove_ads));
                    map.put(context.getString(R.string.p_remove_ads), isRemoveAdsPurchased);
                    // The database write is posted to a Handler on the current thread's looper, so
                    // it runs after this callback has returned and after the listener has been
                    // told.
                    new Handler().post(new PurchasedStateRunnable(0, isRemoveAdsPurchased));
                }
                if (map.containsKey(context.getString(R.string.p_volume_preset))) {
                    boolean isVolumePresetPurchased = bp.isPurchased(context.getString(R.string.p_volume_preset));
                    map.put(context.getString(R.string.p_volume_preset), isVolumePresetPurchased);
                    new Handler().post(new PurchasedStateRunnable(1, isVolumePresetPurchased));
                }
                onGetBilling(map);
            } catch (Exception e) {
                // Any exception reports an error instead of the partly filled map.
                onGetBillingError();
            }
        }
    }

    /**
     * Copies one product's purchased state into the database, under type 0 for remove ads or type
     * 1 for volume preset.
     */
    private class PurchasedStateRunnable implements Runnable {

        private int type;
        private boolean isPurchased;

        PurchasedStateRunnable(int type, boolean isPurchased) {
            this.type = type;
            this.isPurchased = isPurchased;
        }

        @Override
        public void run() {
            DatabaseUtil db = new DatabaseUtil(context);
            // Writes only when the stored flag differs from the billing result.
            if (isPurchased != db.getPurchased(type))
                db.setPurchased(type, isPurchased);
        }
    }
}

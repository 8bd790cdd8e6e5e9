/*
 * Billing wrapper for a single remove-ad product. Each query looks up that product's index in
 * getProductIds and passes it to an inherited BillingManager operation. initialize only constructs
 * an instance and discards it. getRemoveAdInstance casts whatever BillingManager.getInstance
 * returns, so it relies on that object being the one initialize built.
 */
package jp.ne.norverio.android.gchorda;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class RemoveAdProduct extends BillingManager {
    private List<String> skus = null;

    private RemoveAdProduct(Activity activity, PurchaseStateListener listener) {
        super(activity, listener);
    }
    static void initialize(Activity activity, PurchaseStateListener listener) {
        new RemoveAdProduct(activity, listener);
    }

    static RemoveAdProduct getRemoveAdInstance() {
        return (RemoveAdProduct) BillingManager.getInstance();
    }

    void consumeRemoveAd() {
        launchPurchase(getProductIds().indexOf("remove_ad"));
    }

    boolean isRemoveAdPurchased() {
        return isOwned(getProductIds().indexOf("remove_ad"));
    }

    String getRemoveAdPrice() {
        return getSku(getProductIds().indexOf("remove_ad"));
    }

    boolean isRemoveAdReady() {
        return isItemAvailable(getProductIds().indexOf("remove_ad"));
    }

    boolean isRemoveAdPending() {
        return isPurchased(getProductIds().indexOf("remove_ad"));
    }

    @Override
    List<String> getProductIds() {
        // The list is built lazily on first use and holds only "remove_ad", so every indexOf
        // lookup above yields 0.
        if (skus == null) {
            skus = new ArrayList<>();
            skus.add("remove_ad");
        }
        return skus;
    }

}

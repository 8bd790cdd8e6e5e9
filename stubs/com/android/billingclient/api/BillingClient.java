// Stand-in for the Google Play Billing library (not served by the registry): only the members
// this app calls. It answers as a store with no network would; see BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in billing client. It connects with OK and knows no product and no purchase; a test's own
 * call to offerProduct, setNextPurchaseState or setAcknowledgeResponse changes that. Results reach
 * their listeners later, on the main thread, as the real client's do.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int acknowledgeResponse = BillingResponseCode.OK;

    /** Test hook: the store sells sku at price. */
    public static void offerProduct(String sku, String price) {
        products.add(new SkuDetails(sku, price));
    }

    /** Test hook: the next purchase flow completes with this Purchase.PurchaseState. */
    public static void setNextPurchaseState(int state) {
        nextPurchaseState = state;
    }

    /** Test hook: the response code that acknowledging answers. */
    public static void setAcknowledgeResponse(int code) {
        acknowledgeResponse = code;
    }

    /** Test hook: back to no product, no purchase and plain answers. */
    public static void reset() {
        products.clear();
        purchases.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        acknowledgeResponse = BillingResponseCode.OK;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : purchases) {
            records.add(new PurchaseHistoryRecord(purchase.getSku()));
        }
        handler.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (nextPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.USER_CANCELED);
        }
        Purchase purchase = new Purchase(params.skuDetails.getSku(), nextPurchaseState, "token" + purchases.size());
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        purchases.add(purchase);
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = acknowledgeResponse;
        if (code == BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }
}

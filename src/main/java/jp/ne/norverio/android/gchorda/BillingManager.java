/*
 * Tracks one-time in-app products through the Play Billing client and reports their state to a
 * PurchaseStateListener. The constructor registers itself as the shared instance, builds a client
 * whose purchase listener acknowledges new purchases, and connects. Once setup succeeds it creates
 * one PurchaseItem per id from getProductIds, queries product details and purchase history
 * asynchronously, and queries current purchases synchronously. Whichever async query finishes last
 * calls notifyReady, which enables or disables the callback once. The public methods take an
 * itemId that indexes items for purchase state and skuDetails for prices and checkout.
 */
package jp.ne.norverio.android.gchorda;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

abstract class BillingManager {
    /**
     * Every constructor overwrites this, so getInstance returns the most recently built manager,
     * or null before any exists.
     */
    private static BillingManager instance;

    private Clearable updateListener = null;
    private BillingClient billingClient = null;
    /**
     * pending and purchased follow the latest purchase state, while owned is set from purchase
     * history and is never cleared here.
     */
    private static class PurchaseItem {
        String sku;
        boolean pending = false;
        boolean purchased = false;
        boolean owned = false;
        PurchaseItem(String sku) {
            this.sku = sku;
        }
    }
    /**
     * Filled in getProductIds order on a successful setup, so index i matches the i-th product id.
     */
    private List<PurchaseItem> items = new ArrayList<>();
    /**
     * Stays empty unless the details query succeeds; notifyReady compares its size with items.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * True between a successful setup and a disconnect. It is also cleared while an
     * acknowledgement is in flight, so other billing calls return early.
     */
    private boolean connected = false;
    /**
     * Held weakly so the manager does not keep the activity alive; get() returns null once it has
     * been collected.
     */
    private WeakReference<Activity> activityRef = null;
    private PurchaseStateListener callback = null;

    private boolean productsLoaded = false;
    private boolean purchasesLoaded = false;
    private boolean stateNotified = false;
    /**
     * When set, availability checks and purchase launches bypass billing entirely.
     */
    private boolean unlocked = false;

    BillingManager(Activity activity, PurchaseStateListener callback) {
        instance = this;
        activityRef = new WeakReference<>(activity);
        this.callback = callback;

        BillingClient.Builder builder = BillingClient.newBuilder(activityRef.get());
        builder.setListener((billingResult, purchases) -> {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
              purchases != null) {
            for (Purchase purchase : purchases) {
              // Already-acknowledged purchases are left alone here; the acknowledgement callback
              // updates the item, or resets it on failure.
              if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
              }
            }
          } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
              purchases != null) {
            for (Purchase purchase : purchases) {
              updatePurchase(purchase);
            }
          }
          // Listeners are cleared after every result, including cancellations and errors; while an
          // acknowledgement is under way, its callback clears them once the state is known.
          if (connected) {
            notifyChanged();
          }
        });
        // The billing library requires this call before build.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    connected = true;
                  // Items exist only after a successful setup, and each index follows
                  // getProductIds order.
                  for (String skuid : getProductIds()){
                    items.add(new PurchaseItem(skuid));
                  }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(items.stream().map(item -> item.sku).collect(Collectors.toList()))
                            .setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            (billingResult1, skuDetails1) -> {
                                // A failed query keeps skuDetails empty. productsLoaded is still
                                // set so that readiness is reported, and the size check in
                                // notifyReady then disables.
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    skuDetails = skuDetails1;
                                }
                                productsLoaded = true;
                                // Whichever of the two async queries finishes second triggers
                                // notifyReady.
                                if (purchasesLoaded) {
                                    notifyReady();
                                }
                            }
                    );

                    // Runs after connected is set, since refreshPurchases returns early otherwise.
                    refreshPurchases();

                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult12, list) -> {
                        if (billingResult12.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (PurchaseHistoryRecord item : list) {
                                String skuid = item.getSku();
                                // Records for ids outside getProductIds are skipped. owned marks
                                // any product with a history record, whatever its current purchase
                                // state.
                                if (getProductIds().contains(skuid)) {
                                  findItem(skuid).owned = true;
                                }
                            }
                        }
                        purchasesLoaded = true;
                        if (productsLoaded) {
                            notifyReady();
                        }
                    });
                } else {
                    // A failed setup leaves connected false, so notifyReady calls disable.
                    notifyReady();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; afterwards the methods that check connected do
                // nothing.
                connected = false;
            }

        });
    }

    /**
     * Ignores SKUs outside getProductIds. PENDING sets only pending, PURCHASED sets only
     * purchased, and any other state leaves both flags unchanged.
     */
    private void updatePurchase(com.android.billingclient.api.Purchase item) {
        if (getProductIds().contains(item.getSku())) {
            PurchaseItem procItem = findItem(item.getSku());
            switch (item.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    procItem.purchased = false;
                    procItem.pending = true;
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    procItem.purchased = true;
                    procItem.pending = false;
                    break;
            }
        }
    }
    /**
     * connected is false while the request is out. In a batch of several unacknowledged purchases
     * only the first is sent from here, and refreshPurchases and launchPurchaseFlow return early
     * until the callback restores the flag.
     */
    private synchronized void acknowledgePurchase(com.android.billingclient.api.Purchase purchase) {
        if (!connected) {
            return;
        }
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams params = builder.build();
        connected = false;
        billingClient.acknowledgePurchase(params,
                billingResult -> {
                    connected = true;
                    // OK or already owned applies the purchase's own state; any other code clears
                    // both flags for that product.
                    switch (billingResult.getResponseCode()) {
                      case BillingClient.BillingResponseCode.OK:
                      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        updatePurchase(purchase);
                        break;
                      default:
                        resetItem(purchase.getSku());
                    }
                    notifyChanged();
                });
    }

    static BillingManager getInstance() {
        return instance;
    }

    @SuppressLint("Assert")
    private PurchaseItem findItem(String skuid) {
        List<PurchaseItem> selected = items.stream().filter(item -> item.sku.equals(skuid)).collect(Collectors.toList());
        if (selected.size() == 1) {
            return selected.get(0);
        }
        return new PurchaseItem(null);
    }

    /**
     * Updates one item and notifies at once, so refreshPurchases notifies once per purchase.
     */
    private synchronized void applyPurchase(com.android.billingclient.api.Purchase item) {
        updatePurchase(item);
        notifyChanged();
    }

    private void resetItem(String sku) {
        if (getProductIds().contains(sku)) {
            PurchaseItem procItem = findItem(sku);
            procItem.purchased = false;
            procItem.pending = false;
        }
    }

    private void notifyChanged() {
        callback.clearContent();
        if (updateListener != null) {
            updateListener.clearContent();
        }
    }

    private synchronized void notifyReady() {
        if (!stateNotified) {
            stateNotified = true;
            // Example: three product ids with only two details returned forces connected false, so
            // disable is called and later calls act as if disconnected.
            if (items.size() != skuDetails.size()) {
                connected = false;
            }
            if (connected) {
                callback.enable();
            } else {
                callback.disable();
            }
        }
    }

    /**
     * Only a completed purchase counts, so a pending one returns false; itemId must be below the
     * number of products or get throws.
     */
    boolean isItemAvailable(int itemId) {
        if (unlocked) {
            return true;
        }
        if (!connected) {
            return false;
        }
        return items.get(itemId).purchased;
    }

    void setUpdateListener(Clearable updateListener) {
        this.updateListener = updateListener;
    }

    void setUnlocked() {
        unlocked = true;
    }

    synchronized void refreshPurchases() {
      if (!connected) {
        return;
      }
      // This query is synchronous; each purchase found is applied and notified in turn.
      Purchase.PurchasesResult query = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
      List<com.android.billingclient.api.Purchase> purchasesList = query.getPurchasesList();
      for (com.android.billingclient.api.Purchase sku : purchasesList) {
        applyPurchase(sku);
      }
    }

    void launchPurchase(int itemId) {
        launchPurchaseFlow(itemId, null);
    }

    void launchPurchaseFlow(int itemId, Clearable updateListener) {
        // When unlocked, no flow starts and the listeners are just cleared so the UI can refresh.
        if (unlocked) {
            notifyChanged();
            return;
        }
        if (!connected) {
            return;
        }

        // Pending or purchased items are not offered for purchase again.
        if (items.get(itemId).pending || items.get(itemId).purchased) {
            return;
        }

        // A null listener keeps whichever listener was set before.
        if (updateListener != null) {
            setUpdateListener(updateListener);
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        // The pending and purchased check above reads items, while checkout reads skuDetails at
        // the same index.
        builder.setSkuDetails(skuDetails.get(itemId));
        BillingFlowParams flowParams = builder.build();
        billingClient.launchBillingFlow(activityRef.get(), flowParams);
    }

    abstract List<String> getProductIds();

    /**
     * Returns the pending flag: true while a purchase awaits completion, false once it is
     * completed.
     */
    boolean isPurchased(int itemId) {
        if (!connected) {
            return false;
        }
        return items.get(itemId).pending;
    }

    /**
     * Maps the index through skuDetails to a SKU and reads its owned flag without checking
     * connected; an index past skuDetails throws.
     */
    boolean isOwned(int itemId) {
      return findItem(skuDetails.get(itemId).getSku()).owned;
    }

    /**
     * Returns the localized price from the product details, a fixed string when unlocked, or null
     * when not connected.
     */
    String getSku(int itemId) {
        if (unlocked) {
            return "$xxx";
        }

        if (!connected) {
            return null;
        }
        return skuDetails.get(itemId).getPrice();
    }
}

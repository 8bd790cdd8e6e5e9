// Stand-in for the Google Play Billing library (not served by the registry): only the members
// this app calls. It answers as a store with no network would; see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

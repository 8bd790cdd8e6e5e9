// Stand-in for the Google Play Billing library (not served by the registry): only the members
// this app calls. It answers as a store with no network would; see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}

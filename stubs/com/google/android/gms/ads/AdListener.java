// Stand-in for the Google Mobile Ads SDK (not served by the registry): only the members this app
// calls. There is no ad network here, so no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

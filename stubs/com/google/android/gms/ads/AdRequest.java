// Stand-in for the Google Mobile Ads SDK (not served by the registry): only the members this app
// calls. There is no ad network here, so no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    /** No device is a test device here, so nothing unlocks the purchase. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

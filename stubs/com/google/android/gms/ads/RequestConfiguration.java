// Stand-in for the Google Mobile Ads SDK (not served by the registry): only the members this app
// calls. There is no ad network here, so no ad ever loads.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private List<String> testDeviceIds;

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            configuration.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}

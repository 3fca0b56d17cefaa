// Stand-in for Google Play Billing's PendingPurchasesParams (the billing library and the Play Store behind it are a
// billing service, not rebuilt here): only the members this app calls. See BillingClient.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Records nothing here; the real builder stores this setting.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}

// Stand-in for Google Play Billing, a store service that cannot run here (see BillingClient).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails details) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}

// Stand-in for Google Play Billing, a store service that cannot run here (see BillingClient).
package com.android.billingclient.api;

/** Product details; this stand-in never hands any out. */
public final class SkuDetails {
    private final String price;

    private SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() { return price; }
}

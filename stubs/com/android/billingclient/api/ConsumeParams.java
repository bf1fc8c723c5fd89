// Stand-in for Google Play Billing Library 3.0.3: ConsumeParams, the token of the purchase to consume. Its
// builder is the params itself.
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}

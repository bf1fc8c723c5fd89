// Stand-in for Google Play Billing Library 3.0.3: BillingFlowParams, the product to buy and the buyer's
// obfuscated account id. Its builder is the params itself.
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}

// Stand-in for Google Play Billing Library 3.0.3: BillingFlowParams, the product to buy and the buyer's
// obfuscated account id.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private String obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

// Stands in for the ONE store IAP API: what a purchase flow buys.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    private String productId;
    private String productName;
    private String productType;
    private String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static class Builder {
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductName(String productName) {
            params.productName = productName;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}

// Stands in for the ONE store IAP API: what a purchase flow buys (the store sells one type and shows no name,
// so only the product and payload are kept). Its builder is the params itself.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String productId;
    String developerPayload;

    public static PurchaseFlowParams newBuilder() {
        return new PurchaseFlowParams();
    }

    public PurchaseFlowParams setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public PurchaseFlowParams setProductName(String productName) {
        return this;
    }

    public PurchaseFlowParams setProductType(String productType) {
        return this;
    }

    public PurchaseFlowParams setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
        return this;
    }

    public PurchaseFlowParams build() {
        return this;
    }
}

// Stand-in for Google Play Billing Library 3.0.3: Purchase, a purchase held as the store's JSON, and
// PurchasesResult, the answer of BillingClient.queryPurchases.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    /** Stands in for the store's signature of the purchase data. */
    public String getSignature() {
        // Not a real signature, so it never verifies against the app's license key as the store's
        // Base64 RSA signature does.
        return "signed:" + Integer.toHexString(getOriginalJson().hashCode());
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

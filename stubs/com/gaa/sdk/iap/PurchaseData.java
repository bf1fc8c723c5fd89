// Stands in for the ONE store IAP API: a purchase, read from its original JSON.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String originalJson;
    private JSONObject json = new JSONObject();

    public PurchaseData(String originalJson) {
        this.originalJson = originalJson;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            // Kept as given; the fields read empty.
        }
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

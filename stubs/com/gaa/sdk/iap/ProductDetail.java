// Stands in for the ONE store IAP API: a product of the catalogue, read from its original JSON.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    private final String originalJson;
    private JSONObject json = new JSONObject();

    ProductDetail(String originalJson) {
        this.originalJson = originalJson;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            // Kept as given; the fields read empty.
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

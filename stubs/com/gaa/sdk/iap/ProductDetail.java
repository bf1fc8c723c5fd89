// Stands in for the ONE store IAP API: a product of the catalogue, held as its original JSON.
package com.gaa.sdk.iap;

import org.json.JSONObject;

public class ProductDetail {
    private final JSONObject json;

    ProductDetail(JSONObject json) {
        this.json = json;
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
        return json.toString();
    }
}

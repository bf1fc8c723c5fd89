// Stand-in for the store app on this device that Google Play Billing Library 3.0.3 talks to: its catalogue,
// the purchases it holds and whether the user pays for the next one. The static public methods are the
// tests' controls; only a test calls them, never the project's code.
package com.android.billingclient.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStore {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean payNext;
    private static int orderCount;

    private DeviceStore() {
    }

    /** Test control: puts an in-app product in the catalogue. */
    public static synchronized void addProduct(String sku, String title, String description, long priceAmountMicros,
            String currencyCode) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", BillingClient.SkuType.INAPP);
        json.put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceAmountMicros / 1000000.0));
        json.put("price_amount_micros", priceAmountMicros);
        json.put("price_currency_code", currencyCode);
        json.put("title", title);
        json.put("description", description);
        catalogue.put(sku, new SkuDetails(json.toString()));
    }

    /** Test control: the user pays in the next purchase flow instead of leaving it. */
    public static synchronized void approveNextPurchase() {
        payNext = true;
    }

    /** Test control: an empty catalogue, no purchases held, no payment approved. */
    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
        payNext = false;
        orderCount = 0;
    }

    static synchronized SkuDetails product(String sku) {
        return catalogue.get(sku);
    }

    /** Whether the user pays in this flow; an approval serves one flow. */
    static synchronized boolean pays() {
        boolean pays = payNext;
        payNext = false;
        return pays;
    }

    static synchronized Purchase buy(String packageName, SkuDetails skuDetails, String obfuscatedAccountId) throws JSONException {
        orderCount++;
        JSONObject json = new JSONObject();
        json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", 3300, orderCount / 10000, orderCount % 10000, orderCount));
        json.put("packageName", packageName);
        json.put("productId", skuDetails.getSku());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.putOpt("obfuscatedAccountId", obfuscatedAccountId);
        json.put("acknowledged", false);
        String data = json.toString();
        Purchase purchase = new Purchase(data, sign(data));
        purchases.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Removes the purchase with this token; false if the store holds none. */
    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchases.remove(purchase);
                return true;
            }
        }
        return false;
    }

    /** Stands in for the store's signature of the purchase data: a digest of it. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

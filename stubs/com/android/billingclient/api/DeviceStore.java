// Stand-in for the store app on this device that Google Play Billing Library 3.0.3 talks to: its catalogue,
// the purchases it holds and whether the user pays for the next one. The static public methods are the
// tests' controls; only a test calls them, never the project's code.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStore {
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean payNext;
    /** Counts orders for their ids and tokens; not reset, so no two purchases ever share a token. */
    private static int orderCount;

    /** Test control: puts an in-app product in the catalogue. */
    public static synchronized void addProduct(String sku, String title, String description, long priceAmountMicros,
            String currencyCode) throws JSONException {
        catalogue.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("title", title).put("description", description)
                .put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceAmountMicros / 1000000.0))
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)));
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
    }

    /** The known products among skus. */
    static synchronized List<SkuDetails> products(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) found.add(catalogue.get(sku));
        }
        return found;
    }

    /** The purchase made in this flow, or null when the user did not pay; an approval serves one flow. */
    static synchronized Purchase buy(BillingFlowParams params) {
        // Neither ownership nor the catalogue is checked: Google Play answers ITEM_ALREADY_OWNED
        // to a second purchase of an unconsumed in-app product, while here each approved flow adds
        // one more purchase.
        if (!payNext) return null;
        payNext = false;
        orderCount++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA.3300-" + orderCount).put("productId", params.skuDetails.getSku())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("purchaseToken", "token-" + orderCount)
                    .putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Purchase purchase = new Purchase(json);
        purchases.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Removes the purchase with this token; false if the store holds none. */
    static synchronized boolean consume(String purchaseToken) {
        return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }
}

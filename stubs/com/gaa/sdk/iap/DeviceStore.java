// Stands in for the ONE store IAP API: the state of the store on this device, which PurchaseClient reads and
// changes. Its public static methods are test controls; nothing in src/main calls them.
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStore {
    private static final Map<String, ProductDetail> catalogue = new HashMap<>();
    private static final List<PurchaseData> purchases = new ArrayList<>();
    /** Counts orders for their ids and tokens; not reset, so no two purchases ever share a token. */
    private static int orders;
    private static boolean approved;
    private static boolean loggedOut;
    private static boolean updateNeeded;

    /** Empties the catalogue and the purchases and clears every flag. */
    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
        approved = loggedOut = updateNeeded = false;
    }

    /**
     * Adds a product as its original JSON (productId, title, price, priceAmountMicros, priceCurrencyCode). Only
     * productId is needed, so an entry missing other fields is kept as given.
     */
    public static synchronized void addProduct(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        catalogue.put(json.getString("productId"), new ProductDetail(json));
    }

    /** The next purchase flow pays; otherwise flows answer RESULT_USER_CANCELED. */
    public static synchronized void approveNextPurchase() {
        approved = true;
    }

    /** Every request answers RESULT_NEED_LOGIN until the login flow is launched. */
    public static synchronized void logOut() {
        loggedOut = true;
    }

    /** Every request answers RESULT_NEED_UPDATE until the update flow is launched. */
    public static synchronized void requireUpdate() {
        updateNeeded = true;
    }

    static synchronized IapResult check() {
        if (loggedOut) return new IapResult(PurchaseClient.ResponseCode.RESULT_NEED_LOGIN, "Login required");
        if (updateNeeded) return new IapResult(PurchaseClient.ResponseCode.RESULT_NEED_UPDATE, "Update required");
        return PurchaseClient.ok();
    }

    static synchronized List<ProductDetail> products(List<String> productIds) {
        List<ProductDetail> list = new ArrayList<>();
        for (String productId : productIds) {
            if (catalogue.containsKey(productId)) list.add(catalogue.get(productId));
        }
        return list;
    }

    /** The purchase made for params, or null when the flow was not approved. */
    static synchronized PurchaseData buy(PurchaseFlowParams params) {
        if (!approved) return null;
        approved = false;
        orders++;
        PurchaseData purchase = new PurchaseData(String.format("{\"orderId\":\"ORDER.%d\",\"purchaseToken\":\"TOKEN.%d\",\"productId\":%s,\"developerPayload\":%s}",
                orders, orders, JSONObject.quote(params.productId), JSONObject.quote(params.developerPayload)));
        purchases.add(purchase);
        return purchase;
    }

    /** Removes the held purchase with this token; false when none is held. */
    static synchronized boolean consume(String purchaseToken) {
        return purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static synchronized void logIn() {
        loggedOut = false;
    }

    static synchronized void update() {
        updateNeeded = false;
    }
}

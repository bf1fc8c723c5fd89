// Stands in for the ONE store IAP API: the state of the store on this device, which PurchaseClient reads and
// changes. Its public static methods are test controls; nothing in src/main calls them.
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStore {
    private static final Map<String, ProductDetail> catalogue = new LinkedHashMap<>();
    private static final List<PurchaseData> purchases = new ArrayList<>();
    private static int orders;
    private static boolean approved;
    private static boolean loggedOut;
    private static boolean updateNeeded;

    private DeviceStore() {
    }

    /** Empties the catalogue and the purchases and clears every flag. */
    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
        orders = 0;
        approved = loggedOut = updateNeeded = false;
    }

    /**
     * Adds a product as its original JSON (productId, title, price, priceAmountMicros, priceCurrencyCode). Only
     * productId is needed, so an entry missing other fields is kept as given.
     */
    public static synchronized void addProduct(String originalJson) {
        ProductDetail product = new ProductDetail(originalJson);
        catalogue.put(product.getProductId(), product);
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
        if (loggedOut) {
            return new IapResult(PurchaseClient.ResponseCode.RESULT_NEED_LOGIN, "Login required");
        }
        if (updateNeeded) {
            return new IapResult(PurchaseClient.ResponseCode.RESULT_NEED_UPDATE, "Update required");
        }
        return new IapResult(PurchaseClient.ResponseCode.RESULT_OK, "OK");
    }

    static synchronized List<ProductDetail> products(List<String> productIds) {
        List<ProductDetail> list = new ArrayList<>();
        for (String productId : productIds) {
            if (catalogue.containsKey(productId)) {
                list.add(catalogue.get(productId));
            }
        }
        return list;
    }

    /** The purchase made for params, or null when the flow was not approved. */
    static synchronized PurchaseData buy(PurchaseFlowParams params) {
        if (!approved) {
            return null;
        }
        approved = false;
        orders++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "ORDER." + orders);
            json.put("purchaseToken", "TOKEN." + orders);
            json.put("productId", params.getProductId());
            json.put("developerPayload", params.getDeveloperPayload());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PurchaseData purchase = new PurchaseData(json.toString());
        purchases.add(purchase);
        return purchase;
    }

    /** Removes the held purchase with this token; false when none is held. */
    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<PurchaseData> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    static synchronized void logIn() {
        loggedOut = false;
    }

    static synchronized void update() {
        updateNeeded = false;
    }
}

// Stand-in for Google Play Billing Library 3.0.3: BillingClient, which talks to the store on this device
// (DeviceStore) and answers each listener on the main thread. Its builder is the client itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Returns this object and checks nothing, so a client built without setListener or
     * enablePendingPurchases works here, while the library's builder throws in those cases.
     */
    public BillingClient build() {
        return this;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Always reports OK on the main looper, whereas the library's connection can fail or later be
     * lost.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(ok(), DeviceStore.products(params.skusList)));
    }

    /** Starts the purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> {
            Purchase purchase = DeviceStore.buy(params);
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            }
        });
        return ok();
    }

    /** The bought purchases that are not consumed yet; the store sells one type, so skuType is not checked. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), DeviceStore.purchases());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        handler.post(() -> listener.onConsumeResponse(DeviceStore.consume(token)
                ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token));
    }
}

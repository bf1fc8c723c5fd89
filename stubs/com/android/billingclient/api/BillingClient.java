// Stand-in for Google Play Billing Library 3.0.3: BillingClient, which talks to the store on this device
// (DeviceStore) and answers each listener on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        packageName = context.getPackageName();
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store"), null);
                    return;
                }
                if (!SkuType.INAPP.equals(params.getSkuType())) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, "Unknown product type"), null);
                    return;
                }
                List<SkuDetails> found = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    SkuDetails skuDetails = DeviceStore.product(sku);
                    if (skuDetails != null) found.add(skuDetails);
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * Starts the purchase screen; its outcome reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store");
        if (params.getSkuDetails() == null || DeviceStore.product(params.getSkuDetails().getSku()) == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "The item is not available for purchase");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!DeviceStore.pays()) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                    return;
                }
                try {
                    Purchase purchase = DeviceStore.buy(packageName, params.getSkuDetails(), params.getObfuscatedAccountId());
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                } catch (JSONException e) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.getMessage()), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The bought purchases of this type that are not consumed yet.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store"), null);
        if (!SkuType.INAPP.equals(skuType)) return new Purchase.PurchasesResult(result(BillingResponseCode.DEVELOPER_ERROR, "Unknown product type"), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), DeviceStore.purchases());
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store"), params.getPurchaseToken());
                } else if (DeviceStore.consume(params.getPurchaseToken())) {
                    listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
                } else {
                    listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned"), params.getPurchaseToken());
                }
            }
        });
    }
}

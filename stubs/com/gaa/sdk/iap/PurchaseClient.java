// Stands in for the ONE store IAP API: the client of the store on this device (DeviceStore). Every listener is
// answered on the main thread. Its builder is the client itself.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_ITEM_NOT_OWNED = 8;
        public static final int RESULT_NEED_LOGIN = 10;
        public static final int RESULT_NEED_UPDATE = 11;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;

    public static PurchaseClient newBuilder() {
        return new PurchaseClient();
    }

    public PurchaseClient setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return this;
    }

    public PurchaseClient build() {
        return this;
    }

    static IapResult ok() {
        return new IapResult(ResponseCode.RESULT_OK, "OK");
    }

    public void startConnection(PurchaseClientStateListener listener) {
        // Always answers RESULT_OK in this stub, unlike ONE store, whose setup can fail when the
        // store service is missing or unreachable.
        handler.post(() -> listener.onSetupFinished(ok()));
    }

    /** The known products among productIds; the store sells one type, so productType is not checked. */
    public void queryProductDetailsAsync(List<String> productIds, String productType, ProductDetailsListener listener) {
        handler.post(() -> {
            IapResult iapResult = DeviceStore.check();
            listener.onProductDetailsResponse(iapResult, iapResult.isSuccess() ? DeviceStore.products(productIds) : new ArrayList<>());
        });
    }

    /** Answers through the PurchasesUpdatedListener. */
    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        handler.post(() -> {
            IapResult iapResult = DeviceStore.check();
            List<PurchaseData> list = new ArrayList<>();
            if (iapResult.isSuccess()) {
                PurchaseData purchase = DeviceStore.buy(params);
                if (purchase == null) iapResult = new IapResult(ResponseCode.RESULT_USER_CANCELED, "User canceled");
                else list.add(purchase);
            }
            purchasesUpdatedListener.onPurchasesUpdated(iapResult, list);
        });
    }

    public void consumeAsync(PurchaseData purchaseData, ConsumeListener listener) {
        handler.post(() -> {
            IapResult iapResult = DeviceStore.check();
            if (iapResult.isSuccess() && !DeviceStore.consume(purchaseData.getPurchaseToken())) {
                iapResult = new IapResult(ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned");
            }
            listener.onConsumeResponse(iapResult, purchaseData);
        });
    }

    /**
     * The activity is ignored and login always succeeds here; ONE store shows a login screen that
     * the user can cancel.
     */
    public void launchLoginFlowAsync(Activity activity, IapResultListener listener) {
        handler.post(() -> {
            DeviceStore.logIn();
            listener.onResponse(ok());
        });
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener listener) {
        handler.post(() -> {
            DeviceStore.update();
            listener.onResponse(ok());
        });
    }
}

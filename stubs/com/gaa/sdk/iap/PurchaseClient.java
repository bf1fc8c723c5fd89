// Stands in for the ONE store IAP API: the client of the store on this device (DeviceStore). Every listener is
// answered on the main thread.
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
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private PurchaseClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public void startConnection(final PurchaseClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IapResult(ResponseCode.RESULT_OK, "OK"));
            }
        });
    }

    /** The known products among productIds; the store sells one type, so productType is not checked. */
    public void queryProductDetailsAsync(final List<String> productIds, String productType, final ProductDetailsListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IapResult iapResult = DeviceStore.check();
                List<ProductDetail> list = iapResult.isSuccess() ? DeviceStore.products(productIds) : new ArrayList<ProductDetail>();
                listener.onProductDetailsResponse(iapResult, list);
            }
        });
    }

    /** Answers through the PurchasesUpdatedListener. */
    public void launchPurchaseFlow(Activity activity, final PurchaseFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IapResult iapResult = DeviceStore.check();
                List<PurchaseData> list = new ArrayList<>();
                if (iapResult.isSuccess()) {
                    PurchaseData purchase = DeviceStore.buy(params);
                    if (purchase == null) {
                        iapResult = new IapResult(ResponseCode.RESULT_USER_CANCELED, "User canceled");
                    } else {
                        list.add(purchase);
                    }
                }
                purchasesUpdatedListener.onPurchasesUpdated(iapResult, list);
            }
        });
    }

    public void consumeAsync(final PurchaseData purchaseData, final ConsumeListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IapResult iapResult = DeviceStore.check();
                if (iapResult.isSuccess() && !DeviceStore.consume(purchaseData.getPurchaseToken())) {
                    iapResult = new IapResult(ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned");
                }
                listener.onConsumeResponse(iapResult, purchaseData);
            }
        });
    }

    public void launchLoginFlowAsync(Activity activity, final IapResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceStore.logIn();
                listener.onResponse(new IapResult(ResponseCode.RESULT_OK, "OK"));
            }
        });
    }

    public void launchUpdateOrInstallFlow(Activity activity, final IapResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceStore.update();
                listener.onResponse(new IapResult(ResponseCode.RESULT_OK, "OK"));
            }
        });
    }
}

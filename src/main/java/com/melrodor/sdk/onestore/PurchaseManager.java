package com.melrodor.sdk.onestore;

import android.app.Activity;

import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ONE store client of an activity and reports to its Callback. It connects at once;
 * requests given to startConnection wait until the connection is made. A failed result that needs
 * a login or an update reaches onNeedLogin or onNeedUpdate, any other failure onError.
 */
public class PurchaseManager {

    public interface Callback {
        void onPurchaseClientSetupFinished();

        /** A successful purchase flow, with the purchases it made (never null). */
        void onPurchaseUpdated(IapResult iapResult, List<PurchaseData> list);

        void onPurchaseUpdated(List<PurchaseData> list);

        void onAcknowledgeFinished(PurchaseData purchaseData, IapResult iapResult);

        /** Every consume answer, success or not, with the purchase that was given. */
        void onConsumeFinished(PurchaseData purchaseData, IapResult iapResult);

        void onNeedLogin();

        void onNeedUpdate();

        void onError(String message);
    }

    private final Activity mActivity;

    private final Callback mCallback;

    private final PurchaseClient mPurchaseClient;

    private final List<Runnable> pendingRequests = new ArrayList<>();

    private boolean isServiceConnected;

    private boolean isConnecting;

    public PurchaseManager(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;

        mPurchaseClient = PurchaseClient.newBuilder().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> list) {
                if (handleResult("purchase", iapResult)) {
                    mCallback.onPurchaseUpdated(iapResult, list != null ? list : new ArrayList<PurchaseData>());
                }
            }
        }).build();

        startConnection(null);
    }

    /**
     * Runs request once connected: at once if the connection is made, else when it is (a failed
     * connection keeps it for the next attempt). A null request only connects.
     */
    public synchronized void startConnection(Runnable request) {
        if (isServiceConnected) {
            if (request != null) {
                request.run();
            }
            return;
        }

        if (request != null) {
            pendingRequests.add(request);
        }
        if (isConnecting) {
            return;
        }

        isConnecting = true;
        ICC_Logger.debug("OneStore PurchaseManager connecting");
        mPurchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(IapResult iapResult) {
                List<Runnable> requests;
                synchronized (PurchaseManager.this) {
                    isConnecting = false;
                    if (!handleResult("setup", iapResult)) {
                        return;
                    }
                    isServiceConnected = true;
                    requests = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                }

                ICC_Logger.debug("OneStore PurchaseManager connected");
                mCallback.onPurchaseClientSetupFinished();
                for (Runnable request : requests) {
                    request.run();
                }
            }
        });
    }

    /**
     * The listener gets the answer as it is; a failure is also reported to the Callback.
     */
    public void queryProductDetailAsync(List<String> productIds, String productType, final ProductDetailsListener listener) {
        mPurchaseClient.queryProductDetailsAsync(productIds, productType, new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> list) {
                listener.onProductDetailsResponse(iapResult, list != null ? list : new ArrayList<ProductDetail>());
                handleResult("query", iapResult);
            }
        });
    }

    /**
     * The outcome reaches onPurchaseUpdated, or onError (an unpaid flow too), onNeedLogin or
     * onNeedUpdate.
     */
    public void launchPurchaseFlow(PurchaseFlowParams params) {
        ICC_Logger.debug(String.format("OneStore launchPurchaseFlow (%s, %s)", params.getProductId(), params.getDeveloperPayload()));
        mPurchaseClient.launchPurchaseFlow(mActivity, params);
    }

    public void consumeAsync(final PurchaseData purchaseData) {
        mPurchaseClient.consumeAsync(purchaseData, new ConsumeListener() {
            @Override
            public void onConsumeResponse(IapResult iapResult, PurchaseData consumed) {
                mCallback.onConsumeFinished(purchaseData, iapResult);
                handleResult("consume", iapResult);
            }
        });
    }

    public void launchLoginFlow(IapResultListener listener) {
        mPurchaseClient.launchLoginFlowAsync(mActivity, listener);
    }

    public void launchUpdateOrInstall(IapResultListener listener) {
        mPurchaseClient.launchUpdateOrInstallFlow(mActivity, listener);
    }

    /**
     * True on success; otherwise logs the failure, reports it to the Callback and gives false.
     */
    private boolean handleResult(String request, IapResult iapResult) {
        if (iapResult.isSuccess()) {
            return true;
        }

        ICC_Logger.warn(String.format("OneStore %s failed (%d) : %s", request, iapResult.getResponseCode(), iapResult.getMessage()));
        switch (iapResult.getResponseCode()) {
        case PurchaseClient.ResponseCode.RESULT_NEED_LOGIN:
            mCallback.onNeedLogin();
            break;

        case PurchaseClient.ResponseCode.RESULT_NEED_UPDATE:
            mCallback.onNeedUpdate();
            break;

        default:
            mCallback.onError(iapResult.getMessage());
            break;
        }
        return false;
    }
}

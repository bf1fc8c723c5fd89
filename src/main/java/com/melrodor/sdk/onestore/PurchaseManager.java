/*
 * Wraps the ONE store PurchaseClient for one activity. Purchase, setup, query and consume results
 * go through handleResult, which sends each failure to exactly one of onNeedLogin, onNeedUpdate or
 * onError. Query, consume, purchase, login and update calls go to the client at once. Only work
 * handed to startConnection waits, and it runs only after a successful setup.
 */
package com.melrodor.sdk.onestore;

import android.app.Activity;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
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

        /** A successful purchase flow, with the purchases it made. */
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

    /**
     * Work handed to startConnection before the connection is made; the setup callback runs it and
     * then clears it.
     */
    private final List<Runnable> pendingRequests = new ArrayList<>();

    /**
     * Set only when setup succeeds, and never reset.
     */
    private boolean isServiceConnected;

    public PurchaseManager(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mPurchaseClient = PurchaseClient.newBuilder().setListener((iapResult, list) -> {
            // Failed purchase results go to handleResult's failure callbacks instead, so
            // onPurchaseUpdated only sees successes.
            if (handleResult("purchase", iapResult)) {
                mCallback.onPurchaseUpdated(iapResult, list);
            }
        }).build();
        mPurchaseClient.startConnection(iapResult -> {
            // A failed setup is reported by handleResult and leaves the flag false and the queued
            // work waiting.
            if (!handleResult("setup", iapResult)) {
                return;
            }
            synchronized (this) {
                isServiceConnected = true;
            }
            // The Callback hears of the connection before the queued work runs.
            mCallback.onPurchaseClientSetupFinished();
            for (Runnable request : pendingRequests) {
                request.run();
            }
            pendingRequests.clear();
        });
    }

    /**
     * Runs request once connected: at once if the connection is made, else when it is.
     */
    public synchronized void startConnection(Runnable request) {
        if (isServiceConnected) {
            // Runs on the caller's thread while holding this object's lock.
            request.run();
        } else {
            pendingRequests.add(request);
        }
    }

    /**
     * The listener gets the answer as it is; a failure is also reported to the Callback.
     */
    public void queryProductDetailAsync(List<String> productIds, String productType, ProductDetailsListener listener) {
        mPurchaseClient.queryProductDetailsAsync(productIds, productType, (iapResult, list) -> {
            // The listener is told first, success or failure alike; handleResult then reports only
            // failures.
            listener.onProductDetailsResponse(iapResult, list);
            handleResult("query", iapResult);
        });
    }

    /**
     * The outcome reaches onPurchaseUpdated, or onError (an unpaid flow too), onNeedLogin or
     * onNeedUpdate.
     */
    public void launchPurchaseFlow(PurchaseFlowParams params) {
        mPurchaseClient.launchPurchaseFlow(mActivity, params);
    }

    public void consumeAsync(PurchaseData purchaseData) {
        mPurchaseClient.consumeAsync(purchaseData, (iapResult, consumed) -> {
            // Told before handleResult, so a failed consume reaches onConsumeFinished first and
            // then one of the failure methods.
            mCallback.onConsumeFinished(purchaseData, iapResult);
            handleResult("consume", iapResult);
        });
    }

    public void launchLoginFlow(IapResultListener listener) {
        // The listener gets the outcome directly; handleResult is not involved, and the same holds
        // for the update flow below.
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
        // e.g. RESULT_NEED_LOGIN goes to onNeedLogin only, not to onError as well.
        if (iapResult.getResponseCode() == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
            mCallback.onNeedLogin();
        } else if (iapResult.getResponseCode() == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
            mCallback.onNeedUpdate();
        } else {
            mCallback.onError(iapResult.getMessage());
        }
        return false;
    }
}

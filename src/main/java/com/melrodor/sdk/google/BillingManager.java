/*
 * Wraps a Google Play BillingClient built with this object as its purchase listener. Every request
 * goes through executeServiceRequest, which runs it at once after setup has answered or queues it
 * until then. The setup answer runs the queue in the order requests were added. Purchase flow
 * outcomes arrive at onPurchasesUpdated and are sorted into success, cancel or failure, while
 * consume and purchase query results go straight to the Callback.
 */
package com.melrodor.sdk.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play Billing (3.0.3) for one activity and reports to its Callback. It connects at
 * construction; requests made before the connection is set up wait for it. Every result arrives on
 * the main thread.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * What the store reports back.
     */
    public interface Callback {
        /**
         * Called once, only when setup succeeds; a failed setup goes to onError instead.
         */
        void onBillingClientSetupFinished();

        void onPurchaseSuccess(BillingResult result, List<Purchase> purchases);

        void onPurchaseCancel();

        void onPurchaseFail(String message);

        void onConsumeFinished(BillingResult result, String purchaseToken, Purchase purchase);

        void onAcknowledgeFinished(BillingResult result, Purchase purchase);

        /**
         * Called once for each purchased, unconsumed purchase that a purchase query finds.
         */
        void onQueryPurchaseFinished(Purchase purchase);

        void onError(String message);
    }

    private final Activity mActivity;
    private final Callback mCallback;
    private final BillingClient mBillingClient;
    /**
     * Requests made before setup answered, run and then emptied by the setup callback.
     */
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    /**
     * Set once setup answers, success or not, and never reset, so requests are not queued again
     * later.
     */
    private boolean mIsSetupFinished;

    public BillingManager(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        // This library's builder requires enablePendingPurchases; build() throws without it.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(billingResult -> {
            ICC_Logger.debug(String.format("BillingManager Setup finished. code(%d) message(%s)", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            // Waiting requests run either way: without a connection the client answers them
            // with an error, so their callers are not left waiting.
            mIsSetupFinished = true;
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // The Callback hears of a ready client before any queued request runs.
                mCallback.onBillingClientSetupFinished();
            } else {
                mCallback.onError("BillingManager setup fail : " + billingResult.getDebugMessage());
            }
            for (Runnable request : mPendingRequests) {
                request.run();
            }
            mPendingRequests.clear();
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (mIsSetupFinished) {
            // After setup, a request runs at once on the calling thread.
            request.run();
        } else {
            mPendingRequests.add(request);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // The listener gets the store's answer directly; this class does not look at it.
        executeServiceRequest(() -> mBillingClient.querySkuDetailsAsync(params, listener));
    }

    public void launchBillingFlow(BillingFlowParams params) {
        executeServiceRequest(() -> {
            BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
            // When the flow cannot start, no purchase update follows, so it fails here.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                mCallback.onPurchaseFail(result.getDebugMessage());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        ICC_Logger.debug(String.format("BillingManager onPurchasesUpdated code(%d) message(%s)", result.getResponseCode(), result.getDebugMessage()));
        // Success needs OK and a non-empty list; an OK with a null or empty list counts as a
        // failure.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
            mCallback.onPurchaseSuccess(result, purchases);
        } else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            mCallback.onPurchaseCancel();
        } else {
            mCallback.onPurchaseFail(result.getDebugMessage());
        }
    }

    /**
     * Hands each purchased, unconsumed purchase to onQueryPurchaseFinished.
     */
    public void queryPurchasesAsync(String skuType) {
        executeServiceRequest(() -> {
            // queryPurchases answers synchronously, so the Callback is called on the thread that
            // runs this request.
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
            if (result.getResponseCode() != BillingResponseCode.OK) {
                mCallback.onError("BillingManager queryPurchases fail : code " + result.getResponseCode());
                return;
            }
            for (Purchase purchase : result.getPurchasesList()) {
                // Pending purchases are skipped, so only purchases that have been paid for reach
                // the Callback.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mCallback.onQueryPurchaseFinished(purchase);
                }
            }
        });
    }

    public void consumeAsync(Purchase purchase) {
        // The params are built now, so the purchase token is read at call time even if the request
        // waits in the queue.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        executeServiceRequest(() -> mBillingClient.consumeAsync(params,
                (result, purchaseToken) -> mCallback.onConsumeFinished(result, purchaseToken, purchase)));
    }
}

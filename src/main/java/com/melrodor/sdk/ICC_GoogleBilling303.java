/*
 * Drives Google Play in-app purchases for the SDK: it queries product details, launches the
 * purchase flow, reports outcomes through dispatchEvent and UDP events, and hands owned purchases
 * to ICC_GoogleBilling303_ConsumeService for confirmation and consumption. BillingManager calls
 * back into this singleton. Once setup finishes, the consume service is created and a purchase
 * query feeds its queue through onQueryPurchaseFinished. A single flag guarded by
 * mAsyncInProgressLock lets only one billing operation run at a time: each operation takes it with
 * flagStartAsync and the matching callback releases it with flagEndAsync. mPayDataMap is static
 * and shared with the consume service, which also clears and refills it before each event it
 * reports.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ICC_GoogleBilling303 extends ICC_FunctionBase implements BillingManager.Callback {
    protected static ICC_GoogleBilling303 _instance = null;
    /**
     * Event payload shared with the consume service; LinkedHashMap keeps keys in insertion order.
     * Each reporter clears it before filling it, so it only holds the latest event's fields.
     */
    protected static Map<String, Object> mPayDataMap = new LinkedHashMap<String, Object>();


    /**
     * Cache of product details, filled only by successful getSkuDetailJson responses and read by
     * getPriceProperty; pay does not add to it.
     */
    protected Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private Activity mActivity;

    private BillingManager mBillingManager;


    private boolean isServiceConnected;

    /**
     * BillingManager connects asynchronously; in this class setIsInit(true) happens only in
     * onBillingClientSetupFinished, so getSkuDetailJson refuses calls until setup has finished.
     */
    protected ICC_GoogleBilling303(Activity act) {
        super("google_result");
        mActivity = act;
        // Create and initialize BillingManager which talks to BillingLibrary
        mBillingManager = new BillingManager(act, this);
    }

    // 单例
    public synchronized static ICC_GoogleBilling303 getInstance(Activity act) {
        // The Activity is used only on first creation; later calls return the existing instance
        // whatever Activity they pass.
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleBilling303 Initialization(Activity:%s)", act));
            _instance = new ICC_GoogleBilling303(act);
        }
        return getInstance();
    }

    /**
     * Returns null until getInstance(Activity) has run, and again after destroy.
     */
    public synchronized static ICC_GoogleBilling303 getInstance() {
        if (_instance == null) return null;
        return _instance;
    }

    @Override
    public void onBillingClientSetupFinished() {
        isServiceConnected = true;
        setIsInit(true);
        // The consume service must exist before any purchase reaches it, because
        // onQueryPurchaseFinished and onConsumeFinished use its no-argument getInstance, which
        // throws Error if it was never created.
        ICC_GoogleBilling303_ConsumeService.getInstance(mBillingManager);
        queryPurchases();
    }

    /**
     * Releases the flag taken by pay and sends event 1101 with the Google order id of the first
     * purchase, when a list is given, plus the result type and message.
     */
    private void onPurchaseEnd(int resultType, String resultMsg, List<Purchase> purchases) {
        mPayDataMap.clear();
        if (purchases != null)
            mPayDataMap.put("google_order", purchases.get(0).getOrderId());

        mPayDataMap.put("ret", String.format("type(%d) message(%s)", resultType, resultMsg));
        flagEndAsync(1101, mPayDataMap);
    }

    @Override
    public void onPurchaseSuccess(BillingResult result, List<Purchase> purchases) {
        // Ending first frees the pay flag so the queryPurchases call in the loop can take it;
        // otherwise that query would return without running.
        onPurchaseEnd(result.getResponseCode(), result.getDebugMessage(), purchases);
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Purchased items are reported with the generateGooglePayContent payload, then
                // queryPurchases makes owned purchases reach the consume queue. Pending items are
                // only reported with the debug message and are not queued here.
                JSONObject content = generateGooglePayContent(purchase);
                dispatchEvent(generateContent(result.getResponseCode(), content.toString()));
                queryPurchases();
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                dispatchEvent(generateContent(result.getResponseCode(), result.getDebugMessage()));
            }
        }
    }


    @Override
    public void onPurchaseCancel() {
        // Cancel records type 1 in the UDP event, failure records type 2; both dispatch result
        // code 1 to the caller.
        onPurchaseEnd(1, "User canceled the purchase", null);
        dispatchEvent(generateContent(1, "User canceled the purchase"));
    }

    @Override
    public void onPurchaseFail(String message) {
        onPurchaseEnd(2, message, null);
        dispatchEvent(generateContent(1, message));
    }

    @Override
    public void onConsumeFinished(BillingResult result, String purchaseToken, final Purchase purchase) {
        ICC_GoogleBilling303_ConsumeService.getInstance().onConsumeFinished(result, purchaseToken, purchase);
    }

    @Override
    public void onAcknowledgeFinished(BillingResult result, Purchase purchase) {

    }

    @Override
    public void onQueryPurchaseFinished(final Purchase purchase) {
        // Each owned purchase found by a query is queued for consumption; the queue skips order
        // ids it already holds.
        ICC_GoogleBilling303_ConsumeService.getInstance().addPurchase(purchase);
    }

    @Override
    public void onError(String message) {
        ICC_Logger.info(message);
    }

    /**
     * Answers from the cache only, without asking Play. A product must first appear in a
     * successful getSkuDetailJson response, or the result is a failure carrying a message.
     */
    public PriceProperty getPriceProperty(String pid) {
        PriceProperty priceProperty = new PriceProperty();
        if (skuDetailsMap == null) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("暂未获取到 google play 中相关数据");
            return priceProperty;
        }

        if (!skuDetailsMap.containsKey(pid)) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + pid + "商品");
            return priceProperty;
        }

        SkuDetails skuDetails = skuDetailsMap.get(pid);
        priceProperty.setSuccess(true);
        priceProperty.setTitle(skuDetails.getTitle());
        priceProperty.setDescription(skuDetails.getDescription());
        priceProperty.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        priceProperty.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
        ICC_Logger.info(priceProperty.toString());
        return priceProperty;
    }

    /**
     * Checks run in order (not connected, empty list, busy flag), and each failure answers -3108
     * through the callback without querying. On success the callback gets code 0 with an object
     * keyed by sku whose values are the details JSON as text, not nested objects, since
     * getOriginalJson returns a String.
     */
    public void getSkuDetailJson(String[] skus, final ICC_Callback callback) {
        if (!isInit()) {
            callback.result(generateCallbackContent(-3108, "Google Play Service is not connected, wait and try again"));
            return;
        }

        if (skus.length == 0) {
            callback.result(generateCallbackContent(-3108, "The product list is empty"));
            return;
        }

        if (!flagStartAsync("getSkuDetailJson")) {
            callback.result(generateCallbackContent(-3108, "another async operation is in progress , please wait..."));
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus))
                .setType(BillingClient.SkuType.INAPP)
                .build();


        mBillingManager.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                // Process the result.
                flagEndAsync();
                // The flag was released just above whatever the outcome, so a failed query never
                // leaves later operations blocked.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    JSONObject content = new JSONObject();
                    for (SkuDetails skuDetail : skuDetails) {
                        try {
                            content.putOpt(skuDetail.getSku(), skuDetail.getOriginalJson());
                            // Only successful responses refresh the cache; entries from earlier
                            // queries stay.
                            skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.result(generateCallbackContent(0, content));
                } else {
                    callback.result(generateCallbackContent(-3108, "The product list query failed"));
                }
            }
        });
    }

    /**
     * Expects JSON with productIdentifier and tradeNo; a malformed string throws JSONException
     * before any flag is taken.
     */
    public void pay(String tradeInfo) throws JSONException {
        pay(new JSONObject(tradeInfo));
    }

    /**
     * Two phases share the flag: queryBeforePay holds it during the detail lookup and the response
     * releases it, then pay takes it again for the purchase flow and keeps it until
     * onPurchaseSuccess, onPurchaseCancel or onPurchaseFail ends it with event 1101. If another
     * operation starts between the phases, the second take fails and a busy event is dispatched.
     */
    private void pay(final JSONObject tradeInfo) {

        if (!flagStartAsync("queryBeforePay")) {
            dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
            return;
        }

        List<String> pids = new ArrayList<>();
        pids.add(tradeInfo.optString("productIdentifier"));
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(pids)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingManager.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                // Process the result.
                flagEndAsync();
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetails == null || skuDetails.size() == 0) {
                    dispatchEvent(generateContent(1, "The product query failed"));
                    return;
                }

                mPayDataMap.clear();
                mPayDataMap.put("pid", tradeInfo.optString("productIdentifier"));
                mPayDataMap.put("icc_order", tradeInfo.optString("tradeNo"));

                // Taking the flag with code 1100 and this map sends the pid and icc_order event as
                // the flow starts.
                if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                    dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                    return;
                }

                // Only the first SkuDetails is used; the query asked for one product.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails.get(0))
                        .setObfuscatedAccountId(tradeInfo.optString("tradeNo"))
                        .build();

                // Launch the billing flow
                mBillingManager.launchBillingFlow(flowParams);
            }
        });
    }

    /**
     * Holds the flag only while the query is started, not until results arrive; they come later
     * through onQueryPurchaseFinished. While another operation holds the flag, such as an open
     * purchase flow, the query is skipped silently.
     */
    public void queryPurchases() {
        if (!flagStartAsync("queryPurchases")) {
            return; // Don't allow another async operation to start.
        }

        mBillingManager.queryPurchasesAsync(BillingClient.SkuType.INAPP);
        flagEndAsync();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    static JSONObject generateGooglePayContent(Purchase purchase) {
        try {
            JSONObject data = new JSONObject();
            JSONObject originalJson = new JSONObject(purchase.getOriginalJson());
            data.putOpt("inapp_purchase_data", originalJson);
            data.put("inapp_data_signature", purchase.getSignature());
            data.put("tradeNo", originalJson.optString("obfuscatedAccountId"));
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onResume() {
        ICC_Logger.info("ICC_GoogleBilling303 onResume");
        // Queries owned purchases again on resume; the consume queue ignores order ids it already
        // holds, so repeats do no harm.
        queryPurchases();
    }

    /**
     * Stops the consume thread's loop and drops the singleton. A later setup gets a new consume
     * service, because getInstance(BillingManager) replaces one that is not working.
     */
    public void destroy() {
        if (ICC_GoogleBilling303_ConsumeService.getInstance() != null)
            ICC_GoogleBilling303_ConsumeService.getInstance().setIsWorking(false);
        _instance = null;
    }

    /**
     * One flag for the whole billing object; mAsyncOperation names the current holder for the
     * logs.
     */
    public final Object mAsyncInProgressLock = new Object();
    String mAsyncOperation = "";
    boolean mAsyncInProgress = false;

    boolean flagStartAsync(String operation) {
        return flagStartAsync(operation, 0, null);
    }

    boolean flagStartAsync(String operation, int eventCode) {
        return flagStartAsync(operation, eventCode, null);
    }

    /**
     * Returns false without changes if any operation holds the flag. An event is sent only when
     * both a nonzero code and extras are given, e.g. flagStartAsync("pay", 1100, map) sends one
     * and flagStartAsync("queryPurchases") does not.
     */
    boolean flagStartAsync(String operation, int eventCode, Map<String, Object> extras) {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                ICC_Logger.warn(String.format("ICC_GoogleBilling303 Can't start async operation (%s) because another async operation (%s) is in progress", operation, mAsyncOperation));
                return false;
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            ICC_Logger.debug(String.format("ICC_GoogleBilling303 Starting async operation (%s)", operation));

            if (eventCode != 0 && extras != null) UdpThread.getInstance().send(eventCode, extras);
            return true;
        }
    }

    void flagEndAsync() {
        flagEndAsync(0, null);
    }

    void flagEndAsync(int eventCode) {
        flagEndAsync(eventCode, null);
    }

    /**
     * Clears the flag whoever took it, so a caller must end only an operation it started.
     */
    void flagEndAsync(int eventCode, Map<String, Object> extras) {
        synchronized (mAsyncInProgressLock) {
            ICC_Logger.debug(String.format("ICC_GoogleBilling303 Ending async operation (%s)", mAsyncOperation));
            mAsyncOperation = "";
            mAsyncInProgress = false;

            if (eventCode != 0 && extras != null) UdpThread.getInstance().send(eventCode, extras);
        }
    }
}

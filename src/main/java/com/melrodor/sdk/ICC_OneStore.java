/*
 * Wraps the store's in-app billing library for one activity as a lazily created singleton and
 * reports outcomes as events through the base class. PurchaseManager is built with this object as
 * its callback, so connection, purchase, consume, login and update notices all arrive through the
 * Callback methods here. Setup completion marks the service connected and starts the consume
 * thread. Each updated purchase is dispatched and then queued on that thread, and a successful
 * consume removes it again. getSkuDetailJson caches product details that getPriceProperty later
 * reads, and pay launches a purchase flow either at once or through startConnection.
 */
package com.melrodor.sdk;

import android.app.Activity;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.melrodor.sdk.onestore.PurchaseManager;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_OneStore extends ICC_FunctionBase implements PurchaseManager.Callback {
    protected static ICC_OneStore _instance;

    /**
     * Keyed by product id and filled only by getSkuDetailJson, so getPriceProperty finds a product
     * only after a successful query that included it.
     */
    protected Map<String, ProductDetail> productDetailsMap = new HashMap<>();

    private PurchaseManager mPurchaseManager;

    private Activity mActivity;

    /**
     * Set only in onPurchaseClientSetupFinished; pay reads it to choose between running the
     * request now and connecting first.
     */
    private boolean isServiceConnected;

    protected ICC_OneStore(Activity activity) {
        super("onestore_result");

        mActivity = activity;

        // Passing this as the callback is what routes every PurchaseManager result into the
        // overridden methods below.
        mPurchaseManager = new PurchaseManager(activity, this);
    }

    public static synchronized ICC_OneStore getInstance() {
        if (_instance == null) {
            return null;
        } else {
            return _instance;
        }
    }

    /**
     * As with the review singleton, only the first call's activity is used; later calls return the
     * existing instance.
     */
    public static synchronized ICC_OneStore getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_OneStore Initialization(Activity:%s)", activity));
            _instance = new ICC_OneStore(activity);
        }

        return getInstance();
    }

    @Override
    public void onPurchaseClientSetupFinished() {
        isServiceConnected = true;
        setIsInit(true);

        // Creates or fetches the consume thread bound to this manager, which the purchase and
        // consume handlers below rely on.
        ICC_OneStoreConsumeThread.getInstance(mPurchaseManager);
    }

    @Override
    public void onPurchaseUpdated(IapResult iapResult, List<PurchaseData> list) {
        // Each purchase becomes its own event, carrying the shared response code and that
        // purchase's original JSON, and is then queued for consumption.
        for (PurchaseData purchase : list) {
            dispatchEvent(generateContent(iapResult.getResponseCode(), purchase.getOriginalJson()));

            ICC_OneStoreConsumeThread.getInstance(mPurchaseManager).addPurchase(purchase);
        }
    }

    @Override
    public void onPurchaseUpdated(List<PurchaseData> list) {

    }

    @Override
    public void onAcknowledgeFinished(PurchaseData purchaseData, IapResult iapResult) {

    }

    @Override
    public void onConsumeFinished(PurchaseData purchaseData, IapResult iapResult) {
        // Only a successful consume takes the purchase off the queue; a failure is just logged
        // with the result message.
        if (iapResult.isSuccess()) {
            ICC_OneStoreConsumeThread.getInstance().removePurchase(purchaseData);
            ICC_Logger.debug(String.format(" Consume purchase (%s) success", purchaseData.getDeveloperPayload()));
        } else {
            ICC_Logger.debug(String.format(" Consume purchase (%s) fail", iapResult.getMessage()));
        }
    }

    @Override
    public void onNeedLogin() {
        // Code 1 is dispatched before the login flow opens, and the login result itself is
        // ignored.
        dispatchEvent(generateContent(1, "Need to log in one"));
        mPurchaseManager.launchLoginFlow(new IapResultListener() {
            @Override
            public void onResponse(IapResult iapResult) {

            }
        });
    }

    @Override
    public void onNeedUpdate() {
        // Same pattern as onNeedLogin: code 1 is dispatched, then the install or update flow opens
        // with its result ignored.
        dispatchEvent(generateContent(1, "Need to install the one store"));
        mPurchaseManager.launchUpdateOrInstall(new IapResultListener() {
            @Override
            public void onResponse(IapResult iapResult) {

            }
        });
    }

    @Override
    public void onError(String message) {
        dispatchEvent(generateContent(1, message));
    }

    public PriceProperty getPriceProperty(String productId) {
        PriceProperty priceProperty = new PriceProperty();
        if (productDetailsMap == null) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("暂未获取到 onestore 中相关数据");
            return priceProperty;
        }

        // An uncached id fails with a message rather than throwing, so callers must check success
        // before reading the price.
        if (!productDetailsMap.containsKey(productId)) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + productId + "商品");
            return priceProperty;
        }

        ProductDetail skuDetails = productDetailsMap.get(productId);

        priceProperty.setSuccess(true);
        priceProperty.setTitle(skuDetails.getTitle());

        // The micros value comes as a string and is parsed, e.g. "1200000000" gives 1200000000L; a
        // non-numeric string makes Long.parseLong throw NumberFormatException.
        priceProperty.setPriceAmountMicros(Long.parseLong(skuDetails.getPriceAmountMicros()));
        priceProperty.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());

        ICC_Logger.info(priceProperty.toString());

        return priceProperty;
    }

    public void getSkuDetailJson(String[] productIds, final ICC_Callback callback) {
        // Both guards answer synchronously with -3108, while query failure below answers with the
        // same code asynchronously.
        if (!isInit()) {
            callback.result(generateCallbackContent(-3108, "OneStore Service is not connected, wait and try again"));
            return;
        }

        if (productIds.length == 0) {
            callback.result(generateCallbackContent(-3108, "The product list is empty"));
            return;
        }

        mPurchaseManager.queryProductDetailAsync(Arrays.asList(productIds), "inapp", new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> list) {
                if (!iapResult.isSuccess()) {
                    callback.result(generateCallbackContent(-3108, "The product list query failed"));
                    return;
                }

                // On success the callback gets code 0 and an object mapping each product id to its
                // augmented JSON; an empty result list still yields code 0 with an empty object.
                JSONObject productsJson = new JSONObject();
                for (ProductDetail productDetail : list) {
                    try {
                        JSONObject productJson = new JSONObject(productDetail.getOriginalJson());

                        // Replaces the price field with currency and amount, e.g. "KRW" and "1200"
                        // become "KRW 1200".
                        productJson.put("price", String.format("%s %s", productJson.getString("priceCurrencyCode"), productJson.getString("price")));

                        // Snake_case copies are added alongside the original camelCase keys, which
                        // stay in the object.
                        productJson.put("price_amount_micros", productJson.getString("priceAmountMicros"));
                        productJson.put("price_currency_code", productJson.getString("priceCurrencyCode"));

                        productsJson.putOpt(productDetail.getProductId(), productJson);

                        productDetailsMap.put(productDetail.getProductId(), productDetail);
                    } catch (JSONException e) {
                        // A product whose JSON lacks a required key is skipped and left uncached;
                        // the remaining products are still returned.
                        e.printStackTrace();
                    }
                }

                callback.result(generateCallbackContent(0, productsJson));
            }
        });
    }

    /**
     * 请求购买一次性商品
     *
     * @param tradeInfo 交易信息 JSON
     */
    public void pay(final String tradeInfo) throws Exception {
        // Wrapping the work in a Runnable lets the same request run now or be handed to
        // startConnection.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                JSONObject tradeJson = null;
                try {
                    tradeJson = new JSONObject(tradeInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Malformed trade JSON drops the request without dispatching any event.
                if (tradeJson == null) {
                    return;
                }

                // optString yields an empty string for missing keys; tradeNo becomes the developer
                // payload that onConsumeFinished logs on success.
                PurchaseFlowParams purchaseFlowParams = PurchaseFlowParams.newBuilder()
                        .setProductId(tradeJson.optString("productIdentifier"))
                        .setProductName(tradeJson.optString("productName", ""))
                        .setProductType("inapp")
                        .setDeveloperPayload(tradeJson.optString("tradeNo")).build();
                mPurchaseManager.launchPurchaseFlow(purchaseFlowParams);
            }
        };

        if (isServiceConnected) {
            request.run();
        } else {
            mPurchaseManager.startConnection(request);
        }
    }

    public void queryPurchases() {
    }

    public void onResume() {
        ICC_Logger.info(" ----------------------------ICC_OneStore onResume");
        queryPurchases();
    }

    public void destroy() {
        // Guarded because getInstance() can return null; stopping the thread and clearing
        // _instance lets the next getInstance(Activity) build a new object with a new
        // PurchaseManager.
        if (ICC_OneStoreConsumeThread.getInstance() != null) {
            ICC_OneStoreConsumeThread.getInstance().setIsWorking(false);
        }

        _instance = null;
    }

}

/*
 * Runs a background thread that works through a queue of owned Google Play purchases one at a
 * time. Each purchase is passed to the script function window.MELRODOR_PASSPORT.googlePayMakeUp,
 * and when the script answers with sdk_result 0 the purchase is consumed through BillingManager.
 * ICC_GoogleBilling303 creates the singleton after billing setup, feeds the queue through
 * addPurchase and forwards consume results to onConsumeFinished. consumingOrder and
 * consumingPurchase mark the purchase in flight. They are cleared when the script reports failure
 * or a consume ends, and a queue entry is removed only after a successful consume.
 */
package com.melrodor.sdk;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ICC_GoogleBilling303_ConsumeService extends BaseThread implements ICC_Callback {
    private String consumingOrder;
    private Purchase consumingPurchase;
    private static ICC_GoogleBilling303_ConsumeService instance;
    private BillingManager mBillingManager;
    protected ArrayList<Purchase> mPurchases = new ArrayList<>();
    /**
     * Guards mPurchases; the thread's own monitor is used separately for wait and notify.
     */
    protected static byte[] lockByte = new byte[0];
    /**
     * Sleep lengths in seconds between passes. periodIndex moves forward and stays on the last
     * entry, so waits go 5, 5, 5, 10, 10, 10, 15, 15, 15, then 20 on every later pass until a
     * reset sets the index back to 0.
     */
    private static int[] PERIODS = new int[]{5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20};
    private int periodIndex = 0;

    private ICC_GoogleBilling303_ConsumeService(BillingManager billingManager) {
        super(true);
        mBillingManager = billingManager;
    }

    /**
     * Throws Error until getInstance(BillingManager) has created the service.
     */
    public static ICC_GoogleBilling303_ConsumeService getInstance() {
        if (instance != null) return instance;
        throw new Error("First call must use ICC_GoogleBilling303_ConsumeService.getInstance(BillingManager billingManager)");
    }

    public static ICC_GoogleBilling303_ConsumeService getInstance(BillingManager billingManager) {
        // A service that destroy() stopped is replaced, since a thread cannot start again.
        if (instance == null || !instance.getIsWorking())
            instance = new ICC_GoogleBilling303_ConsumeService(billingManager);
        return getInstance();
    }

    public ArrayList<Purchase> getPurchase() {
        synchronized (lockByte) {
            return mPurchases;
        }
    }

    public void addPurchases(ArrayList<Purchase> purchases) {
        synchronized (lockByte) {
            for (Purchase purchase : purchases)
                addPurchase(purchase);
        }
    }

    /**
     * A purchase whose order id is already queued is skipped, e.g. the same purchase returned by
     * repeated queryPurchases calls. Every call starts the thread if it is not running and wakes
     * it if it is waiting on an empty queue.
     */
    public void addPurchase(Purchase purchase) {
        synchronized (lockByte) {
            boolean isContained = false;
            for (Purchase temp : mPurchases) {
                if (temp.getOrderId().equals(purchase.getOrderId())) {
                    ICC_Logger.debug("ICC_GoogleBilling303_ConsumeService already have Purchase : " + purchase.getOriginalJson());
                    isContained = true;
                }
            }
            if (!isContained) {
                ICC_Logger.debug("ICC_GoogleBilling303_ConsumeService add Purchase : " + purchase.getOriginalJson());
                mPurchases.add(purchase);
            }
            start();
        }

        // notify runs after lockByte is released, so the woken thread can take lockByte at once to
        // copy the queue.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Matches by equals against the queued objects, so the Purchase from the consume callback must
     * compare equal to the queued one.
     */
    public boolean removePurchase(Purchase purchase) {
        synchronized (lockByte) {
            return mPurchases.remove(purchase);
        }
    }

    /**
     * Ignores calls while the thread is alive, which lets addPurchase call it every time.
     */
    @Override
    public synchronized void start() {
        if (isAlive()) return;
        super.start();
    }

    @Override
    public void run() {
        super.run();
        // getIsWorking turns false through setIsWorking, as in ICC_GoogleBilling303.destroy; the
        // loop then ends after finishing its current pass and sleep.
        while (getIsWorking()) {
            if (getPurchase().size() == 0) {
                try {
                    // Checked again under this monitor, so an addPurchase since the check above
                    // is not missed: its notify waits for this wait to begin.
                    synchronized (this) {
                        if (mPurchases.isEmpty())
                            this.wait();
                    }
                } catch (InterruptedException e) {
                    ICC_Logger.error("ICC_GoogleBilling303_ConsumeService run error : " + e.getMessage());
                }
            }

            // A copy is walked, since addPurchase and consume results change the queue meanwhile.
            ArrayList<Purchase> purchases;
            synchronized (lockByte) {
                purchases = new ArrayList<>(mPurchases);
            }
            // A purchase is sent only when nothing is in flight: the first entry is sent and the
            // next iteration, now seeing consumingOrder set, breaks; a purchase still in flight
            // from an earlier pass makes the loop break at once. registerCallback(this) gives the
            // script an id for answering through result.
            for (Purchase purchase : purchases) {
                if (TextUtils.isEmpty(consumingOrder)) {
                    consumingOrder = purchase.getOrderId();
                    consumingPurchase = purchase;
                    ICC_SDK_T.getInstance().evalJavascript(String.format("window.MELRODOR_PASSPORT.googlePayMakeUp(%s, %s);", JSONObject.quote(ICC_GoogleBilling303.generateGooglePayContent(purchase).toString()), ICC_SDK_T.getInstance().registerCallback(this)));
                } else {
                    break;
                }
            }

            ICC_Logger.debug("ICC_GoogleBilling303_ConsumeService sleep begin , Purchase queue size: " + getPurchase().size());

            try {
                // The index advances after the sleep, so a reset during a sleep still yields 5 s
                // next time: index 0 becomes 1, and PERIODS[1] is 5.
                Thread.sleep(PERIODS[periodIndex] * 1000);
                periodIndex = Math.min(periodIndex + 1, PERIODS.length - 1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ICC_Logger.debug("ICC_GoogleBilling303_ConsumeService sleep end , Purchase queue size: " + getPurchase().size());
        }
        ICC_Logger.debug("ICC_GoogleBilling303_ConsumeService Stop");
    }

    @Override
    public void result(String result) {
        try {
            JSONObject data = new JSONObject(result);
            int result_code = data.optInt("sdk_result", -3108);
            if (result_code == 0) {
                // The consume starts on the SDK handler and takes the billing object's flag with
                // event 1200 carrying both order ids. If the flag is held, the consume is not
                // started and consumingOrder stays set.
                ICC_SDK_T.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ICC_GoogleBilling303.mPayDataMap.clear();
                        ICC_GoogleBilling303.mPayDataMap.put("google_order", consumingPurchase.getOrderId());
                        try {
                            ICC_GoogleBilling303.mPayDataMap.put("icc_order", new JSONObject(consumingPurchase.getOriginalJson()).optString("obfuscatedAccountId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!ICC_GoogleBilling303.getInstance().flagStartAsync("consumePurchaseThreadRun", 1200, ICC_GoogleBilling303.mPayDataMap))
                            return;
                        mBillingManager.consumeAsync(consumingPurchase);
                    }
                });
            } else {
                periodIndex = 0;
                consumingOrder = "";
                consumingPurchase = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports event 1201 and releases the flag taken in result. Only an OK response removes the
     * purchase; otherwise it stays queued and goes to the script again on a later pass. Both paths
     * reset the backoff and the in-flight fields.
     */
    public void onConsumeFinished(BillingResult result, String purchaseToken, final Purchase purchase) {
        ICC_GoogleBilling303.mPayDataMap.clear();
        ICC_GoogleBilling303.mPayDataMap.put("purchase_token", TextUtils.isEmpty(purchaseToken) ? "" : purchaseToken);
        ICC_GoogleBilling303.mPayDataMap.put("google_order", consumingPurchase == null ? "" : consumingPurchase.getOrderId());
        ICC_GoogleBilling303.mPayDataMap.put("ret", String.format("type(%d) message(%s)", result.getResponseCode(), result.getDebugMessage()));
        ICC_GoogleBilling303.getInstance().flagEndAsync(1201, ICC_GoogleBilling303.mPayDataMap);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            removePurchase(purchase);

            try {
                ICC_Logger.debug(String.format("Consume purchase(%s) success", new JSONObject(consumingPurchase.getOriginalJson()).optString("obfuscatedAccountId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ICC_Logger.debug(String.format("Consume purchase(%s) fail , result(%s) code(%d)", new JSONObject(consumingPurchase.getOriginalJson()).optString("obfuscatedAccountId"), result.getDebugMessage(), result.getResponseCode()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        periodIndex = 0;
        consumingOrder = "";
        consumingPurchase = null;
    }
}

/*
 * Drives ONE store product queries, price lookups, consumes and the bridge's payment call under
 * Robolectric, with the store's catalogue, login state and payment outcomes set through
 * DeviceStore controls. Each test starts from cleared singletons and an emptied DeviceStore, then
 * boots the host activity through SdkTestSupport. Query answers come back through the
 * getSkuDetailJson callback and are parsed by query. Consume and payment outcomes are read back as
 * onestore_result events and log lines the SDK wrote. Every wait idles the main looper, so
 * callbacks the SDK posts there run while the test polls.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gaa.sdk.iap.DeviceStore;
import com.gaa.sdk.iap.PurchaseData;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Products, prices and purchases on ONE store (site "4"): the SDK is started, then the store is reached as site "4" reaches it. */
@RunWith(RobolectricTestRunner.class)
public class OneStoreTest {
    /**
     * The freshly started host activity that ICC_OneStore.getInstance is given.
     */
    private Activity activity;
    /**
     * Set by the getSkuDetailJson callback and polled by query; query nulls it first so an answer
     * left from the previous call is never read as the new one.
     */
    private String result;

    /**
     * The clearing runs before start so the new activity finds no SDK instance or DeviceStore
     * product kept from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        DeviceStore.reset();
        activity = SdkTestSupport.start();
    }

    /**
     * Builds a catalogue entry whose micros are the price text with six zeros appended:
     * product("gem_a", "1200") gives price "1200" and priceAmountMicros "1200000000", the value
     * the assertions below expect back.
     */
    private static String product(String id, String price) {
        return String.format("{\"productId\":\"%s\",\"title\":\"Gem %s\",\"price\":\"%s\",\"priceAmountMicros\":\"%s000000\",\"priceCurrencyCode\":\"KRW\"}", id, id, price, price);
    }

    /**
     * Waits up to 2000 ms for the answer, and a timeout fails the test. The parsed object holds
     * sdk_result, and either data keyed by product id or sdk_message.
     */
    private JSONObject query(ICC_OneStore store, String... ids) throws Exception {
        result = null;
        store.getSkuDetailJson(ids, r -> result = r);
        SdkTestSupport.waitFor(() -> result != null, 2000);
        return new JSONObject(result);
    }

    @Test
    public void productsAndPrices() throws Exception {
        DeviceStore.addProduct(product("gem_a", "1200"));
        DeviceStore.addProduct(product("gem_b", "5500"));
        // Has micros and a currency but no price field; the assertions below expect it missing
        // from data and a failed PriceProperty.
        DeviceStore.addProduct("{\"productId\":\"gem_bad\",\"title\":\"Bad\",\"priceAmountMicros\":\"1\",\"priceCurrencyCode\":\"KRW\"}");
        ICC_OneStore store = ICC_OneStore.getInstance(activity);
        // Queries made before the connection is up are answered -3108, as failuresAnd3108Answers
        // shows, so the test waits for isInit first.
        SdkTestSupport.waitFor(store::isInit, 2000);

        JSONObject one = query(store, "gem_a");
        assertEquals(0, one.getInt("sdk_result"));
        assertEquals(1, one.getJSONObject("data").length());
        JSONObject a = one.getJSONObject("data").getJSONObject("gem_a");
        // The shown price joins the currency code and the price text with a space: "KRW" and
        // "1200" give "KRW 1200"; the micros stay text.
        assertEquals("KRW 1200", a.getString("price"));
        assertEquals("1200000000", a.getString("price_amount_micros"));
        assertEquals("KRW", a.getString("price_currency_code"));
        assertEquals("Gem gem_a", a.getString("title"));

        // The entry without a price is skipped, the unknown id is not answered, the others come back.
        JSONObject several = query(store, "gem_a", "gem_b", "gem_bad", "gem_none").getJSONObject("data");
        assertEquals(2, several.length());
        assertEquals("KRW 5500", several.getJSONObject("gem_b").getString("price"));

        // Asked with no wait, unlike query; 5500000000 is the 5500 price in micros, read as a
        // long.
        PriceProperty price = store.getPriceProperty("gem_b");
        assertTrue(price.isSuccess());
        assertEquals("Gem gem_b", price.getTitle());
        assertEquals(5500000000L, price.getPriceAmountMicros());
        assertEquals("KRW", price.getPriceCurrencyCode());
        // gem_bad fails here as well, matching its absence from the query data.
        assertFalse(store.getPriceProperty("gem_bad").isSuccess());
    }

    @Test
    public void failuresAnd3108Answers() throws Exception {
        DeviceStore.addProduct(product("gem_a", "1200"));
        ICC_OneStore store = ICC_OneStore.getInstance(activity);
        // Asked before isInit: the answer is -3108 with the not-connected message rather than a
        // catalogue result.
        JSONObject early = query(store, "gem_a");
        assertEquals(-3108, early.getInt("sdk_result"));
        assertEquals("OneStore Service is not connected, wait and try again", early.getString("sdk_message"));
        SdkTestSupport.waitFor(store::isInit, 2000);
        // An empty id list gets the same -3108 code with a message of its own.
        JSONObject empty = query(store);
        assertEquals(-3108, empty.getInt("sdk_result"));
        assertEquals("The product list is empty", empty.getString("sdk_message"));

        // A purchase the store does not hold: the consume fails and it stays queued.
        PurchaseData foreign = new PurchaseData("{\"orderId\":\"ORDER.X\",\"purchaseToken\":\"TOKEN.X\",\"developerPayload\":\"TX\"}");
        // The thread takes the purchase right away: the failure shows as the first onestore_result
        // event, code 1 with the store's message, and in the SDK log, and the purchase is still
        // listed afterwards.
        ICC_OneStoreConsumeThread.getInstance().addPurchase(foreign);
        assertEquals("{\"code\":1,\"data\":\"Item not owned\"}", SdkTestSupport.event("onestore_result", 1));
        assertTrue(SdkTestSupport.logged(ICC_Logger.TAG, " Consume purchase (Item not owned) fail"));
        assertEquals(Collections.singletonList(foreign), ICC_OneStoreConsumeThread.getInstance().getPurchase());

        // Logged out: the query fails, the login notice goes to the page and the login flow is launched.
        DeviceStore.logOut();
        JSONObject failed = query(store, "gem_a");
        assertEquals(-3108, failed.getInt("sdk_result"));
        assertEquals("The product list query failed", failed.getString("sdk_message"));
        // Second onestore_result event of this test; the first was the failed consume above.
        assertEquals("{\"code\":1,\"data\":\"Need to log in one\"}", SdkTestSupport.event("onestore_result", 2));
        // The next query answers 0 without the test logging in again.
        assertEquals(0, query(store, "gem_a").getInt("sdk_result"));
    }

    @Test
    public void oneStorePay() throws Exception {
        DeviceStore.addProduct(product("gem_a", "1200"));
        // One approval only: the T2 flow below, made with no new approval, ends as User canceled.
        DeviceStore.approveNextPurchase();
        // productIdentifier names the product to buy; tradeNo comes back as the purchase's
        // developerPayload.
        String trade = "{\"productIdentifier\":\"gem_a\",\"productName\":\"Gem\",\"tradeNo\":\"%s\"}";

        // Before the connection: the bridge creates the store and the flow waits for the setup.
        ICC_SDK_T.getInstance().oneStorePay(String.format(trade, "T1"));
        // The paid T1 flow is the first onestore_result event: code 0 and the purchase JSON as a
        // string in data.
        JSONObject event = new JSONObject(SdkTestSupport.event("onestore_result", 1));
        assertEquals(0, event.getInt("code"));
        JSONObject purchase = new JSONObject(event.getString("data"));
        assertEquals("gem_a", purchase.getString("productId"));
        assertEquals("T1", purchase.getString("developerPayload"));
        // Consuming follows the report, so the test waits up to 3000 ms for the success log line,
        // which names the T1 payload, before checking that no purchase is left queued.
        SdkTestSupport.waitFor(() -> SdkTestSupport.logged(ICC_Logger.TAG, " Consume purchase (T1) success"), 3000);
        assertTrue(ICC_OneStoreConsumeThread.getInstance().getPurchase().isEmpty());

        // After the connection, an unpaid flow reaches the page as an error.
        ICC_SDK_T.getInstance().oneStorePay(String.format(trade, "T2"));
        assertEquals("{\"code\":1,\"data\":\"User canceled\"}", SdkTestSupport.event("onestore_result", 2));

        // From now on the store asks for an update; the flow answers code 1 with the install
        // message and queues nothing for consume.
        DeviceStore.requireUpdate();
        ICC_SDK_T.getInstance().oneStorePay(String.format(trade, "T3"));
        assertEquals("{\"code\":1,\"data\":\"Need to install the one store\"}", SdkTestSupport.event("onestore_result", 3));
        assertTrue(ICC_OneStoreConsumeThread.getInstance().getPurchase().isEmpty());
    }
}

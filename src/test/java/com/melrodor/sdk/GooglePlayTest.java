/*
 * Robolectric tests of the Google Play path: product details from a fake DeviceStore, purchases
 * through googlePay, consumption confirmed by the page, sign-in and review. Each test listens on a
 * local UDP socket to read the datagrams the SDK reports. SdkTestSupport answers as the page and
 * waits on background work with time limits. Purchase and sign-in results are read back as
 * numbered google_result and google_login_result events with a code of 0 or 1 and a data string.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.SOLVIBEX.UnityMainActivity;
import com.android.billingclient.api.DeviceStore;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.melrodor.sdk.util.ICC_Logger;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Products, purchases, sign-in and review on Google Play (site "2"), driven as the game and the page drive them. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    /**
     * Order JSON the game hands to googlePay: the product id and the game's trade number.
     */
    private static final String TRADE = "{\"productIdentifier\":\"%s\",\"tradeNo\":\"%s\"}";
    private DatagramSocket udp;
    private String result;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        DeviceStore.reset();
        // Prices are in micros, so 990000 is 0.99 USD and 4990000 is 4.99 USD.
        DeviceStore.addProduct("gem_60", "60 Gems", "A pouch of gems", 990000, "USD");
        DeviceStore.addProduct("gem_300", "300 Gems", "A chest of gems", 4990000, "USD");
        // Created unbound so address reuse can be set before bind, letting each test bind the same
        // port right after the previous test closed it.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", 47811));
        // Report reads time out after 3 s instead of hanging the test when a datagram never
        // arrives.
        udp.setSoTimeout(3000);
    }

    @After
    public void tearDown() throws Exception {
        udp.close();
        SdkTestSupport.reset();
    }

    /**
     * Asks for product details and waits up to 2 s for the asynchronous answer. result is cleared
     * first so an earlier call's answer is not taken for this one.
     */
    private JSONObject skus(String... ids) throws Exception {
        result = null;
        ICC_SDK.getInstance().getSkuDetailJson(ids, r -> result = r);
        SdkTestSupport.waitFor(() -> result != null, 2000);
        return new JSONObject(result);
    }

    /**
     * Counts the scripts that called page function fn, which tells how many times the SDK has
     * asked or offered the page something.
     */
    private static int calls(String fn) {
        int n = 0;
        for (String js : SdkTestSupport.scripts()) if (js.startsWith("window.MELRODOR_PASSPORT." + fn + "(")) n++;
        return n;
    }

    @Test
    public void productsAndPrices() throws Exception {
        SdkTestSupport.start();
        JSONObject one = skus("gem_60");
        assertEquals(0, one.getInt("sdk_result"));
        // Each product's details come as a JSON string inside data, keyed by product id, so they
        // are parsed a second time.
        JSONObject gem = new JSONObject(one.getJSONObject("data").getString("gem_60"));
        assertEquals("60 Gems", gem.getString("title"));
        assertEquals(990000, gem.getLong("price_amount_micros"));

        JSONObject several = skus("gem_60", "gem_300", "gem_none").getJSONObject("data");
        // gem_none is not in the store, so it is left out and two entries remain.
        assertEquals(2, several.length());
        assertEquals("A chest of gems", new JSONObject(several.getString("gem_300")).getString("description"));

        PriceProperty price = ICC_SDK.getInstance().getPriceProperty("gem_300");
        assertTrue(price.isSuccess());
        assertEquals("300 Gems", price.getTitle());
        assertEquals("A chest of gems", price.getDescription());
        assertEquals(4990000, price.getPriceAmountMicros());
        assertEquals("USD", price.getPriceCurrencyCode());
        // An unknown id gives a failed PriceProperty whose message names the missing id.
        PriceProperty unknown = ICC_SDK.getInstance().getPriceProperty("gem_none");
        assertFalse(unknown.isSuccess());
        assertEquals("商品列表中未包含gem_none商品", unknown.getMessage());
    }

    @Test
    public void rules() throws Exception {
        // The game asks in its onCreate, before the store has connected.
        Robolectric.buildActivity(UnityMainActivity.class).create();
        // Right after create the store is still connecting, so the callback is answered at once,
        // before the call returns, with -3108.
        ICC_SDK.getInstance().getSkuDetailJson("gem_60", r -> result = r);
        assertEquals("{\"sdk_result\":-3108,\"sdk_message\":\"Google Play Service is not connected, wait and try again\"}", result);
        // The checks below need a connected store, so wait for the connection first.
        SdkTestSupport.waitFor(() -> ICC_GoogleBilling303.getInstance().isInit(), 2000);

        // An empty id list is refused with -3108 as well.
        JSONObject empty = skus();
        assertEquals(-3108, empty.getInt("sdk_result"));
        assertEquals("The product list is empty", empty.getString("sdk_message"));
        // Starts a query whose answer is ignored. The next query, made while it is still running,
        // is refused as busy.
        ICC_SDK.getInstance().getSkuDetailJson("gem_60", r -> { });
        JSONObject busy = skus("gem_60");
        assertEquals(-3108, busy.getInt("sdk_result"));
        assertEquals("another async operation is in progress , please wait...", busy.getString("sdk_message"));

        // A second purchase while the first one runs is refused; the first one's flow goes unpaid.
        ICC_SDK_T.getInstance().googlePay(String.format(TRADE, "gem_60", "T-1"));
        // No purchase was approved, so the first one ends as canceled by the user. The second
        // arrives while the first still runs and is refused first, so the busy result is event 1
        // and the cancel event 2.
        ICC_SDK_T.getInstance().googlePay(String.format(TRADE, "gem_60", "T-2"));
        assertEquals("{\"code\":1,\"data\":\"another async operation is in progress , please wait...\"}", SdkTestSupport.event("google_result", 1));
        assertEquals("{\"code\":1,\"data\":\"User canceled the purchase\"}", SdkTestSupport.event("google_result", 2));
        // Report 1100 marks the start of a purchase and carries the game's order. Report 1101
        // marks its end and carries the store's result type and message.
        assertEquals("T-1", SdkTestSupport.report(udp, 1100).getString("icc_order"));
        assertEquals("type(1) message(User canceled the purchase)", SdkTestSupport.report(udp, 1101).getString("ret"));
        // A canceled purchase leaves nothing for the consume service to hold.
        assertTrue(ICC_GoogleBilling303_ConsumeService.getInstance().getPurchase().isEmpty());
    }

    @Test
    public void googlePay() throws Exception {
        SdkTestSupport.start();
        // Makes the fake store approve the next purchase, so this one is paid.
        DeviceStore.approveNextPurchase();
        ICC_SDK_T.getInstance().googlePay(String.format(TRADE, "gem_300", "T-9"));
        // Code 0 means paid. data is itself a JSON string holding the game's tradeNo and the
        // store's purchase data.
        JSONObject paid = new JSONObject(SdkTestSupport.event("google_result", 1));
        assertEquals(0, paid.getInt("code"));
        JSONObject data = new JSONObject(paid.getString("data"));
        JSONObject purchase = data.getJSONObject("inapp_purchase_data");
        assertEquals("T-9", data.getString("tradeNo"));
        assertEquals("gem_300", purchase.getString("productId"));
        assertEquals("T-9", purchase.getString("obfuscatedAccountId"));
        String order = purchase.getString("orderId");
        JSONObject started = SdkTestSupport.report(udp, 1100);
        assertEquals("gem_300", started.getString("pid"));
        assertEquals("T-9", started.getString("icc_order"));
        JSONObject ended = SdkTestSupport.report(udp, 1101);
        assertEquals(order, ended.getString("google_order"));
        // A store result of type 0 with an empty message is written as type(0) message().
        assertEquals("type(0) message()", ended.getString("ret"));

        // Offered to the page; after a rejection it is offered again after the pause, then consumed.
        SdkTestSupport.waitFor(() -> calls("googlePayMakeUp") == 1, 2000);
        assertTrue(SdkTestSupport.scripts().stream().anyMatch(js -> js.startsWith("window.MELRODOR_PASSPORT.googlePayMakeUp(") && js.contains(order)));
        SdkTestSupport.answer("googlePayMakeUp", "{\"sdk_result\":1}");
        // The wait allows up to 7 s because the second offer comes only after the service's pause.
        SdkTestSupport.waitFor(() -> calls("googlePayMakeUp") == 2, 7000);
        SdkTestSupport.answer("googlePayMakeUp", "{\"sdk_result\":0}");
        // The purchase leaves the consume service once it has been consumed.
        SdkTestSupport.waitFor(() -> ICC_GoogleBilling303_ConsumeService.getInstance().getPurchase().isEmpty(), 2000);
        // 1200 is sent when consumption starts, with both order numbers; 1201 when it ends, with
        // the purchase token and the result.
        JSONObject consuming = SdkTestSupport.report(udp, 1200);
        assertEquals(order, consuming.getString("google_order"));
        assertEquals("T-9", consuming.getString("icc_order"));
        JSONObject consumed = SdkTestSupport.report(udp, 1201);
        assertEquals(purchase.getString("purchaseToken"), consumed.getString("purchase_token"));
        assertEquals("type(0) message()", consumed.getString("ret"));
        assertTrue(SdkTestSupport.logged(ICC_Logger.TAG, "Consume purchase(T-9) success"));
    }

    @Test
    public void googleSignIn() throws Exception {
        SdkTestSupport.start();
        // A login opens the page activity that sign-in is then started from.
        ICC_SDK.getInstance().login(r -> { });
        ICC_HtmlActivity html = SdkTestSupport.openHtmlActivity();
        // Finishing the page load makes the SDK ask the page for its Google Play config.
        shadowOf(SdkTestSupport.page()).getWebViewClient().onPageFinished(SdkTestSupport.page(), "http://127.0.0.1:47810/passport/index.html");
        SdkTestSupport.waitFor(() -> calls("getGooglePlayConfig") == 1, 2000);

        // The page has not given its config yet: failure, and the config is asked for again.
        ICC_SDK_T.getInstance().googleLogin();
        assertEquals("{\"code\":1,\"data\":\"The google login parameter cannot be empty\"}", SdkTestSupport.event("google_login_result", 1));
        SdkTestSupport.waitFor(() -> calls("getGooglePlayConfig") == 2, 2000);
        SdkTestSupport.answer("getGooglePlayConfig", "{\"client_id\":\"web-client-7\"}");

        ICC_SDK_T.getInstance().googleLogin();
        // Sign-in is started from the page activity for a result, with request code 9001 and the
        // page's client_id as the server client id.
        SdkTestSupport.waitFor(() -> shadowOf(html).peekNextStartedActivityForResult() != null, 2000);
        ShadowActivity.IntentForResult signIn = shadowOf(html).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertEquals("web-client-7", signIn.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        // An OK result carrying an id token becomes code 0 with the token as data.
        shadowOf(html).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-1"));
        assertEquals("{\"code\":0,\"data\":\"id-token-1\"}", SdkTestSupport.event("google_login_result", 2));

        ICC_SDK_T.getInstance().googleLogin();
        SdkTestSupport.waitFor(() -> shadowOf(html).peekNextStartedActivityForResult() != null, 2000);
        // A canceled result with no data becomes code 1, with status 12501 in the message.
        shadowOf(html).receiveResult(shadowOf(html).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":1,\"data\":\"google login cancel > code:12501  msg:Sign in action cancelled\"}",
                SdkTestSupport.event("google_login_result", 3));
    }

    @Test
    public void googleReview() throws Exception {
        SdkTestSupport.start();
        ICC_SDK_T.getInstance().googleReview();
        // Waits for the review flow to launch. The log then shows that review info was obtained
        // and that the flow ran over the game activity.
        SdkTestSupport.waitFor(() -> SdkTestSupport.logged("ReviewManager", "launchReviewFlow"), 2000);
        assertTrue(SdkTestSupport.logged(ICC_Logger.TAG, "ICC_GoogleReview1  status(true)  result(ReviewInfo(com.SOLVIBEX))"));
        assertTrue(SdkTestSupport.logged("ReviewManager", "launchReviewFlow ReviewInfo(com.SOLVIBEX) over com.SOLVIBEX.UnityMainActivity"));
    }
}

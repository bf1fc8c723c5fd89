/*
 * Robolectric tests of the SDK core as the host drives it: startup of the game activity, the
 * register and center flows, the floating button, role data, OBB download, helper dispatch, UDP
 * reports, teardown and file logging. Most tests start the SDK through SdkTestSupport.start,
 * answer as the page with answer, and read back the scripts the SDK ran. setUp resets the shared
 * singletons so no test inherits another's state.
 */
package com.melrodor.sdk;

import static com.melrodor.sdk.SdkTestSupport.answer;
import static com.melrodor.sdk.SdkTestSupport.page;
import static com.melrodor.sdk.SdkTestSupport.scripts;
import static com.melrodor.sdk.SdkTestSupport.start;
import static com.melrodor.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.SOLVIBEX.UnityMainActivity;
import com.melrodor.sdk.util.ICC_Logger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The SDK's own jobs, started as the host starts them and answered as the page answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ICC_SDKTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects each answer string the SDK hands to a callback, in arrival order.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void startLoadsThePageConnectsTheStoreAndDispatchesInit() throws Exception {
        // Added before the activity is built so the init event sent during startup is caught.
        Recorder helper = new Recorder();
        ICC_SDKHelpers.getInstance().addHelper(helper);
        ActivityController<UnityMainActivity> host = Robolectric.buildActivity(UnityMainActivity.class).setup();
        // Runs the main-looper tasks queued by startup, so the page, the store connection and the
        // init dispatch have all happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        UnityMainActivity activity = host.get();
        assertEquals(activity.getFilesDir() + "/MELRODOR_SDK/debug.log", ICC_Logger.PATH);
        // The three permissions are asked for in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        WebView webView = page();
        ShadowWebView shadowPage = shadowOf(webView);
        assertEquals("http://127.0.0.1:47810/passport/index.html", shadowPage.getLastLoadedUrl());
        // The object the page calls into is registered on the WebView under the name MELRODOR_SDK.
        assertSame(ICC_SDK_T.getInstance(), shadowPage.getJavascriptInterface("MELRODOR_SDK"));
        assertTrue(ICC_GoogleBilling303.getInstance().isInit());
        assertEquals(Arrays.asList("init 0"), helper.events);

        // The page finishing its load produces the ready event after init.
        shadowPage.getWebViewClient().onPageFinished(webView, shadowPage.getLastLoadedUrl());
        assertEquals(Arrays.asList("init 0", "ready 0"), helper.events);
        // The page's config answer is stored and can be read afterwards.
        answer("getGooglePlayConfig", "{\"client_id\":\"client-1\"}");
        assertEquals("client-1", ICC_SDK_T.getInstance().getGooglePlayConfig().optString("client_id"));

        // Clears the log so the check below can match only a line written during this pause and
        // resume.
        ShadowLog.clear();
        // Coming back to the foreground makes the store query purchases again.
        host.pause().resume();
        assertTrue(SdkTestSupport.logged(ICC_Logger.TAG, "Starting async operation (queryPurchases)"));
    }

    @Test
    public void registerShowsThePageAndTakesOneAnswer() {
        start();
        ICC_SDK.getInstance().register(results::add);
        ICC_HtmlActivity html = SdkTestSupport.openHtmlActivity();
        assertSame(html, ICC_SDK_T.getInstance().getHtmlActivity());
        answer("register", "{\"sdk_result\":0}");
        // A second answer to the same request is ignored, so the callback sees only the first one.
        answer("register", "{\"sdk_result\":1}");
        assertEquals(Arrays.asList("{\"sdk_result\":0}"), results);

        // close finishes the page activity through a posted task, so the looper runs before the
        // check.
        ICC_SDK_T.getInstance().close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html.isFinishing());
    }

    @Test
    public void assistiveTouchOpensTheCenter() {
        UnityMainActivity activity = start();
        ICC_SDK.getInstance().setAssistiveTouchState(true);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The floating button is the last child added to the content view.
        Button button = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, button.getVisibility());

        // A click asks the page for the center and opens the page activity.
        button.performClick();
        String id = SdkTestSupport.lastCallbackId("center");
        assertEquals("window.MELRODOR_PASSPORT.center(" + id + ");", scripts().get(scripts().size() - 1));
        assertEquals(ICC_HtmlActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());

        ICC_SDK.getInstance().setAssistiveTouchState(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the state off hides the button with GONE and keeps it in the view tree.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void roleDataReachesThePage() throws Exception {
        start();
        // Nested objects come through intact, and fields the caller left out, such as vip, come
        // back as empty strings.
        ICC_SDK.getInstance().putAcctData("{\"roleId\":\"r1\",\"lv\":\"5\",\"extra\":{\"a\":1}}", 2);
        JSONObject role = lastRole(2);
        assertEquals("r1", role.getString("roleId"));
        assertEquals(1, role.getJSONObject("extra").getInt("a"));
        assertEquals("", role.getString("vip"));

        // Text that is not JSON still reaches the page, as an empty object.
        ICC_SDK.getInstance().putAcctData("not json", 4);
        assertEquals(0, lastRole(4).length());

        ICC_AcctData data = new ICC_AcctData();
        data.setServerName("s1");
        ICC_SDK.getInstance().putAcctData(data, 1);
        // From an ICC_AcctData object only the fields that were set are sent.
        assertEquals("{\"serverName\":\"s1\"}", lastRole(1).toString());
    }

    @Test
    public void obbDownloadFetchesOrKeepsTheExpansionFile() throws Exception {
        // Gives the app an external storage directory in a temporary folder, so the OBB path can
        // be checked.
        File external = ShadowEnvironment.addExternalDir(folder.newFolder("external").getPath());
        UnityMainActivity activity = start();
        File obb = new File(external, "Android/obb/com.SOLVIBEX/main.1.com.SOLVIBEX.obb");

        // No server is listening yet, so the first download fails with -1 and leaves no file
        // behind.
        ICC_SDK.getInstance().obbDownload(results::add);
        waitFor(() -> results.size() == 1, 5000);
        JSONObject failure = new JSONObject(results.get(0));
        assertEquals(-1, failure.getInt("sdk_result"));
        assertTrue(failure.getString("sdk_message").startsWith("OBB download failed"));
        assertFalse(obb.exists());

        // A local server on port 47812 now answers /main.obb with a small body, so the second
        // download succeeds.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47812), 0);
        server.createContext("/main.obb", exchange -> {
            byte[] body = "expansion".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ICC_SDK.getInstance().obbDownload(results::add);
            waitFor(() -> results.size() == 2, 5000);
        } finally {
            // The server is stopped even when the wait times out.
            server.stop(0);
        }
        assertEquals(obb.getPath(), new JSONObject(results.get(1)).getString("obb_path"));
        assertEquals("expansion", new String(Files.readAllBytes(obb.toPath()), StandardCharsets.UTF_8));

        // With the file present the answer comes at once, without waiting. The slashes in the path
        // are escaped as org.json writes them.
        ICC_SDK.getInstance().obbDownload(results::add);
        assertEquals("{\"sdk_result\":0,\"obb_path\":\"" + obb.getPath().replace("/", "\\/") + "\"}", results.get(2));
    }

    @Test
    public void helpersGetTheEventThatTypeAndResultSelect() {
        ICC_SDKHelpers helpers = ICC_SDKHelpers.getInstance();
        Recorder helper = new Recorder();
        String key = helpers.addHelper(helper);
        assertEquals(1, helpers.count());

        // Login 0 is a success carrying the token, -3102 is a cancel, and a missing sdk_result is
        // a failure with code -1. Pay and exit follow the same split. The center result and the
        // unparsable ready add no entry.
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGIN, "{\"sdk_result\":0,\"sdk_token\":\"t\"}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGIN, "{\"sdk_result\":-3102}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGIN, "{}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_PAY, "{\"sdk_result\":0,\"trade_no\":\"T\",\"out_trade_no\":\"O\"}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_PAY, "{\"sdk_result\":7,\"sdk_message\":\"m\"}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGOUT, "{\"sdk_result\":0}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_EXIT, "{\"sdk_result\":-3102}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_EXIT, "{\"sdk_result\":2}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_CENTER, "{\"sdk_result\":0}");
        helpers.dispatch(ICC_SDKHelpers.TYPE_READY, "not json");
        assertEquals(Arrays.asList("loginSuccess t", "loginCancel", "loginFail -1", "paySuccess T O", "payFail 7 m",
                "logoutSuccess", "exitCancel", "exitFail 2"), helper.events);

        // Once removed, the helper gets no more events and the count drops to zero.
        helpers.removeHelper(key);
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGOUT, "{\"sdk_result\":0}");
        assertEquals(0, helpers.count());
        assertEquals(8, helper.events.size());

        // One-shot helpers remove themselves from their callback; each is still called.
        List<String> shots = new ArrayList<>();
        // Holds each key so a helper can remove itself by that key from inside its own callback.
        String[] keys = new String[2];
        for (int i = 0; i < keys.length; i++) {
            int n = i;
            keys[n] = helpers.addHelper(new Recorder() {
                @Override public void onLoginSuccess(String result, String extra) { shots.add(result); helpers.removeHelper(keys[n]); }
            });
        }
        // Both helpers are called even though each removes itself during the same dispatch.
        helpers.dispatch(ICC_SDKHelpers.TYPE_LOGIN, "{\"sdk_result\":0,\"sdk_token\":\"u\"}");
        assertEquals(Arrays.asList("u", "u"), shots);
        assertEquals(0, helpers.count());
    }

    @Test
    public void eventsAreReportedAsDatagrams() throws Exception {
        // Bound before start so the start report, event 0, is caught.
        try (DatagramSocket socket = new DatagramSocket(47811, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            start();
            assertEquals("com.SOLVIBEX", SdkTestSupport.report(socket, 0).getString("package"));

            ICC_SDK.getInstance().login(results::add);
            answer("login", "{\"sdk_result\":0,\"sdk_token\":\"tok\"}");
            // The login report uses TYPE_LOGIN as its event and carries the token and the result.
            JSONObject login = SdkTestSupport.report(socket, ICC_SDKHelpers.TYPE_LOGIN);
            assertEquals("tok", login.getString("token"));
            assertEquals(0, login.getInt("sdk_result"));
        }
    }

    @Test
    public void destroyStopsTheStoreAndClearsTheInstances() {
        start();
        ICC_GoogleBilling303_ConsumeService service = ICC_GoogleBilling303_ConsumeService.getInstance();
        // destroy stops the consume service's worker and clears the singletons, after which both
        // getInstance calls throw an Error.
        ICC_SDK.getInstance().destroy();
        assertNull(ICC_GoogleBilling303.getInstance());
        assertFalse(service.getIsWorking());
        assertThrows(Error.class, ICC_SDK::getInstance);
        assertThrows(Error.class, ICC_SDK_T::getInstance);

        // A new start builds a fresh consume service that is working.
        start();
        assertNotSame(service, ICC_GoogleBilling303_ConsumeService.getInstance());
        assertTrue(ICC_GoogleBilling303_ConsumeService.getInstance().getIsWorking());
    }

    @Test
    public void debuggableAppAlsoLogsToAFile() throws Exception {
        // Marks the app debuggable before start so the SDK turns on file logging.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        UnityMainActivity activity = start();
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "MELRODOR_SDK/debug.log").toPath()));
        assertTrue(log.contains("SDK Permission check pass"));
    }

    /**
     * Checks that the last script is a putAcctData call with the given type, then reads its first
     * argument as a JSON string literal with JSONTokener and parses the text it holds.
     */
    private static JSONObject lastRole(int type) throws Exception {
        String script = scripts().get(scripts().size() - 1);
        String prefix = "window.MELRODOR_PASSPORT.putAcctData(";
        assertTrue(script.startsWith(prefix) && script.endsWith(", " + type + ");"));
        return new JSONObject((String) new JSONTokener(script.substring(prefix.length())).nextValue());
    }

    /**
     * Helper that records each callback as a short text, so tests can compare the list of what was
     * dispatched.
     */
    static class Recorder extends ICC_SDKHelper {
        final List<String> events = new ArrayList<>();

        @Override public void onInit(int sdk_result, String result) { events.add("init " + sdk_result); }
        @Override public void onReady(int sdk_result, String result) { events.add("ready " + sdk_result); }
        @Override public void onLoginSuccess(String result, String extra) { events.add("loginSuccess " + result); }
        @Override public void onLoginFail(String result, int errorCode, String errorMsg) { events.add("loginFail " + errorCode); }
        @Override public void onLoginCancel(String result) { events.add("loginCancel"); }
        @Override public void onLogoutSuccess(String result) { events.add("logoutSuccess"); }
        @Override public void onLogoutFail(String result, int errorCode, String errorMsg) { events.add("logoutFail " + errorCode); }
        @Override public void onLogoutCancel(String result) { events.add("logoutCancel"); }
        @Override public void onExitSuccess(String result) { events.add("exitSuccess"); }
        @Override public void onExitFail(String result, int errorCode, String errorMsg) { events.add("exitFail " + errorCode); }
        @Override public void onExitCancel(String result) { events.add("exitCancel"); }
        @Override public void onPaySuccess(String result, String orderNo, String extra) { events.add("paySuccess " + result + " " + orderNo); }
        @Override public void onPayFail(String result, int errorCode, String errorMsg) { events.add("payFail " + errorCode + " " + result); }
        @Override public void onPayCancel(String result) { events.add("payCancel"); }
    }
}

/*
 * Runs the SDK against a web page. The constructor reads ICC_SDK.conf from assets, starts the UDP
 * thread, loads passport_url into one WebView and creates the store that matches the config's site
 * id. Game calls become JavaScript calls on the page, each carrying a numbered callback id, and
 * the page answers through callback(id, result), which removes and runs the stored callback. The
 * WebView moves into ICC_HtmlActivity while a page screen is shown. getInstance(Activity) must
 * come first, and destroy() ends everything and clears the singleton.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's working half: it keeps the page (passport_url of ICC_SDK.conf) in one WebView, calls
 * window.MELRODOR_PASSPORT on it and takes the page's calls through the MELRODOR_SDK bridge.
 */
public class ICC_SDK_T extends ICC_SDKBase {
    /**
     * Set by getInstance(Activity) and cleared by destroy(); after destroy, the next
     * getInstance(Activity) builds a fresh SDK.
     */
    protected static ICC_SDK_T _instance = null;

    /**
     * Main-thread handler: WebView calls and UI changes are posted through it because bridge
     * methods run on a WebView background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending callbacks by id, guarded by locking on the map itself, since registration and the
     * page's answers come from different threads.
     */
    private final HashMap<String, ICC_Callback> callbacks = new HashMap<>();
    /**
     * Only grows, so within one instance ids run 1, 2, 3 and are never reused.
     */
    private int callbackSeq = 0;
    private JSONObject conf;
    private WebView webView;
    private ICC_HtmlActivity htmlActivity;
    private JSONObject googlePlayConfig;
    private Button assistiveTouch;

    protected ICC_SDK_T(Activity activity) {
        super(activity);
        String confText = AssetsTool.getAssets2String(activity, "ICC_SDK.conf");
        try {
            // A missing or invalid config leaves an empty object, so the opt lookups below fall
            // back to their defaults instead of throwing.
            conf = new JSONObject(confText);
        } catch (JSONException e) {
            ICC_Logger.error("ICC_SDK.conf error : " + e.getMessage());
            conf = new JSONObject();
        }
        UdpThread.getInstance().init(activity, conf.optString("udp_host"), conf.optInt("udp_port"));

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this object's @JavascriptInterface methods to the page under this name.
        webView.addJavascriptInterface(this, "MELRODOR_SDK");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setGooglePlayConfig();
                ICC_SDKHelpers.getInstance().dispatch(ICC_SDKHelpers.TYPE_READY, "{\"sdk_result\":0}");
            }
        });
        webView.loadUrl(conf.optString("passport_url"));

        // Only site ids "2" and "4" create a store at start-up; googlePay and oneStorePay still
        // create theirs on demand for other ids.
        switch (AssetsTool.parseSiteId(confText)) {
        case "2":
            ICC_GoogleBilling303.getInstance(activity);
            break;
        case "4":
            ICC_OneStore.getInstance(activity);
            break;
        }
        // Init is reported at the end of construction, before the page has loaded; ready follows
        // later from onPageFinished.
        ICC_SDKHelpers.getInstance().dispatch(ICC_SDKHelpers.TYPE_INIT, "{\"sdk_result\":0}");
    }

    /**
     * Synchronized together with getInstance() so that two threads cannot build two instances;
     * once one exists, the activity argument is ignored.
     */
    public static synchronized ICC_SDK_T getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new ICC_SDK_T(activity);
        }
        return getInstance();
    }

    public static synchronized ICC_SDK_T getInstance() {
        // Throwing Error rather than an exception means ordinary catch (Exception) blocks do not
        // swallow it.
        if (_instance == null)
            throw new Error("First call must use ICC_SDK_T.getInstance(Activity activity).");
        return _instance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ICC_HtmlActivity getHtmlActivity() {
        return htmlActivity;
    }

    /**
     * The page's Google Play config, null until the page has answered.
     */
    public JSONObject getGooglePlayConfig() {
        return googlePlayConfig;
    }

    /**
     * Asks the page for its Google Play config and keeps the answer.
     */
    public void setGooglePlayConfig() {
        // The page's answer replaces any earlier config; an answer that is not a JSON object is
        // logged, and the previous value stays.
        String id = registerCallback(result -> {
            try {
                googlePlayConfig = new JSONObject(result);
            } catch (JSONException e) {
                ICC_Logger.error("Google Play config error : " + result);
            }
        });
        // The id goes in unquoted, e.g. id 7 yields
        // window.MELRODOR_PASSPORT.getGooglePlayConfig(7);
        callPassport(String.format("getGooglePlayConfig(%s)", id));
    }

    /**
     * Returns the id under which the page answers through callback(id, result), once. The id is
     * a number, so it can stand unquoted in a call.
     */
    public String registerCallback(ICC_Callback callback) {
        synchronized (callbacks) {
            // Pre-increment makes the first id 1.
            String id = String.valueOf(++callbackSeq);
            callbacks.put(id, callback);
            return id;
        }
    }

    public void evalJavascript(final String js) {
        ICC_Logger.debug("evalJavascript : " + js);
        // evaluateJavascript must run on the WebView's thread, so it is posted; the handler runs
        // posts first in, first out, so calls reach the page in the order they were made.
        mHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    protected void callPassport(String call) {
        evalJavascript(String.format("window.MELRODOR_PASSPORT.%s;", call));
    }

    public void dispatchEvent(String name, String content) {
        // Both arguments are JSON-quoted so quotes and newlines stay inside string literals, e.g.
        // name ab and content {"x":1} give dispatchEvent("ab", "{\"x\":1}").
        callPassport(String.format("dispatchEvent(%s, %s)", JSONObject.quote(name), JSONObject.quote(content)));
    }

    /**
     * Opens the HTML activity and calls fn(id) on the page.
     */
    protected void showPassport(String fn, ICC_Callback callback) {
        showHtmlActivity();
        // The page is called whether or not the activity has attached the WebView yet, since the
        // WebView exists from construction on.
        callPassport(String.format("%s(%s)", fn, registerCallback(callback)));
    }

    protected void showHtmlActivity() {
        // Starts the activity only while none is attached, so repeated calls while it is shown
        // reuse it.
        if (htmlActivity == null) {
            getGameActivity().startActivity(new Intent(getGameActivity(), ICC_HtmlActivity.class));
        }
    }

    void attachHtmlActivity(ICC_HtmlActivity activity) {
        htmlActivity = activity;
        // A View can have only one parent, so it is removed from any earlier one before
        // setContentView.
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        activity.setContentView(webView);
    }

    void detachHtmlActivity(ICC_HtmlActivity activity) {
        // Ignores a stale activity, e.g. an old one destroyed after a new one attached, so the
        // current one keeps the WebView.
        if (htmlActivity != activity) return;
        htmlActivity = null;
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
    }

    public void register(ICC_Callback callback) {
        showPassport("register", callback);
    }

    public void login(ICC_Callback callback) {
        showPassport("login", callback);
    }

    public void center(ICC_Callback callback) {
        showPassport("center", callback);
    }

    public void logout(ICC_Callback callback) {
        showPassport("logout", callback);
    }

    public void exit(ICC_Callback callback) {
        showPassport("exit", callback);
    }

    public void pay(String json, ICC_Callback callback) {
        showHtmlActivity();
        // json becomes a quoted string literal for the page, and the callback id follows it
        // unquoted.
        callPassport(String.format("pay(%s, %s)", JSONObject.quote(json), registerCallback(callback)));
    }

    public void putAcctData(ICC_AcctData data, int type) {
        // The data goes as a quoted JSON string and type as a bare integer, e.g.
        // putAcctData("{\"lv\":\"5\"}", 1). No callback is registered, so nothing answers.
        callPassport(String.format("putAcctData(%s, %d)", JSONObject.quote(data.toJSONObject().toString()), type));
    }

    /**
     * A floating button over the game activity that opens the user center.
     */
    public void setAssistiveTouchState(final boolean state) {
        mHandler.post(() -> {
            // Built once, on the first call, and kept; later calls only change its visibility. The
            // whole block is posted so it runs on the main thread whichever thread calls.
            if (assistiveTouch == null) {
                assistiveTouch = new Button(getGameActivity());
                assistiveTouch.setText("Center");
                // A tap opens the center with a callback that reaches ICC_SDKHelpers as
                // TYPE_CENTER and then logs the result.
                assistiveTouch.setOnClickListener(v -> center(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_CENTER,
                        result -> ICC_Logger.info("User center closed : " + result))));
                getGameActivity().addContentView(assistiveTouch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
            }
            // GONE, unlike INVISIBLE, also frees the button's layout space.
            assistiveTouch.setVisibility(state ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Keeps main.VERSIONCODE.PACKAGE.obb in the OBB folder, fetching it from obb_url when it is
     * missing.
     */
    public void obbDownload(final ICC_Callback callback) {
        final Activity activity = getGameActivity();
        // If the package info cannot be read, versionCode stays 0 and the name becomes
        // main.0.<package>.obb.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final File obb = new File(activity.getObbDir(), String.format("main.%d.%s.obb", versionCode, activity.getPackageName()));
        // Any existing file counts as done and is reported at once, on the caller's thread,
        // without a download.
        if (obb.exists()) {
            callback.result(ICC_FunctionBase.result("sdk_result", 0, "obb_path", obb.getPath()));
            return;
        }
        // The download runs off the main thread, and its result is posted back so the callback
        // then runs on the main thread.
        new Thread(() -> {
            String result;
            try {
                download(conf.optString("obb_url"), obb);
                result = ICC_FunctionBase.result("sdk_result", 0, "obb_path", obb.getPath());
            } catch (IOException e) {
                ICC_Logger.error("obbDownload error : " + e);
                // A failure comes back as sdk_result -1 with an sdk_message in place of obb_path.
                result = ICC_FunctionBase.result("sdk_result", -1, "sdk_message", "OBB download failed: " + e.getMessage());
            }
            final String finalResult = result;
            mHandler.post(() -> callback.result(finalResult));
        }).start();
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails with the status in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            file.getParentFile().mkdirs();
            // Bytes go to a .part file first and are renamed only after the stream ends, so an
            // interrupted download never leaves a file under the final name that obbDownload would
            // take as present.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            // renameTo returns false rather than throwing, so its result is turned into an
            // IOException here.
            if (!part.renameTo(file)) throw new IOException("cannot write " + file);
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * Forwards the host activity's resume to whichever stores have been created.
     */
    public void onResume() {
        if (ICC_GoogleBilling303.getInstance() != null) ICC_GoogleBilling303.getInstance().onResume();
        if (ICC_OneStore.getInstance() != null) ICC_OneStore.getInstance().onResume();
    }

    /**
     * Stops the stores, ends the page and clears the instance.
     */
    public void destroy() {
        if (ICC_GoogleBilling303.getInstance() != null) ICC_GoogleBilling303.getInstance().destroy();
        if (ICC_OneStore.getInstance() != null) ICC_OneStore.getInstance().destroy();
        if (ICC_GoogleLogin.getInstance() != null) ICC_GoogleLogin.getInstance().destroy();
        if (htmlActivity != null) htmlActivity.finish();
        // The WebView is unusable after destroy, which is why _instance is cleared next: the next
        // getInstance(Activity) then builds a new one.
        webView.destroy();
        _instance = null;
    }

    // The page's calls, through the MELRODOR_SDK bridge.

    @JavascriptInterface
    public void callback(String id, String result) {
        ICC_Callback callback;
        synchronized (callbacks) {
            // remove makes each id answer once; a second answer for the same id finds nothing and
            // is only logged.
            callback = callbacks.remove(id);
        }
        if (callback == null) {
            ICC_Logger.warn(String.format("No callback (%s) for result %s", id, result));
            return;
        }
        // Runs on the bridge's thread, not the main thread, and outside the lock, so a slow
        // callback does not hold up other registrations.
        callback.result(result);
    }

    @JavascriptInterface
    public void close() {
        // Bridge methods run off the main thread, so finishing the activity is posted.
        mHandler.post(() -> {
            if (htmlActivity != null) htmlActivity.finish();
        });
    }

    @JavascriptInterface
    public void googleLogin() {
        // Uses getInstance(Activity) so the page can start a login before any Google login helper
        // exists.
        mHandler.post(() -> ICC_GoogleLogin.getInstance(getGameActivity()).login());
    }

    @JavascriptInterface
    public void googleReview() {
        mHandler.post(() -> ICC_GoogleReview.getInstance(getGameActivity()).show());
    }

    @JavascriptInterface
    public void googlePay(final String tradeInfo) {
        mHandler.post(() -> {
            try {
                // A tradeInfo that does not parse is only logged, and the page gets no answer from
                // here.
                ICC_GoogleBilling303.getInstance(getGameActivity()).pay(tradeInfo);
            } catch (JSONException e) {
                ICC_Logger.error("googlePay error : " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void oneStorePay(final String tradeInfo) {
        mHandler.post(() -> {
            try {
                ICC_OneStore.getInstance(getGameActivity()).pay(tradeInfo);
            } catch (Exception e) {
                ICC_Logger.error("oneStorePay error : " + e.getMessage());
            }
        });
    }
}

/*
 * Test helpers that boot the SDK the way the host app does and answer for its web page. reset
 * empties the SDK's static singletons and start builds UnityMainActivity, so each test begins from
 * a fresh process state. Afterwards tests read the SDK's output from Robolectric's ShadowLog:
 * scripts evaluated on the page, events dispatched to window.MELRODOR_PASSPORT, lines sent to
 * Unity and plain log lines. waitFor drives the main looper so posted callbacks run while polling.
 * answer replies for the page by finding the callback id in the last logged call and passing it to
 * ICC_SDK_T.callback.
 */
package com.melrodor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.SOLVIBEX.UnityMainActivity;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK as the host does and plays the page's part.
 */
public class SdkTestSupport {
    /** Clears the SDK's singletons and stops its consume threads, as a new process would have it. */
    public static void reset() throws Exception {
        // Both consume threads keep a private static field named instance, reached by reflection;
        // each live thread is told to stop with setIsWorking(false) before the field is cleared,
        // since afterwards nothing refers to it to stop it.
        for (Class<?> type : new Class<?>[]{ICC_GoogleBilling303_ConsumeService.class, ICC_OneStoreConsumeThread.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            BaseThread thread = (BaseThread) field.get(null);
            // Null when the last test never created that thread.
            if (thread != null) thread.setIsWorking(false);
            field.set(null, null);
        }
        // These _instance fields are reachable from this package, so they are cleared directly.
        ICC_SDK._instance = null;
        ICC_SDK_T._instance = null;
        ICC_SDKHelpers._instance = null;
        ICC_GoogleBilling303._instance = null;
        ICC_OneStore._instance = null;
        ICC_GoogleLogin._instance = null;
        ICC_GoogleReview._instance = null;
        UnityMainActivity.Main = null;
    }

    public static UnityMainActivity start() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what it posted during startup, so that work is done when this returns.
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The SDK's page. */
    public static WebView page() throws Exception {
        // webView is private in ICC_SDK_T, so it is read by reflection from the current instance.
        Field field = ICC_SDK_T.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(ICC_SDK_T.getInstance());
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round idles the main looper and then checks, and the test only fails once a check
        // made after the deadline is still false; the 20 ms sleep gives other threads time, so
        // 2000 ms allows roughly a hundred rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Every script that the SDK has evaluated on the page. */
    public static List<String> scripts() {
        return lines(ICC_Logger.TAG, "evalJavascript : ");
    }

    /** The contents of the events that the SDK dispatched to the page under name. */
    public static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        String prefix = "window.MELRODOR_PASSPORT.dispatchEvent(";
        for (String script : scripts()) {
            if (!script.startsWith(prefix)) continue;
            try {
                // A logged script reads prefix, arguments, then ");", so cutting the last two
                // characters and adding brackets makes a JSON array:
                // dispatchEvent("onestore_result", "{...}"); gives ["onestore_result", "{...}"],
                // name first and content second.
                JSONArray args = new JSONArray("[" + script.substring(prefix.length(), script.length() - 2) + "]");
                if (args.getString(0).equals(name)) events.add(args.getString(1));
            } catch (JSONException e) {
                // A dispatch whose arguments are not JSON fails the test.
                throw new AssertionError(e);
            }
        }
        return events;
    }

    /** Waits for the count-th event under name and gives its content. */
    public static String event(String name, int count) throws InterruptedException {
        // count starts at 1: event(name, 2) waits until two such events exist and gives the
        // second. The log is read again after the wait.
        waitFor(() -> events(name).size() >= count, 2000);
        return events(name).get(count - 1);
    }

    /** Whether a line logged under tag contains text. */
    public static boolean logged(String tag, String text) {
        // An empty prefix keeps every line under tag.
        return lines(tag, "").stream().anyMatch(line -> line.contains(text));
    }

    /** What reached Unity, as "__ICCSDK.name(data)". */
    public static List<String> unity() {
        return lines("Unity", "");
    }

    private static List<String> lines(String tag, String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps the lines that start with prefix and drops the prefix from each.
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines;
    }

    /** The next event report with this event code that reaches the socket. */
    public static JSONObject report(DatagramSocket socket, int event) throws Exception {
        // Skips reports with other event codes; each receive blocks until a datagram arrives or
        // the socket's own timeout, if one is set, throws. A datagram longer than 4096 bytes is
        // cut off by receive and then fails to parse.
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            socket.receive(packet);
            JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            if (json.getInt("event") == event) return json;
        }
    }

    /** The callback id, the last argument, of the last call to window.MELRODOR_PASSPORT.fn. */
    public static String lastCallbackId(String fn) {
        String id = null;
        // DOTALL lets the arguments span lines, and the lazy .*? leaves every digit before ");" to
        // the group: for fn "login", window.MELRODOR_PASSPORT.login("x", 17); gives "17". fn goes
        // into the pattern as regex text.
        Pattern pattern = Pattern.compile("^window\\.MELRODOR_PASSPORT\\." + fn + "\\(.*?(\\d+)\\);$", Pattern.DOTALL);
        for (String script : scripts()) {
            Matcher matcher = pattern.matcher(script);
            // Later matches overwrite earlier ones, so the last call wins.
            if (matcher.matches()) id = matcher.group(1);
        }
        if (id == null) fail("the page was not asked " + fn);
        return id;
    }

    /** Answers the last call to fn as the page does, through the bridge. */
    public static void answer(String fn, String result) {
        // result is handed to the bridge as given, as the page's answer for that id.
        ICC_SDK_T.getInstance().callback(lastCallbackId(fn), result);
    }

    /** Creates the HTML activity that the SDK asked for. */
    public static ICC_HtmlActivity openHtmlActivity() {
        // Takes the oldest started intent not yet read, so repeated calls open successive
        // requests.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ICC_HtmlActivity.class, intent).setup().get();
    }
}

/*
 * Singleton background sender for event reports. The send overloads build a JSON object, and
 * report adds the event number and the current token before queueing it. run, started once by
 * init, takes objects off the queue and sends each one as a UTF-8 datagram. Callers only offer to
 * an unbounded queue, so reporting never waits on the network. The thread and its socket last
 * until the working flag is cleared or the socket fails.
 */
package com.melrodor.sdk.util;

import android.content.Context;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event reports: one JSON object per datagram to the udp_host and udp_port of ICC_SDK.conf. Reports
 * made before init wait in the queue.
 */
public class UdpThread extends BaseThread {
    /**
     * Created lazily under the class lock by getInstance, so every caller shares one sender.
     */
    private static UdpThread instance;
    private final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
    /**
     * Starts as "", so a start report built before init carries an empty package instead of null.
     */
    private String packageName = "";
    private String host;
    private int port;
    private String token;

    private UdpThread() {
        super(true);
    }

    public static synchronized UdpThread getInstance() {
        if (instance == null) instance = new UdpThread();
        return instance;
    }

    public synchronized void init(Context context, String host, int port) {
        this.packageName = context.getPackageName();
        this.host = host;
        this.port = port;
        // Thread.start may be called only once, so a later init only replaces the package, host
        // and port used for reports still waiting.
        if (!isAlive()) start();
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The start report: event 0 with the package, device model and Android version.
     */
    public void send() {
        JSONObject json = new JSONObject();
        try {
            json.put("package", packageName);
            json.put("model", Build.MODEL);
            json.put("android", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(0, json);
    }

    public void send(int event, int sdk_result) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdk_result", sdk_result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        report(event, json);
    }

    public void send(int event, Map<String, Object> extras) {
        // Map entries go into the JSON object as given; report then puts event and token, which
        // replace any map keys of the same names.
        report(event, new JSONObject(extras));
    }

    private void report(int event, JSONObject json) {
        try {
            json.put("event", event);
            // putOpt skips a null value, so the token key is left out until setToken has given
            // one.
            json.putOpt("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.offer(json);
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            while (getIsWorking()) {
                // take blocks until a report arrives, so the loop idles without spinning. An
                // interrupt from setIsWorking(false) makes take throw, and the outer catch ends
                // the thread.
                byte[] data = queue.take().toString().getBytes(StandardCharsets.UTF_8);
                try {
                    // The host name is resolved again for every datagram. A failed send is logged
                    // and that report is dropped, not retried.
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                } catch (Exception e) {
                    ICC_Logger.error("UdpThread send error : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ICC_Logger.error("UdpThread stop : " + e.getMessage());
        }
    }
}

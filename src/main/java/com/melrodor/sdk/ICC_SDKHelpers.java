/*
 * Keeps the registered SDK result listeners and fans each SDK result out to them. A listener is
 * added under a fresh random UUID, which the caller keeps for removeHelper. dispatch parses the
 * result JSON, reads sdk_result and calls the per-type method that picks the success, cancel or
 * fail callbacks, then reports the type and result through UdpThread. Every public method is
 * synchronized on the single instance, so registration and dispatch never overlap.
 */
package com.melrodor.sdk;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_SDKHelpers {
	protected static ICC_SDKHelpers _instance = null;

	/**
	 * Distinct powers of two, but dispatch compares them one at a time: TYPE_LOGIN | TYPE_PAY is
	 * 6, which matches no case, so only the UdpThread report is sent.
	 */
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_LOGIN = 2;
	public static final int TYPE_PAY = 4;
	public static final int TYPE_CENTER = 8;
	public static final int TYPE_LOGOUT = 16;
	public static final int TYPE_EXIT = 32;
	public static final int TYPE_INIT = 64;
	public static final int TYPE_READY = 128;

	final HashMap<String, ICC_SDKHelper> helpers = new HashMap<String, ICC_SDKHelper>();

	protected ICC_SDKHelpers() {
	}

	public static synchronized ICC_SDKHelpers getInstance() {
		if (_instance == null) {
			_instance = new ICC_SDKHelpers();
		}
		return _instance;
	}

	public synchronized String addHelper(ICC_SDKHelper helper) {
		// A random UUID makes each registration its own key, so adding the same helper twice gives
		// two entries and it is called twice per dispatch.
		String uuid = UUID.randomUUID().toString();
		helpers.put(uuid, helper);
		ICC_Logger.info(String.format("ICC_SDKHelpers %s added", uuid));
		return uuid;
	}

	public synchronized void removeHelper(String key) {
		// An unknown or already removed key is ignored.
		if (helpers.containsKey(key)) {
			helpers.remove(key);
			ICC_Logger.info(String.format("ICC_SDKHelpers %s removed", key));
		}
	}

	public synchronized int count() {
		return helpers.size();
	}

	public synchronized void dispatch(int type, String data) {
		ICC_Logger.info(String.format("ICC_SDKHelpers dispatch type(%d)%s", type, data));
		JSONObject json;
		try {

			json = new JSONObject(data);
			// A missing sdk_result counts as -1, which the login, pay, logout and exit methods
			// treat as a failure.
			int sdk_result = json.optInt("sdk_result", -1);

			try {
				switch (type) {
				case ICC_SDKHelpers.TYPE_INIT:
					// For init, UdpThread.send() runs before any helper hears the result.
					UdpThread.getInstance().send();
					dispatchInits(sdk_result, data);
					break;
				case ICC_SDKHelpers.TYPE_LOGIN:
					dispatchLogins(sdk_result, data, json);
					break;
				case ICC_SDKHelpers.TYPE_PAY:
					dispatchPays(sdk_result, data, json);
					break;
				case ICC_SDKHelpers.TYPE_CENTER:
					dispatchCenters(sdk_result, data, json);
					break;
				case ICC_SDKHelpers.TYPE_LOGOUT:
					dispatchLogouts(sdk_result, data, json);
					break;
				case ICC_SDKHelpers.TYPE_EXIT:
					dispatchExits(sdk_result, data, json);
					break;
				case ICC_SDKHelpers.TYPE_READY:
					dispatchReady(sdk_result, data);
					break;
				default:
					break;
				}
				// Sent for every type, including ones no case handles, but skipped if a helper
				// throws, since the catch returns first.
				UdpThread.getInstance().send(type, sdk_result);
			} catch (Exception e) {
				ICC_Logger.error("ICC_CallbackHelpers call helpers error");
				e.printStackTrace();
				return;
			}

		} catch (JSONException e) {
		}

	}

	protected void dispatchReady(int sdk_result, String data) {
		// These loops run under dispatch's lock, which is re-entrant, so a helper may add or remove
		// helpers from its callback. They walk a copy, and every helper registered when the
		// dispatch began is called.
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		while (iter.hasNext()) {
			iter.next().onReady(sdk_result, data);
		}
	}

	protected void dispatchInits(int sdk_result, String data) {
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		while (iter.hasNext()) {
			iter.next().onInit(sdk_result, data);
		}
	}

	protected void dispatchLogins(int sdk_result, String data, JSONObject json) {
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		// 0 is success, -3102 is cancel, and any other value, e.g. -1, is a failure with
		// sdk_message as the text.
		switch (sdk_result) {
		case 0:
			// The token is handed to UdpThread before any helper's onLoginSuccess runs.
			UdpThread.getInstance().setToken(json.optString("sdk_token"));
			while (iter.hasNext()) {
				iter.next().onLoginSuccess(json.optString("sdk_token"), data);
			}
			break;
		case -3102:
			while (iter.hasNext()) {
				iter.next().onLoginCancel(data);
			}
			break;
		default:
			while (iter.hasNext()) {
				iter.next().onLoginFail(json.optString("sdk_message"), sdk_result, data);
			}
			break;
		}
	}

	protected void dispatchPays(int sdk_result, String data, JSONObject json) {
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		switch (sdk_result) {
		case 0:
			while (iter.hasNext()) {
				// trade_no and out_trade_no become "" when absent, since optString is used.
				iter.next().onPaySuccess(json.optString("trade_no"), json.optString("out_trade_no"), data);
			}
			break;
		case -3102:
			while (iter.hasNext()) {
				iter.next().onPayCancel(data);
			}
			break;
		default:
			while (iter.hasNext()) {
				iter.next().onPayFail(json.optString("sdk_message"), sdk_result, data);
			}
			break;
		}
	}

	protected void dispatchCenters(int sdk_result, String data, JSONObject json) {

	}

	protected void dispatchLogouts(int sdk_result, String data, JSONObject json) {
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		switch (sdk_result) {
		case 0:
			while (iter.hasNext()) {
				iter.next().onLogoutSuccess(data);
			}
			break;
		case -3102:
			while (iter.hasNext()) {
				iter.next().onLogoutCancel(data);
			}
			break;
		default:
			while (iter.hasNext()) {
				iter.next().onLogoutFail(json.optString("sdk_message"), sdk_result, data);
			}
			break;
		}
	}

	protected void dispatchExits(int sdk_result, String data, JSONObject json) {
		Iterator<ICC_SDKHelper> iter = new ArrayList<ICC_SDKHelper>(helpers.values()).iterator();
		switch (sdk_result) {
		case 0:
			while (iter.hasNext()) {
				iter.next().onExitSuccess(data);
			}
			break;
		case -3102:
			while (iter.hasNext()) {
				iter.next().onExitCancel(data);
			}
			break;
		default:
			while (iter.hasNext()) {
				iter.next().onExitFail(json.optString("sdk_message"), sdk_result, data);
			}
			break;
		}
	}

}

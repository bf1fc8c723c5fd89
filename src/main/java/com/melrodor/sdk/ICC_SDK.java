/*
 * Gives the game one entry point that forwards each call to the ICC_SDK_T singleton.
 * getInstance(Activity) must run first, because it builds ICC_SDK_T with the activity and every
 * later call reaches that object through the no-argument ICC_SDK_T.getInstance(). Store queries
 * read a site id from the ICC_SDK.conf asset on each call and route to the Google Play or ONE
 * store billing class. Login, pay, center, logout and exit wrap the game's callback in an
 * ICC_CallbackHelpers tagged with the matching ICC_SDKHelpers type. destroy tears down ICC_SDK_T
 * and clears the instance, so a later getInstance(Activity) builds both again.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_SDK {
	protected static ICC_SDK _instance = null;

	protected HashMap<String, ICC_SDKHelper> helpers = new HashMap<String, ICC_SDKHelper>();

	/**
	 * Creating ICC_SDK_T here is what lets the no-argument ICC_SDK_T.getInstance() calls below
	 * succeed.
	 */
	protected ICC_SDK(Activity activity) {
		ICC_SDK_T.getInstance(activity);
	}

	
	public static synchronized ICC_SDK getInstance(){
		if(_instance == null)
			throw new Error("First call must use ICC_SDK.getInstance(Activity activity).");
		return _instance;
	}
	public static synchronized ICC_SDK getInstance(Activity activity){
		// The activity is used only on the first call; later calls return the existing instance
		// and ignore it.
		if (_instance == null) {
			ICC_Logger.info("SDK Initialization");
			_instance = new ICC_SDK(activity);
		}
		return getInstance();
	}

	public void destroy() {
		// ICC_SDK_T is torn down before _instance is cleared, while it can still be reached.
		ICC_SDK_T.getInstance().destroy();
		_instance = null;
	}

	public void register(ICC_Callback callback) {
		ICC_SDK_T.getInstance().register(callback);
	}

	public void obbDownload(ICC_Callback callback){
		ICC_SDK_T.getInstance().obbDownload(callback);
	}
	
	public void getSkuDetailJson(String[] productIds, ICC_Callback callback) {
		// The asset is read and parsed on every call; a site id other than "2" or "4" matches no
		// case, so nothing is queried and the callback is never called.
		String platform = AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), "ICC_SDK.conf"));
		// "2": Google Play, "4": ONE store
		switch (platform) {
		case "2":
			ICC_GoogleBilling303.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getSkuDetailJson(productIds, callback);
			break;

		case "4":
			ICC_OneStore.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getSkuDetailJson(productIds, callback);
			break;
		}
	}
	
	public void getSkuDetailJson(String productId, ICC_Callback callback) {
		// A single id is sent as a one-element array through the overload above.
		getSkuDetailJson(new String[] {productId}, callback);
	}
	
	public PriceProperty getPriceProperty(String productId){
		String platform = AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), "ICC_SDK.conf"));
		switch (platform) {
		case "2":
			return ICC_GoogleBilling303.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getPriceProperty(productId);

		case "4":
			return ICC_OneStore.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getPriceProperty(productId);
		}
		// Reached for any site id other than "2" or "4".
		return null;
	}

	public void login(ICC_Callback callback) {

		ICC_SDK_T.getInstance().login(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_LOGIN, callback));
	
	}
	
	public void pay(String json, ICC_Callback callback) {
		ICC_SDK_T.getInstance().pay(json, new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_PAY, callback));
	}

	public void center(ICC_Callback callback) {
		ICC_SDK_T.getInstance().center(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_CENTER, callback));
	}

	public void logout(ICC_Callback callback) {
		ICC_SDK_T.getInstance().logout(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_LOGOUT, callback));
	}

	public void exit(ICC_Callback callback) {
		ICC_SDK_T.getInstance().exit(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_EXIT, callback));
	}
	
	public void setAssistiveTouchState(boolean state) {
		ICC_SDK_T.getInstance().setAssistiveTouchState(state);
	}
	
	public void putAcctData(ICC_AcctData data, int type){
		ICC_SDK_T.getInstance().putAcctData(data, type);
	}
	
	public void putAcctData(String jsonStr, int type){
		ICC_AcctData data = new ICC_AcctData();
		try {
			// Only this constructor can throw here, since optString gives "" and optJSONObject
			// null for absent keys; bad JSON therefore leaves every field unset, and data is still
			// forwarded below.
			JSONObject json = new JSONObject(jsonStr);
			data.setBalance(json.optString("balance"));
			data.setCreated(json.optString("created"));
			data.setExtra(json.optJSONObject("extra"));
			data.setId(json.optString("id"));
			data.setLv(json.optString("lv"));
			data.setPartyId(json.optString("partyId"));
			data.setPartyName(json.optString("partyName"));
			data.setRoleId(json.optString("roleId"));
			data.setRoleName(json.optString("roleName"));
			data.setServerId(json.optString("serverId"));
			data.setServerName(json.optString("serverName"));
			data.setVip(json.optString("vip"));
		} catch (JSONException e) {
		}
		ICC_SDK_T.getInstance().putAcctData(data, type);
	}
	
	public void onResume() {
		// Only onResume is forwarded; the other lifecycle methods below do nothing.
		ICC_SDK_T.getInstance().onResume();
	}

	public void onNewIntent (Intent intent) {
	
	}
	
	public void onStart() {
	
	}
	
	public void onStop() {
	
	}
	
	public void onRestart() {
	
	}
	
	public void onPause() {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}


}

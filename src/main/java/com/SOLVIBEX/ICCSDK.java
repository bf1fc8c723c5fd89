/*
 * Bridges a native account SDK to a Unity scene: static methods send login, logout, exit,
 * role-data and pay requests to the ICC_SDK singleton. Each result goes back as a string message
 * to the Unity object "__ICCSDK" through Callback. Initilize registers a helper with
 * ICC_SDKHelpers whose only non-empty handler, onLoginSuccess, reports under
 * "reloginSuccessCallback", a name distinct from Login's "loginCallback". Logout and Exit parse
 * the SDK result as JSON and message Unity only when sdk_result is 0. The singleton is created in
 * UnityMainActivity.onCreate, which must run before any of these calls.
 */
package com.SOLVIBEX;

import com.alibaba.fastjson.JSONObject;
import com.melrodor.sdk.ICC_AcctData;
import com.melrodor.sdk.ICC_SDK;
import com.melrodor.sdk.ICC_SDKHelper;
import com.melrodor.sdk.ICC_SDKHelpers;
import com.unity3d.player.UnityPlayer;

public class ICCSDK {
    static void Initilize() {
        ICC_SDKHelper helper = new ICC_SDKHelper() {
            @Override
            public void onLoginSuccess(String result, String extra) {
                // The raw result string is forwarded unchanged, and the extra argument is dropped.
                Callback("reloginSuccessCallback", result);
            }

            @Override
            public void onExitSuccess(String result) {

            }

            @Override
            public void onExitFail(String result, int errorCode, String errorMsg) {

            }

            @Override
            public void onExitCancel(String result) {

            }

            @Override
            public void onLoginFail(String result, int errorCode, String errorMsg) {

            }

            @Override
            public void onLoginCancel(String result) {

            }

            @Override
            public void onLogoutSuccess(String result) {

            }

            @Override
            public void onLogoutFail(String result, int errorCode, String errorMsg) {

            }

            @Override
            public void onLogoutCancel(String result) {

            }

            @Override
            public void onPaySuccess(String result, String orderNo, String extra) {

            }

            @Override
            public void onPayFail(String result, int errorCode, String errorMsg) {

            }

            @Override
            public void onPayCancel(String result) {

            }
        };
        ICC_SDKHelpers.getInstance().addHelper(helper);
    }

    static void Login() {
        // The result is passed through unparsed, so the Unity handler for loginCallback receives
        // the SDK's own string.
        ICC_SDK.getInstance().login(result -> Callback("loginCallback", result));
    }

    static void Logout() {
        ICC_SDK.getInstance().logout(result -> {
            JSONObject json = JSONObject.parseObject(result);
            int resultCode = json.getInteger("sdk_result");
            // Only a zero sdk_result sends logoutSuccessCallback, with an empty payload; any other
            // code sends no message at all.
            if (resultCode == 0) {
                Callback("logoutSuccessCallback", "");
            }
        });
    }

    static void Exit() {
        ICC_SDK.getInstance().exit(result -> {
            JSONObject json = JSONObject.parseObject(result);
            int resultCode = json.getInteger("sdk_result");
            // As in Logout, a nonzero sdk_result produces no message, so Unity hears only of a
            // successful exit.
            if (resultCode == 0) {
                Callback("exitSuccessCallback", "");
            }
        });
    }

    /**
     * data must be a JSON object; eventType is read as an integer and passed separately, and every
     * other field is copied as a string, so {"eventType":1,"lv":30} sets lv to "30".
     */
    static void SubmitRoleData(String data) {
        JSONObject json = JSONObject.parseObject(data);
        ICC_AcctData acctData = new ICC_AcctData();
        int eventType = json.getInteger("eventType");
        acctData.setBalance(json.getString("balance"));
        acctData.setCreated(json.getString("created"));
        acctData.setId(json.getString("id"));
        acctData.setLv(json.getString("lv"));
        acctData.setPartyId(json.getString("partyId"));
        acctData.setPartyName(json.getString("partyName"));
        acctData.setRoleId(json.getString("roleId"));
        acctData.setRoleName(json.getString("roleName"));
        acctData.setServerId(json.getString("serverId"));
        acctData.setServerName(json.getString("serverName"));
        acctData.setVip(json.getString("vip"));
        ICC_SDK.getInstance().putAcctData(acctData, eventType);
    }

    static void Pay(String data) {
        // data is handed to the SDK as is, without parsing here.
        ICC_SDK.getInstance().pay(data, result -> Callback("payCallback", result));
    }

    public static void Callback(String name, String data) {
        // Invokes the method called name on the Unity GameObject "__ICCSDK", with data as its
        // single string argument.
        UnityPlayer.UnitySendMessage("__ICCSDK", name, data);
    }

    public static void CallbackError(String name, int code, String msg) {
        // For example, CallbackError("payCallback", 3, "x") sends {'code':3,'msg':'x'}, using
        // single quotes and inserting msg as given.
        Callback(name, String.format("{'code':%s,'msg':'%s'}", code, msg));
    }

    //测试
    static void Test1() {
    }

    static void Test2() {
    }

    static void Test3() {
    }
}

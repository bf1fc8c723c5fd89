/*
 * Base class for the listeners that ICC_SDKHelpers calls for each SDK outcome. A subclass must
 * handle success, failure and cancel for login, logout, exit and pay, while init and ready do
 * nothing by default. Every method also receives the raw result string.
 */
package com.melrodor.sdk;

/**
 * A listener for the results that ICC_SDKHelpers dispatches. Init and ready are optional.
 */
public abstract class ICC_SDKHelper {
    public void onInit(int sdk_result, String result) {
    }

    public void onReady(int sdk_result, String result) {
    }

    public abstract void onLoginSuccess(String result, String extra);

    public abstract void onLoginFail(String result, int errorCode, String errorMsg);

    public abstract void onLoginCancel(String result);

    public abstract void onLogoutSuccess(String result);

    public abstract void onLogoutFail(String result, int errorCode, String errorMsg);

    public abstract void onLogoutCancel(String result);

    public abstract void onExitSuccess(String result);

    public abstract void onExitFail(String result, int errorCode, String errorMsg);

    public abstract void onExitCancel(String result);

    public abstract void onPaySuccess(String result, String orderNo, String extra);

    public abstract void onPayFail(String result, int errorCode, String errorMsg);

    public abstract void onPayCancel(String result);
}

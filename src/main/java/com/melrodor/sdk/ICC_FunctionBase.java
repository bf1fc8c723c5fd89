/*
 * Base for SDK components that push events to the page under a fixed name and build small JSON
 * results. Every builder goes through the static result helper, which ICC_SDK_T also calls
 * directly. The isInit flag is only stored here, and subclasses set and read it.
 */
package com.melrodor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the SDK that reports to the page as events under its name.
 */
abstract class ICC_FunctionBase {
    private final String name;
    private boolean isInit = false;

    ICC_FunctionBase(String name) {
        this.name = name;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setIsInit(boolean isInit) {
        this.isInit = isInit;
    }

    /**
     * {"code":code,"data":data}
     */
    protected String generateContent(int code, String data) {
        return result("code", code, "data", data);
    }

    protected void dispatchEvent(String content) {
        // Needs ICC_SDK_T to exist already, because getInstance() throws an Error otherwise.
        ICC_SDK_T.getInstance().dispatchEvent(name, content);
    }

    /**
     * {"sdk_result":code,"sdk_message":message}
     */
    protected String generateCallbackContent(int code, String message) {
        return result("sdk_result", code, "sdk_message", message);
    }

    /**
     * {"sdk_result":code,"data":data}
     */
    protected String generateCallbackContent(int code, JSONObject data) {
        return result("sdk_result", code, "data", data);
    }

    static String result(String codeKey, int code, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(codeKey, code);
            // putOpt leaves the key out when value is null, so a null message yields just
            // {"sdk_result":code}.
            json.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

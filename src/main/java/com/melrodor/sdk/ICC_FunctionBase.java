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
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    protected void dispatchEvent(String content) {
        ICC_SDK_T.getInstance().dispatchEvent(name, content);
    }

    /**
     * {"sdk_result":code,"sdk_message":message}
     */
    protected String generateCallbackContent(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdk_result", code);
            json.putOpt("sdk_message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * {"sdk_result":code,"data":data}
     */
    protected String generateCallbackContent(int code, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdk_result", code);
            json.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

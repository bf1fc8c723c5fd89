/*
 * Wraps a game's callback so that ICC_SDKHelpers listeners see each result first, under the type
 * fixed at construction, before the wrapped callback gets the same string.
 */
package com.melrodor.sdk;

/**
 * Dispatches a result to the registered helpers under its type, then hands it to the callback.
 */
public class ICC_CallbackHelpers implements ICC_Callback {
    private final int type;
    private final ICC_Callback callback;

    public ICC_CallbackHelpers(int type, ICC_Callback callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void result(String result) {
        ICC_SDKHelpers.getInstance().dispatch(type, result);
        callback.result(result);
    }
}

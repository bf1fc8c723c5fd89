/*
 * A one-method listener that each SDK operation completes by calling once with a JSON string.
 */
package com.melrodor.sdk;

/**
 * Receives one result: JSON with sdk_result (0 success, -3102 cancel, other failure).
 */
public interface ICC_Callback {
    void result(String result);
}

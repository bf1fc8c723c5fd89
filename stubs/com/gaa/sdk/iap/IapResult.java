// Stands in for the ONE store IAP API: the result of a request, a response code and a message.
package com.gaa.sdk.iap;

public class IapResult {
    private final int responseCode;
    private final String message;

    IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == PurchaseClient.ResponseCode.RESULT_OK;
    }

    public String getMessage() {
        return message;
    }
}

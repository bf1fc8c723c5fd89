// Stands in for the ONE store IAP API: the answer to a login or update flow.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}

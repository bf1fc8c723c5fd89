// Stands in for the ONE store IAP API: the answer to a connection request.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);
}

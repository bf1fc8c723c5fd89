// Stands in for the ONE store IAP API: the answer to a purchase flow.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> list);
}

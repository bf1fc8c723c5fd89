// Stand-in for Google Play Billing Library 3.0.3: SkuDetailsParams, the product ids to query (the store sells
// one type, so the type is not kept). Its builder is the params itself.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    List<String> skusList;

    public static SkuDetailsParams newBuilder() {
        return new SkuDetailsParams();
    }

    public SkuDetailsParams setSkusList(List<String> skusList) {
        this.skusList = skusList;
        return this;
    }

    public SkuDetailsParams setType(String type) {
        return this;
    }

    public SkuDetailsParams build() {
        return this;
    }
}

/*
 * Stand-in for the Play billing library (see BillingClient): a bought item.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String mSku;
    private final String mPurchaseToken;

    public Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}

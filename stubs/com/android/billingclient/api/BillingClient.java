/*
 * Stand-in for the Play billing library: not the real library, and no store behind it. It answers
 * unpaid: setup succeeds, history and details are empty, and a purchase flow ends in
 * onPurchasesUpdated(BILLING_UNAVAILABLE, null).
 */
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;

public class BillingClient {
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    protected final PurchasesUpdatedListener mListener;

    protected BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The activity is ignored and build() accepts a null listener; the real library keeps the
     * context and rejects a missing listener.
     */
    public static Builder newBuilder(Activity activity) {
        return new Builder();
    }

    /**
     * Answers before returning; the real client answers later, once it is connected.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<Object>());
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mListener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }
}

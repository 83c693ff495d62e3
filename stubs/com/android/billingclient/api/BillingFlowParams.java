/*
 * Stand-in for the Play billing library (see BillingClient): what a purchase flow buys.
 */
package com.android.billingclient.api;

/**
 * In this stub, build() returns the builder's single instance, so later setters still change it.
 */
public class BillingFlowParams {
    public String mSku;
    public String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}

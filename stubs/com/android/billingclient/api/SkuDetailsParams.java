/*
 * Stand-in for the Play billing library (see BillingClient): which items to describe.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Fields here are public with no getters, unlike Play billing's class.
 */
public class SkuDetailsParams {
    public List<String> mSkus;
    public String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}

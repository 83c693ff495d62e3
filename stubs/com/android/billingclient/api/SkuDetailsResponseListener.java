/*
 * Stand-in for the Play billing library (see BillingClient).
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, java.util.List skuDetailsList);
}

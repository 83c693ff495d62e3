/*
 * Stand-in for the Play billing library (see BillingClient).
 */
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, java.util.List<Purchase> purchasesList);
}

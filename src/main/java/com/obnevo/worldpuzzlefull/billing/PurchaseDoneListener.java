/*
 * Callback given the SKU after Billing consumes a completed purchase.
 */
package com.obnevo.worldpuzzlefull.billing;

public interface PurchaseDoneListener
{
    void done(String sku);
}

/*
 * Wraps the Play billing client for one consumable in-app item. Construction connects, and a
 * successful setup queries the item's details and purchase history and replays any purchase that
 * was requested while disconnected. purchase launches the billing flow. Each purchase reported
 * back is recorded by token and consumed, and a successful consume of SKU_NEXT_LEVEL notifies the
 * listener and advances the game a level. The token-to-SKU map, the token list, the connection
 * flag and the pending SKU are shared between calls and callbacks.
 */
package com.obnevo.worldpuzzlefull.billing;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnevo.worldpuzzlefull.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Billing implements PurchasesUpdatedListener
{
    /**
     * Maps a purchase token to its SKU, because the consume callback only knows the token.
     */
    ConcurrentHashMap<String, String> mSKUPtokenMap = new ConcurrentHashMap<>();
    /**
     * Every purchase token seen so far, each stored once.
     */
    public Vector<String> mPurchaseTokens = new Vector<>();
    private final Activity mActivity;
    private BillingClient mBillingClient;

    public static final String SKU_NEXT_LEVEL = "8fef1c62_3ab7_448f_b90a_9dbd70c1030f";
    private PurchaseDoneListener mPurchaseListener;
    private boolean mServiceConnected;
    /**
     * A SKU requested while disconnected; setup success launches it, and a launched flow clears
     * it.
     */
    private String mPostConnectPurchaseSKU;

    /**
     * Not assigned anywhere in this class.
     */
    public static boolean AD_REMOVED;


    public Billing(Activity activity)
    {
        mActivity = activity;
        connect();
    }

    public void connect()
    {
        // Each call builds a fresh client with this object as its purchase listener.
        mBillingClient = BillingClient.newBuilder( mActivity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int responseCode)
            {
                if (responseCode == BillingClient.BillingResponse.OK)
                {
                    // The billing client is ready. You can query purchases here.
                    mServiceConnected = true;
                    updateSKUDetails();
                    updateRecentPurchases();
                    // The replay goes through the one-argument overload, so it runs without a
                    // PurchaseDoneListener.
                    if(mPostConnectPurchaseSKU != null)
                    {
                        purchase(mPostConnectPurchaseSKU);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next purchase call triggers a reconnect.
                mServiceConnected = false;
            }
        });
    }

    private void updateRecentPurchases()
    {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList)
            {
                // History results are used only for an OK response with a non-null list.
                if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null)
                {
                    for (Purchase purchase : purchasesList) {
                    }
                }
            }
        });
    }

    private void updateSKUDetails()
    {
        List<String> skuList = new ArrayList<> ();
        skuList.add(Billing.SKU_NEXT_LEVEL);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Details are requested only for SKU_NEXT_LEVEL.
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
                        System.out.println();
                    }
                });
    }


    private void consumeItem(String purchaseToken)
    {
        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(int responseCode, String consumedToken)
            {
                if (responseCode == BillingClient.BillingResponse.OK)
                {
                    // The token must have been recorded by handlePurchase, otherwise an error
                    // toast is shown instead.
                    if(mSKUPtokenMap.containsKey(purchaseToken))
                    {
                        String sku = mSKUPtokenMap.get(purchaseToken);
                        switch (sku)
                        {
                            case SKU_NEXT_LEVEL:
                            {
                                if (mPurchaseListener != null)
                                {
                                    mPurchaseListener.done(sku);
                                }
                                // The about dialog is preferred for advancing the level; the field
                                // is used only when no dialog exists.
                                if (Game.mScanUI != null && Game.mScanUI.mAboutDialog != null)
                                {
                                    Game.mScanUI.mAboutDialog.nextLevel();
                                }
                                else if (Game.mScanUI != null && Game.mScanUI.mField != null)
                                {
                                    Game.mScanUI.mField.loadNextLevelGo();
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        Game.toastLong("Purchase error.");
                    }
                }
            }
        };

        mBillingClient.consumeAsync(purchaseToken, listener);
    }


    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
    {
        // Purchases are handled only for OK with a list. A cancel is ignored, and unavailable
        // billing shows a toast.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
        {
            // user cancelled the purchase flow: nothing to do
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
        {
            System.out.println();
        } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
        {
            Game.toastLong("Покупки не доступны");
        }
    }

    private void handlePurchase(Purchase purchase)
    {
        String purchaseToken = purchase.getPurchaseToken();
        String sku = purchase.getSku();
        // The token and SKU are recorded before consuming so the consume callback can resolve the
        // SKU.
        if(!mPurchaseTokens.contains(purchaseToken)) mPurchaseTokens.add(purchaseToken);
        mSKUPtokenMap.put(purchaseToken, sku);
        consumeItem(purchaseToken);

    }



    public void purchase(String sku)
    {
        purchase(sku, null);
    }

    public void purchase(String sku, PurchaseDoneListener listener)
    {
        // When disconnected, the SKU is stored, a reconnect starts and the method returns; setup
        // completion launches the flow later.
        if(!mServiceConnected)
        {
            mPostConnectPurchaseSKU = sku;
            connect();
            return;
        }

        mPostConnectPurchaseSKU = null;

        // Each call replaces the listener, so only the latest caller gets done.
        mPurchaseListener =listener;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }
}

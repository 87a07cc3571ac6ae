/*
 * Connects the shared MocaaBillingProvider flow to Google Play's BillingClient. initialize must
 * run first: it creates the client with a purchase-update callback, starts the connection and
 * reports the setup result to the listener. purchaseItem stores the activity, order code and
 * listener in fields before launching the flow. The callback later reads and clears them and hands
 * the store's answer to finishPurchase. queryOwned and consume serve the base class's handling of
 * owned purchases, converting each purchase through purchaseJson.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play billing over BillingClient. The listener of the open purchase flow is kept until the
 * store answers; a new purchaseItem replaces it. The order code is known only to that flow.
 */
public class PlayStoreBillingProvider extends MocaaBillingProvider {

    private BillingClient client;
    private Activity activity;
    /**
     * Set by purchaseItem and cleared on the first store answer, so a later update that arrives
     * while no flow is open is ignored.
     */
    private MocaaListener.PurchaseListener purchaseListener;
    private String orderCode;

    @Override
    public String getStoreType() {
        return "playstore";
    }

    @Override
    public void initialize(Activity activity, final MocaaListener.SetBillingStoreListener listener) {
        this.activity = activity;
        client = new BillingClient(activity, new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<BillingClient.Purchase> purchases) {
                // Copying the listener to a local and clearing the field before finishPurchase
                // means one flow is answered at most once, even if another update follows.
                MocaaListener.PurchaseListener l = purchaseListener;
                purchaseListener = null;
                if (l != null) {
                    // Only an OK answer builds purchase JSON, from the first purchase and the
                    // order code of the open flow; any other code passes null, and the cancel flag
                    // is set only for USER_CANCELED.
                    finishPurchase(PlayStoreBillingProvider.this.activity,
                            responseCode == BillingClient.OK ? toJson(purchases.get(0), orderCode) : null,
                            responseCode == BillingClient.USER_CANCELED, responseCode, l);
                }
            }
        });
        client.startConnection(new BillingClient.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (listener != null) {
                    listener.onResult(responseCode == BillingClient.OK ? MocaaResult.Success
                            : MocaaResult.resultFromError(MocaaBillingResult.FAILED, "billing setup " + responseCode));
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        client.endConnection();
    }

    @Override
    public void purchaseItem(Activity activity, String productCode, String orderCode, String payload,
                             MocaaListener.PurchaseListener listener) {
        this.activity = activity;
        this.orderCode = orderCode;
        this.purchaseListener = listener;
        client.launchBillingFlow(activity, productCode, payload);
    }

    @Override
    protected List<JSONObject> queryOwned() {
        List<JSONObject> owned = new ArrayList<>();
        for (BillingClient.Purchase p : client.queryPurchases()) {
            // Owned purchases are not tied to a flow, so they get an empty order code.
            owned.add(toJson(p, ""));
        }
        return owned;
    }

    @Override
    protected void consume(String purchaseToken, final Consumed done) {
        client.consumeAsync(purchaseToken, new BillingClient.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                done.onConsumed(responseCode == BillingClient.OK);
            }
        });
    }

    private JSONObject toJson(BillingClient.Purchase p, String orderCode) {
        return purchaseJson(p.getProductId(), orderCode, p.getDeveloperPayload(), p.getOrderId(), p.getPurchaseToken());
    }
}

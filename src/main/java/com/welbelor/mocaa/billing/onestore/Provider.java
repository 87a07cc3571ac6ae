/*
 * Adapts ONE store's PurchaseClient to the shared MocaaBillingProvider flow. The store settings
 * arrive through the constructor. initialize must run before the other calls, since it creates the
 * client with the public key and reports the connection setup. Each purchase keeps its order code
 * and listener in its own callback, so flows started one after another do not overwrite each
 * other. The debug helper logs each store response code together with the app id.
 */
package com.welbelor.mocaa.billing.onestore;

import android.app.Activity;
import android.util.Log;

import com.gaa.sdk.iap.PurchaseClient;
import com.welbelor.mocaa.MocaaBillingProvider;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * ONE store billing over PurchaseClient, loaded by BillingManager by reflection (an optional
 * library). The public key comes from the notice config; debug mode logs every store answer.
 */
public class Provider extends MocaaBillingProvider {

    private final String appId;
    private final String publicKey;
    private final boolean debugMode;
    /**
     * Null until initialize runs; every later call uses it.
     */
    private PurchaseClient client;

    public Provider(String appId, String publicKey, boolean debugMode) {
        this.appId = appId;
        this.publicKey = publicKey;
        this.debugMode = debugMode;
    }

    @Override
    public String getStoreType() {
        return "onestore";
    }

    private void debug(String what, int responseCode) {
        if (debugMode) {
            // Logged only in debug mode, in the form "<appId> purchase: <code>".
            Log.d("MocaaOneStore", appId + " " + what + ": " + responseCode);
        }
    }

    @Override
    public void initialize(Activity activity, final MocaaListener.SetBillingStoreListener listener) {
        client = new PurchaseClient(activity, publicKey);
        client.startConnection(new PurchaseClient.SetupListener() {
            @Override
            public void onSetupFinished(int responseCode) {
                debug("setup", responseCode);
                if (listener != null) {
                    listener.onResult(responseCode == PurchaseClient.RESULT_OK ? MocaaResult.Success
                            : MocaaResult.resultFromError(MocaaBillingResult.FAILED, "onestore setup " + responseCode));
                }
            }
        });
    }

    @Override
    public void purchaseItem(final Activity activity, String productCode, final String orderCode, String payload,
                             final MocaaListener.PurchaseListener listener) {
        client.launchPurchaseFlow(activity, productCode, payload, new PurchaseClient.PurchaseFlowListener() {
            @Override
            public void onPurchase(int responseCode, PurchaseClient.PurchaseData purchase) {
                debug("purchase", responseCode);
                // Purchase JSON is built whenever the store returns purchase data, whatever the
                // code; the cancel flag is set only for RESULT_USER_CANCELED, and the raw code
                // goes on to finishPurchase.
                finishPurchase(activity, purchase != null ? toJson(purchase, orderCode) : null,
                        responseCode == PurchaseClient.RESULT_USER_CANCELED, responseCode, listener);
            }
        });
    }

    @Override
    protected List<JSONObject> queryOwned() {
        List<JSONObject> owned = new ArrayList<>();
        for (PurchaseClient.PurchaseData p : client.queryPurchases()) {
            // Owned purchases belong to no flow and so have no order code; they are passed with an
            // empty one.
            owned.add(toJson(p, ""));
        }
        return owned;
    }

    @Override
    protected void consume(String purchaseToken, final Consumed done) {
        client.consumeAsync(purchaseToken, new PurchaseClient.ConsumeListener() {
            @Override
            public void onConsume(int responseCode) {
                debug("consume", responseCode);
                // Only RESULT_OK counts as consumed; every other code reports false.
                done.onConsumed(responseCode == PurchaseClient.RESULT_OK);
            }
        });
    }

    private JSONObject toJson(PurchaseClient.PurchaseData p, String orderCode) {
        return purchaseJson(p.getProductId(), orderCode, p.getDeveloperPayload(), p.getOrderId(), p.getPurchaseToken());
    }
}

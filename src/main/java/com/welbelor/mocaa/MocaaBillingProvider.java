/*
 * Base class for one store integration. A subclass supplies initialize, purchaseItem, queryOwned,
 * consume and getStoreType, and calls finishPurchase when its purchase flow returns. From there a
 * paid purchase is posted to the server and reported to the listener. unconsumedItems,
 * forceConsumeAllItems and consumedItem are built on queryOwned and consume. Purchase data travels
 * as the JSONObject from purchaseJson, which MocaaBillingResult.resultFromPurchase turns into
 * results.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One store behind BillingManager. Public because optional store libraries in other packages
 * extend it. The lifecycle calls do nothing unless a store needs them. A store subclass opens
 * the purchase flow, lists and consumes its purchases; the rest is common.
 */
public abstract class MocaaBillingProvider {

    public abstract void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener);

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public abstract void purchaseItem(Activity activity, String productCode, String orderCode, String payload,
                                      MocaaListener.PurchaseListener listener);

    /** The store's purchases not yet consumed, as purchaseJson gives them. */
    protected abstract List<JSONObject> queryOwned();

    /** Consumes one purchase at the store; done gets whether the store consumed it. */
    protected abstract void consume(String purchaseToken, Consumed done);

    protected interface Consumed {
        void onConsumed(boolean consumed);
    }

    /** Answers at once with code 1 and every unconsumed purchase. */
    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        // Synchronous: queryOwned runs on the calling thread. An empty store list still answers
        // success, with an empty list.
        List<MocaaBillingResult> purchases = new ArrayList<>();
        for (JSONObject purchase : queryOwned()) {
            purchases.add(MocaaBillingResult.resultFromPurchase(purchase));
        }
        listener.onResult(MocaaResult.Success, purchases);
    }

    /** Consumes every unconsumed purchase; 100702 when the store refused any of them. */
    public void forceConsumeAllItems(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        final List<JSONObject> owned = queryOwned();
        // Single-element arrays serve as counters the anonymous callbacks can change. left counts
        // the consumes still pending, and failed counts the refusals.
        final int[] left = {owned.size()}, failed = {0};
        // With nothing owned the listener is answered here, because no consume callback would ever
        // bring the count to zero.
        if (owned.isEmpty()) {
            listener.onResult(MocaaResult.Success);
        }
        for (JSONObject purchase : owned) {
            // A purchase without purchase_token passes optString's default, an empty string.
            consume(purchase.optString("purchase_token"), new Consumed() {
                @Override
                public void onConsumed(boolean consumed) {
                    failed[0] += consumed ? 0 : 1;
                    // Only the callback that brings left to zero answers, so the listener fires
                    // once, after every consume has returned. Example: 3 owned and one refused;
                    // left goes 3, 2, 1, 0, and the message reads "1 of 3 not consumed".
                    if (--left[0] == 0) {
                        listener.onResult(failed[0] == 0 ? MocaaResult.Success
                                : MocaaResult.resultFromError(MocaaBillingResult.FAILED, failed[0] + " of " + owned.size() + " not consumed"));
                    }
                }
            });
        }
    }

    /** The listener gets the same purchase back once the store consumed it, else 100702. */
    public void consumedItem(Activity activity, final MocaaBillingResult purchaseItem, final MocaaListener.PurchaseListener listener) {
        // Only the store decides the outcome here; the server is not told about the consumption.
        consume(purchaseItem.getPurchaseToken(), new Consumed() {
            @Override
            public void onConsumed(boolean consumed) {
                listener.onResult(consumed ? purchaseItem
                        : MocaaBillingResult.resultFromError(MocaaBillingResult.FAILED, "not owned: " + purchaseItem.getPurchaseToken()));
            }
        });
    }

    /**
     * The store's answer to a purchase flow: paid goes to verifyPurchase, a cancel is 100701, any
     * other refusal 100702.
     */
    protected void finishPurchase(Activity activity, JSONObject paid, boolean canceled, int storeCode,
                                  MocaaListener.PurchaseListener listener) {
        // canceled and storeCode matter only when paid is null, and storeCode appears only in the
        // error message.
        if (paid != null) {
            verifyPurchase(activity, paid, listener);
        } else {
            listener.onResult(MocaaBillingResult.resultFromError(canceled ? MocaaBillingResult.USER_CANCELED
                    : MocaaBillingResult.FAILED, "store response " + storeCode));
        }
    }

    /** Sent to the server as "store_type". */
    public abstract String getStoreType();

    /**
     * Records a paid store purchase on the server (PURCHASE). The listener gets it as success only
     * when the server answers return_code 1, with the server's purchase_no added; otherwise 100702. The
     * purchase stays unconsumed at the store either way.
     */
    private void verifyPurchase(Activity activity, final JSONObject purchase, final MocaaListener.PurchaseListener listener) {
        try {
            // Copies the purchase through its text form, so the server fields added below never
            // reach the purchase object returned to the listener.
            JSONObject body = new JSONObject(purchase.toString());
            body.put("service_code", JsonValues.wrap(MocaaSDK.getSdk().getConfig().getServiceCode()));
            // Read when the purchase finishes, so the purchase is recorded under the account the
            // SDK holds at that moment.
            body.put("game_account_no", MocaaSDK.getSdk().getGameAccountNo());
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
            new ApiPostTask(ApiUrls.ApiEndpoint.PURCHASE, body, new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult result) {
                    // Both a transport failure and a server answer other than return_code 1 end
                    // here. A server answer contributes its message field; a transport failure
                    // contributes its error description.
                    if (!result.isSuccess() || result.getServerReturnCode() != 1) {
                        listener.onResult(MocaaBillingResult.resultFromError(MocaaBillingResult.FAILED,
                                result.isSuccess() ? result.getResponse().optString("message") : result.getErrorDescription()));
                        return;
                    }
                    try {
                        // purchase_no is added to the original purchase object, which the listener
                        // receives. If the server omits it, opt returns null and put removes the
                        // key.
                        purchase.put("purchase_no", result.getResponse().opt("purchase_no"));
                    } catch (Exception ignore) {
                    }
                    listener.onResult(MocaaBillingResult.resultFromPurchase(purchase));
                }
            }).request();
        } catch (Exception e) {
            // Covers a failure to copy or fill the body before anything is sent.
            listener.onResult(MocaaBillingResult.resultFromError(MocaaBillingResult.FAILED, e));
        }
    }

    /** The purchase fields every store reports the same way. */
    protected JSONObject purchaseJson(String productCode, String orderCode, String payload, String orderId, String token) {
        // Product code, order code and payload keep their keys as JSON null when missing. A null
        // orderId or token makes put drop that key instead.
        JSONObject o = new JSONObject();
        try {
            o.put("store_type", getStoreType());
            o.put("product_code", JsonValues.wrap(productCode));
            o.put("order_code", JsonValues.wrap(orderCode));
            o.put("payload", JsonValues.wrap(payload));
            o.put("order_id", orderId);
            o.put("purchase_token", token);
        } catch (Exception ignore) {
        }
        return o;
    }
}

package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Google Play Billing library's BillingClient (in-app products; own, smaller API
 * shape). Owned purchases are kept in memory for the run. A purchase flow answers USER_CANCELED
 * (not paid); only a test's own call to setPaidPurchase makes the next flow for that product paid.
 * Answers come on the main looper, as the library's do.
 */
public class BillingClient {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    public interface BillingClientStateListener { void onBillingSetupFinished(int responseCode); }
    public interface PurchasesUpdatedListener { void onPurchasesUpdated(int responseCode, List<Purchase> purchases); }
    public interface ConsumeResponseListener { void onConsumeResponse(int responseCode, String purchaseToken); }

    public static class Purchase {
        private final String orderId, productId, purchaseToken, developerPayload;

        Purchase(String orderId, String productId, String purchaseToken, String developerPayload) {
            this.orderId = orderId;
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.developerPayload = developerPayload;
        }

        public String getOrderId() { return orderId; }
        public String getProductId() { return productId; }
        public String getPurchaseToken() { return purchaseToken; }
        public String getDeveloperPayload() { return developerPayload; }
    }

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders = 0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected = false;

    /**
     * The context is ignored, unlike the Play Billing library, which uses it to bind to the Play
     * Store billing service.
     */
    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the next purchase flow for productId is paid. */
    public static void setPaidPurchase(String productId) {
        paid.add(productId);
    }

    /**
     * Always reports OK without any service behind it; the library can answer with errors such as
     * BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener l) {
        connected = true;
        main.post(new Runnable() { public void run() { l.onBillingSetupFinished(OK); } });
    }

    public void endConnection() {
        connected = false;
    }

    public void launchBillingFlow(Activity activity, final String productId, final String payload) {
        main.post(new Runnable() {
            public void run() {
                if (!connected) {
                    listener.onPurchasesUpdated(SERVICE_DISCONNECTED, null);
                } else if (paid.remove(productId)) {
                    Purchase p = new Purchase("GPA." + (++orders), productId, UUID.randomUUID().toString(), payload);
                    owned.put(p.getPurchaseToken(), p);
                    listener.onPurchasesUpdated(OK, Collections.singletonList(p));
                } else {
                    listener.onPurchasesUpdated(USER_CANCELED, null);
                }
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener l) {
        main.post(new Runnable() {
            public void run() {
                int code = !connected ? SERVICE_DISCONNECTED : owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
                l.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    /** The purchases owned and not yet consumed. */
    public List<Purchase> queryPurchases() {
        return new ArrayList<>(owned.values());
    }
}

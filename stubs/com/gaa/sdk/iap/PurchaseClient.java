package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the ONE store in-app purchase SDK's PurchaseClient (own, smaller API shape).
 * Connecting needs the app's license key (RESULT_SECURITY_ERROR without one). Owned purchases are
 * kept in memory for the run. A purchase flow answers RESULT_USER_CANCELED (not paid); only a
 * test's own call to setPaidPurchase makes the next flow for that product paid. Answers come on
 * the main looper.
 */
public class PurchaseClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final int RESULT_SECURITY_ERROR = 12;

    public interface SetupListener { void onSetupFinished(int responseCode); }
    public interface PurchaseFlowListener { void onPurchase(int responseCode, PurchaseData purchase); }
    public interface ConsumeListener { void onConsume(int responseCode); }

    public static class PurchaseData {
        private final String orderId, productId, purchaseToken, developerPayload;

        PurchaseData(String orderId, String productId, String purchaseToken, String developerPayload) {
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

    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders = 0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String publicKey;

    /**
     * The context is ignored and nothing connects to a ONE store service; unlike the SDK, only an
     * empty key is checked.
     */
    public PurchaseClient(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    /** Test hook: the next purchase flow for productId is paid. */
    public static void setPaidPurchase(String productId) {
        paid.add(productId);
    }

    public void startConnection(final SetupListener l) {
        final int code = TextUtils.isEmpty(publicKey) ? RESULT_SECURITY_ERROR : RESULT_OK;
        main.post(new Runnable() { public void run() { l.onSetupFinished(code); } });
    }

    public void launchPurchaseFlow(Activity activity, final String productId, final String developerPayload,
                                   final PurchaseFlowListener l) {
        main.post(new Runnable() {
            public void run() {
                if (!paid.remove(productId)) {
                    l.onPurchase(RESULT_USER_CANCELED, null);
                    return;
                }
                PurchaseData p = new PurchaseData("ONESTORE" + (++orders), productId, UUID.randomUUID().toString(), developerPayload);
                owned.put(p.getPurchaseToken(), p);
                l.onPurchase(RESULT_OK, p);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeListener l) {
        main.post(new Runnable() {
            public void run() { l.onConsume(owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED); }
        });
    }

    /** The purchases owned and not yet consumed. */
    public List<PurchaseData> queryPurchases() {
        return new ArrayList<>(owned.values());
    }
}

/*
 * Groups the SDK's callback interfaces as nested types in a class that cannot be instantiated,
 * since its constructor is private. Most interfaces have one onResult carrying a MocaaResult,
 * MocaaApiResult, MocaaAuthResult, MocaaBillingResult or MocaaCouponResult, plus call-specific
 * values. The popup, coupon, agreement and deep-link listeners instead have methods that report
 * closing, cancelling or a deep-link request.
 */
package com.welbelor.mocaa.result;

import org.json.JSONArray;

import java.util.List;

/**
 * The SDK's callbacks. UI callbacks run on the main thread.
 */
public class MocaaListener {
    private MocaaListener() { }

    public interface ApiListener {
        void onResult(MocaaApiResult result);
    }

    /** Gets the result, the maintenance is_open flag and the maintenance message. */
    public interface InitializeListener {
        void onResult(MocaaResult result, boolean isMaintenance, String message);
    }

    /** Gets the result and the push device token. */
    public interface PushRegistListener {
        void onResult(MocaaResult result, String deviceToken);
    }

    /** Gets the result, the user id and the email. */
    public interface LoginApiListener {
        void onResult(MocaaApiResult result, String userId, String email);
    }

    /** Gets the result, the user id, the email and the display name. */
    public interface LoginResultListener {
        void onResult(MocaaAuthResult result, String userId, String email, String displayName);
    }

    public interface LogoutResultListener {
        void onResult(MocaaAuthResult result);
    }

    public interface DisconnectResultListener {
        void onResult(MocaaAuthResult result);
    }

    public interface LoadPartnerListener {
        void onResult(MocaaResult result);
    }

    public interface CancelPartnerListener {
        void onResult(MocaaResult result);
    }

    /**
     * Two methods, so an implementer receives the result and the close notice as separate calls
     * and must handle both.
     */
    public interface CouponListener {
        void onResult(MocaaCouponResult result);

        void onClosed();
    }

    public interface PopupListener {
        void onClosed();
    }

    /** A popup listener that also hears the popup's result. */
    public interface PopupResultListener extends PopupListener {
        void onResult(MocaaResult result);
    }

    public interface AgreementListener {
        void onSuccess();

        void onCancel();
    }

    public interface DeepLinkListener {
        void onDeepLinkRequest(int gameAccountNo, String deepLink);
    }

    public interface PurchaseListener {
        void onResult(MocaaBillingResult result);
    }

    public interface UnconsumedListener {
        /**
         * Each unconsumed purchase arrives as its own MocaaBillingResult, next to one overall
         * MocaaResult for the call.
         */
        void onResult(MocaaResult result, List<MocaaBillingResult> purchases);
    }

    public interface ForceConsumeAllProductsListener {
        void onResult(MocaaResult result);
    }

    public interface SetBillingStoreListener {
        void onResult(MocaaResult result);
    }

    public interface LoadAchievementsListener {
        void onResult(MocaaResult result, JSONArray achievements);
    }
}

/*
 * Exposes the SDK as static methods that forward to one shared MocaaSDKImp held in a static field.
 * initialize creates that instance on first use and hands it the activity and config bundle.
 * Lifecycle, activity-result, intent and banner-log calls check for the instance and its config
 * and do nothing without them. Most one-line entry points dereference the instance unchecked, so
 * initialize must have been called first.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's public face: static calls over the one MocaaSDKImp, which initialize creates.
 * Before that getSdk() returns null.
 */
public class MocaaSDK {

    /** The web popups openPopupType can open. COUPON goes through openCoupon. */
    public enum PopupType {
        /**
         * The value is handed to MocaaSDKImp unchanged; nothing in this class maps it to a page.
         */
        NOTICE, EVENT, CS, FAQ, BANNER, POSTBOX, COMMUNITY, OVERLAY_COMMUNITY, COUPON
    }

    /**
     * Set only inside the class lock in initialize and never set back to null here. After
     * onDestroy it still holds the released instance, and a later initialize reuses it.
     */
    private static MocaaSDKImp sdk = null;

    private MocaaSDK() { }

    public static MocaaSDKImp getSdk() {
        return sdk;
    }

    public static void initialize(Activity activity, Bundle config, MocaaListener.InitializeListener listener) {
        // Only creation is locked, so two simultaneous first calls share one instance. The
        // instance's own initialize runs outside the lock, once per call, repeated calls included.
        synchronized (MocaaSDK.class) {
            if (sdk == null) {
                sdk = new MocaaSDKImp();
            }
        }
        sdk.initialize(activity, config, listener);
    }

    /**
     * False before the first initialize call and whenever the instance reports itself not
     * initialized.
     */
    public static boolean isInitialized() { return sdk != null && sdk.isInitialized(); }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results that arrive while no config is loaded are dropped, not queued.
        if (sdk != null && sdk.getConfig() != null) {
            sdk.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    // The lifecycle calls do nothing until initialize has run (and after onDestroy).
    public static void onStart(Activity activity) { if (sdk != null && sdk.getConfig() != null) sdk.onStart(activity); }

    public static void onStop(Activity activity) { if (sdk != null && sdk.getConfig() != null) sdk.onStop(activity); }

    /**
     * Unlike onStart and onStop, pause and resume are forwarded whenever the instance exists,
     * without checking for a loaded config.
     */
    public static void onPause(Activity activity) { if (sdk != null) sdk.onPause(activity); }

    public static void onResume(Activity activity) { if (sdk != null) sdk.onResume(activity); }

    public static void onDestroy(Activity activity) {
        // The instance is released but kept in the static field, so getSdk() stays non-null
        // afterwards.
        if (sdk != null) {
            sdk.release(activity);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        // When the guard fails the listener is never called, so callers must not wait on it before
        // initialization.
        if (sdk != null && sdk.getConfig() != null) {
            sdk.handlePushIntent(activity, intent, listener);
        }
    }

    public static String getUUID() {
        // Served from MocaaDevice's cache and independent of the SDK instance; getWebViewHeader
        // checks it for null.
        return MocaaDevice.getCachedUUID();
    }

    /** {"servicePolicy": url, "privacyPolicy": url} for the language, falling back to the default one. */
    public static JSONObject getPolicyUrl(String langCode) {
        // Dereferences the instance without a check, so initialize must have been called first.
        return sdk.getPolicyJson(langCode);
    }

    public static void setPushNotification(Activity activity, boolean agree, boolean agreeAd, boolean agreeNight, boolean agreeNightAd, MocaaListener.ApiListener listener) {
        sdk.setPushNotification(activity, agree, agreeAd, agreeNight, agreeNightAd, listener);
    }

    /**
     * Sends a banner event ("view", "link" or "close") as a platform log: primary code "BANNER",
     * secondary code the event type, content {banner_id, banner_code, event_type}.
     */
    public static void writePlatformLogByBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType, MocaaListener.ApiListener listener) {
        // Returns without calling the listener when there is no config, so the event is dropped
        // silently.
        if (sdk == null || sdk.getConfig() == null) {
            return;
        }
        JSONObject content = new JSONObject();
        try {
            // For bannerId 7, code "main" and event "view" the content is {banner_id: 7,
            // banner_code: "main", event_type: "view"}, sent with primary "BANNER" and secondary
            // "view".
            content.put("banner_id", bannerId);
            content.put("banner_code", JsonValues.wrap(bannerCode));
            content.put("event_type", JsonValues.wrap(eventType));
        } catch (JSONException e) {
            // A put failure is only logged; the content built so far is still sent.
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        sdk.sendPlatformLog(activity, content, "BANNER", eventType, listener);
    }

    public static void notifyDeepLink(Map<String, Object> params) {
        // Unguarded like the one-line entry points below, so it requires the instance.
        sdk.handleDeepLink(params);
    }

    /** Headers for web pages that need the SDK's session: the bearer client token and the device UUID. */
    public static Map<String, String> getWebViewHeader() {
        // Starts empty: with no session, no token and no cached UUID the caller gets an empty map,
        // not null.
        Map<String, String> headers = new HashMap<>();
        if (sdk != null && sdk.getSession() != null) {
            String token = sdk.getSession().getAccessToken();
            // A missing or empty token adds no Authorization header; the token "abc" gives "Bearer
            // abc".
            if (token != null && !token.isEmpty()) {
                headers.put("Authorization", "Bearer " + token);
            }
        }
        // Added even without an SDK instance, since the value comes from MocaaDevice's cache.
        String uuid = MocaaDevice.getCachedUUID();
        if (uuid != null) {
            headers.put("UUID", uuid);
        }
        return headers;
    }

    // One-line entry points onto MocaaSDKImp.
    public static GoogleApiClient getGoogleApiClient() { return sdk.getGoogleApiClient(); }
    public static boolean isPgsConnected() { return sdk.isPgsConnected(); }
    public static String getReferer() { return sdk.getReferer(); }
    public static void getMe(Activity a, int gameAccountNo, MocaaListener.ApiListener l) { sdk.getMe(a, gameAccountNo, l); }
    public static void disconnect(Activity a, int gameAccountNo, MocaaListener.ApiListener l) { sdk.disconnect(a, gameAccountNo, l); }
    public static void logoutAccount(Activity a, int gameAccountNo, MocaaListener.ApiListener l) { sdk.logoutAccount(a, gameAccountNo, l); }
    public static void logoutProvider(Activity a, int gameAccountNo, LoginProviderType t, MocaaListener.ApiListener l) { sdk.logoutProvider(a, gameAccountNo, t, l); }
    public static void overwritePartner(Activity a, MocaaListener.ApiListener l) { sdk.overwritePartner(a, l); }
    public static void changePartner(Activity a, LoginProviderType t, MocaaListener.LoginApiListener l) { sdk.changePartner(a, t, l); }
    public static void loadPartner(Activity a, int gameAccountNo, MocaaListener.LoadPartnerListener l) { sdk.loadPartner(a, gameAccountNo, l); }
    public static void cancelPartner(Activity a, MocaaListener.CancelPartnerListener l) { sdk.cancelPartner(a, l); }
    public static void addPartner(Activity a, LoginProviderType t, MocaaListener.ApiListener l) { sdk.addPartner(a, t, l); }
    public static void login(Activity a, LoginProviderType t, MocaaListener.LoginApiListener l) { sdk.login(a, t, l); }
    public static void logout() { sdk.logout(); }
    public static void loginLast(Activity a, MocaaListener.LoginApiListener l) { sdk.loginLast(a, l); }
    public static void updateDevice(Activity a, int gameAccountNo, String params, MocaaListener.ApiListener l) { sdk.updateDevice(a, gameAccountNo, params, l); }
    public static void registDevice(Activity a, MocaaListener.ApiListener l) { sdk.registDevice(a, l); }
    public static void deleteDevice(Activity a, MocaaListener.ApiListener l) { sdk.deleteDevice(a, l); }
    /**
     * COUPON popups open here instead of through openPopupType; the nonce and props go to
     * MocaaSDKImp as given.
     */
    public static void openCoupon(Activity a, int nonce, HashMap<String, String> props, MocaaListener.CouponListener l) { sdk.openCoupon(a, nonce, props, l); }
    public static void setLocalPushNotification(Activity a, String pushId, String title, String message, int afterSeconds, String customResourceId, MocaaListener.ApiListener l) { sdk.setLocalPushNotification(a, pushId, title, message, afterSeconds, customResourceId, l); }
    public static void cancelLocalPushNotification(Activity a, String pushId, MocaaListener.ApiListener l) { sdk.cancelLocalPushNotification(a, pushId, l); }
    public static void getLocalPushIds(Activity a, MocaaListener.ApiListener l) { sdk.getLocalPushIds(a, l); }
    public static void registTag(Activity a, String tag, MocaaListener.ApiListener l) { sdk.registTag(a, tag, l); }
    public static void deleteTag(Activity a, String tag, MocaaListener.ApiListener l) { sdk.deleteTag(a, tag, l); }
    public static void getPushNotification(Activity a, String identityKey, MocaaListener.ApiListener l) { sdk.getPushNotification(a, identityKey, l); }
    public static void updatePushNotification(Activity a, String identityKey, MocaaListener.ApiListener l) { sdk.updatePushNotification(a, identityKey, l); }
    public static void uploadBinary(Activity a, String fileName, String data, MocaaListener.ApiListener l) { sdk.uploadBinary(a, fileName, data, l); }
    public static void checkMaintenance(Activity a, MocaaListener.ApiListener l) { sdk.checkMaintenance(a, l); }
    public static void queryUnconsumed(Activity a, MocaaListener.UnconsumedListener l) { sdk.queryUnconsumed(a, l); }
    public static void queryProducts(Activity a, MocaaListener.ApiListener l) { sdk.queryProducts(a, l); }
    public static void purchaseItem(Activity a, String s1, String s2, String s3, MocaaListener.PurchaseListener l) { sdk.purchaseItem(a, s1, s2, s3, l); }
    public static void consumeItem(Activity a, MocaaBillingResult r, MocaaListener.PurchaseListener l) { sdk.consumeItem(a, r, l); }
    public static void forceConsumeAll(Activity a, MocaaListener.ForceConsumeAllProductsListener l) { sdk.forceConsumeAll(a, l); }
    public static void setBillingStore(Activity a, String store, MocaaListener.SetBillingStoreListener l) { sdk.setBillingStore(a, store, l); }
    public static void sendGameLog(Activity a, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener l) { sdk.sendGameLog(a, content, primaryCode, secondaryCode, l); }
    /**
     * The JSONObject and String overloads reach different MocaaSDKImp methods; the String one is
     * the same call MocaaLog.writePlatformLog uses.
     */
    public static void sendPlatformLog(Activity a, JSONObject content, String primary, String secondary, MocaaListener.ApiListener l) { sdk.sendPlatformLog(a, content, primary, secondary, l); }
    public static void sendPlatformLog(Activity a, String content, String primary, String secondary, MocaaListener.ApiListener l) { sdk.sendPlatformLogByString(a, content, primary, secondary, l); }
    public static boolean dismissOverlay() { return sdk.dismissOverlay(); }
    public static void openPopupType(PopupType t, Activity a, HashMap<String, String> props, MocaaListener.PopupListener l) { sdk.openPopupType(t, a, props, l); }
    /**
     * The neverAgain and notToday flags are forwarded with the request; this class gives them no
     * meaning.
     */
    public static void openPopupTypeWithFlags(PopupType t, Activity a, boolean neverAgain, boolean notToday, HashMap<String, String> props, MocaaListener.PopupListener l) { sdk.openPopupTypeWithFlags(t, a, neverAgain, notToday, props, l); }
    /**
     * The achievement and leaderboard calls take no listener, so their outcome is not reported
     * back through this class.
     */
    public static void incrementAchievement(String id, int steps) { sdk.incrementAchievement(id, steps); }
    public static void unlockAchievement(String id) { sdk.unlockAchievement(id); }
    public static void setAchievementSteps(String id, int steps) { sdk.setAchievementSteps(id, steps); }
    public static void submitScore(String leaderboardId, long score) { sdk.submitScore(leaderboardId, score); }
    public static void showAchievements(Activity a) { sdk.showAchievements(a); }
    public static void loadAchievements(Activity a, MocaaListener.LoadAchievementsListener l) { sdk.loadAchievements(a, l); }
    public static void showLeaderboard(Activity a, String leaderboardId) { sdk.showLeaderboard(a, leaderboardId); }
    public static void setDeepLinkListener(Activity a, MocaaListener.DeepLinkListener l) { sdk.setDeepLinkListener(a, l); }
    /**
     * Play Games sign-in and sign-out report through their listener, unlike the achievement calls
     * above.
     */
    public static void signInPgs(Activity a, MocaaListener.ApiListener l) { sdk.signInPgs(a, l); }
    public static void signOutPgs(Activity a, MocaaListener.ApiListener l) { sdk.signOutPgs(a, l); }
}

/*
 * Wraps the init bundle and the MocaaSDK preferences file behind typed getters and setters. Bundle
 * getters read keys with fixed defaults. The bundle is one copy held by reference, so later writes
 * into getBundle show up in every getter. Preference setters write asynchronously with apply;
 * lastSentSessionTime is also cached in a field that is read at construction. The multi-login list
 * is stored as JSON and rebuilt into fresh provider objects on each read, and its methods are
 * synchronized so the read-modify-write in addMultiLogin is not interleaved.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The SDK's settings: a copy of the bundle given to initialize, which checkNotice later fills
 * with the server's config sections, and the state kept across runs in the SDK's preferences.
 */
class SdkConfig {
    static final String PREFERENCES_NAME = "MocaaSDK";
    private static final String kWAS_LOGIN = "WAS_LOGIN";

    private final Activity activity;
    private final Bundle bundle;
    private final SharedPreferences prefs;
    private long lastSentSessionTime;

    SdkConfig(Activity activity, Bundle config) {
        this.activity = activity;
        // Copying keeps later changes by the caller out of the config, and a null config gives an
        // empty bundle, so getters return their defaults or null rather than failing.
        this.bundle = (config != null) ? new Bundle(config) : new Bundle();
        this.prefs = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Cached so getLastSentSessionTime reads memory; setLastSentSessionTime updates the field
        // and the preferences together.
        this.lastSentSessionTime = prefs.getLong(MocaaConst.kLASTSENT_SESSION_TIME, 0L);
    }

    Bundle getBundle() { return bundle; }

    /** The general settings; the same bundle as getBundle. */
    Bundle getSettings() { return bundle; }

    SharedPreferences getPreferences() { return prefs; }

    /** "SERVER_LIVE", "SERVER_ALPHA" or "SERVER_DEV". */
    String getServerMode() { return bundle.getString("SERVER_MODE"); }

    /** The region, "KR" or "GLOBAL". */
    String getMapiLocation() { return bundle.getString("MOCAA_REGION", "KR"); }

    String getServiceCode() { return bundle.getString("SERVICE_CODE"); }

    String getClientId() { return bundle.getString("CLIENT_ID"); }

    String getClientSecret() { return bundle.getString("CLIENT_SECRET"); }

    String getStoreTypeName() { return bundle.getString("STORE_TYPE"); }

    int getPushNotificationWakeUpDurationTime() { return bundle.getInt("PUSH_WAKE_UP_DURATION_TIME", 0); }

    boolean getUseWelbelorSSO() { return bundle.getBoolean("USE_WELBELOR_SSO", false); }

    /** Written by the server config (is_multilogin); off when absent. */
    boolean getAllowMultiAuth() { return bundle.getBoolean("MOCAA_ALLOW_MULTI_AUTH", false); }

    String getAppVersion() {
        try {
            // Any failure, including an unknown package, yields an empty version.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The sub-bundle a parse*Auth put under the provider's name, or null. */
    Bundle get3rdPartyAuthInfo(LoginProviderType type) { return bundle.getBundle(type.toString()); }

    Bundle getStoreInfo(String storeName) { return bundle.getBundle(storeName); }

    LoginProviderType getLastLoginAuthType() {
        return LoginProviderType.parse(prefs.getString(MocaaConst.kLAST_LOGIN_AUTH, ""));
    }

    void setLastLoginAuthType(LoginProviderType type) {
        // NULL is stored as an empty string, the same value getLastLoginAuthType parses when
        // nothing is stored.
        prefs.edit().putString(MocaaConst.kLAST_LOGIN_AUTH, type == LoginProviderType.NULL ? "" : type.toString()).apply();
    }

    int getLastLoginGameAccountNo() { return prefs.getInt(MocaaConst.kLAST_LOGIN_GAME_ACCOUNT_NO, 0); }

    void setLastLoginGameAccountNo(int no) { prefs.edit().putInt(MocaaConst.kLAST_LOGIN_GAME_ACCOUNT_NO, no).apply(); }

    long getLastSentSessionTime() { return lastSentSessionTime; }

    void setLastSentSessionTime(long time) {
        lastSentSessionTime = time;
        prefs.edit().putLong(MocaaConst.kLASTSENT_SESSION_TIME, time).apply();
    }

    GetPlayGameServiceType getPlayGameServiceType() {
        try {
            // An absent value reads as "Null", and a stored name that matches no constant also
            // maps to Null instead of throwing.
            return GetPlayGameServiceType.valueOf(prefs.getString(MocaaConst.kGET_PLAY_GAME_SERVICE, "Null"));
        } catch (IllegalArgumentException e) {
            return GetPlayGameServiceType.Null;
        }
    }

    void setPlayGameServiceType(GetPlayGameServiceType type) {
        prefs.edit().putString(MocaaConst.kGET_PLAY_GAME_SERVICE, type.name()).apply();
    }

    boolean getWasLogin() { return prefs.getBoolean(kWAS_LOGIN, false); }

    void setWasLogin(boolean wasLogin) { prefs.edit().putBoolean(kWAS_LOGIN, wasLogin).apply(); }

    void setDeviceToken(String token) { prefs.edit().putString(MocaaConst.kDEVICE_TOKEN, token).apply(); }

    /**
     * The providers of the multi-login, in order, rebuilt with AuthFactory on each call from the
     * stored auth types and user fields, so releasing a live provider leaves the stored ids as
     * they are. A type whose provider config is missing is left out.
     */
    synchronized Vector<BaseAuth> getMultiLogin(Activity activity) {
        Vector<BaseAuth> list = new Vector<>();
        try {
            // A missing list reads as "[]"; a malformed list or entry is logged and stops the
            // reading, keeping the providers built so far.
            JSONArray stored = new JSONArray(prefs.getString(MocaaConst.kLOGIN_MULTI_AUTH, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                try {
                    // The activity argument is used when given, otherwise the one from
                    // construction.
                    BaseAuth auth = AuthFactory.createAuth(activity != null ? activity : this.activity, LoginProviderType.parse(entry.getString("type")));
                    // optString with a null fallback leaves a field null when it was not stored,
                    // which matches putOpt in setMultiLogin omitting null values.
                    auth.setUserId(entry.optString("user_id", null));
                    auth.setEmail(entry.optString("email", null));
                    auth.setDisplayName(entry.optString("display_name", null));
                    list.add(auth);
                } catch (RuntimeException e) {
                    MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), e);
                }
            }
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), e);
        }
        return list;
    }

    /** Stores the list as [{type, user_id, email, display_name}]. */
    synchronized void setMultiLogin(Vector<BaseAuth> list) {
        JSONArray stored = new JSONArray();
        try {
            for (BaseAuth auth : list) {
                stored.put(new JSONObject().put("type", auth.getAuthType().toString()).putOpt("user_id", auth.getUserId())
                        .putOpt("email", auth.getEmail()).putOpt("display_name", auth.getDisplayName()));
            }
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), e);
        }
        // The list is written even if an entry failed, holding the entries before it; apply is
        // asynchronous, but the in-memory preferences see the change at once, so the next
        // getMultiLogin reads it.
        prefs.edit().putString(MocaaConst.kLOGIN_MULTI_AUTH, stored.toString()).apply();
    }

    /** Keeps one entry per auth type: a provider of a type already stored replaces it. */
    synchronized void addMultiLogin(BaseAuth auth) {
        // Passes this.activity, so the rebuilt providers use the activity from construction.
        Vector<BaseAuth> list = getMultiLogin(activity);
        // Only the first entry of the same type is removed and the new one is appended at the end,
        // e.g. [TWITTER, X] plus a TWITTER provider gives [X, new TWITTER].
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAuthType() == auth.getAuthType()) {
                list.remove(i);
                break;
            }
        }
        list.add(auth);
        setMultiLogin(list);
    }

    synchronized void clearMultiLogin() {
        setMultiLogin(new Vector<BaseAuth>());
    }
}

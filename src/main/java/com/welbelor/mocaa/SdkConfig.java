package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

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
    /** Loaded from the preferences on first use. */
    private Vector<BaseAuth> multiLogin = null;
    private long lastSentSessionTime;

    SdkConfig(Activity activity, Bundle config) {
        this.activity = activity;
        this.bundle = (config != null) ? new Bundle(config) : new Bundle();
        this.prefs = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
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
     * The providers of the multi-login, in order. On first use they are rebuilt with AuthFactory
     * from the stored auth types; a type whose provider config is missing is left out.
     */
    synchronized Vector<BaseAuth> getMultiLogin(Activity activity) {
        if (multiLogin == null) {
            multiLogin = new Vector<>();
            for (String name : TextUtils.split(prefs.getString(MocaaConst.kLOGIN_MULTI_AUTH, ""), ",")) {
                LoginProviderType type = LoginProviderType.parse(name);
                if (type == LoginProviderType.NULL) {
                    continue;
                }
                try {
                    multiLogin.add(AuthFactory.createAuth(activity != null ? activity : this.activity, type));
                } catch (RuntimeException e) {
                    MocaaLog.logError(MocaaLog.LogCategory2.MocaaAuth.toString(), e);
                }
            }
        }
        return multiLogin;
    }

    synchronized void setMultiLogin(Vector<BaseAuth> list) {
        multiLogin = list;
        saveMultiLogin();
    }

    synchronized void addMultiLogin(BaseAuth auth) {
        getMultiLogin(activity).add(auth);
        saveMultiLogin();
    }

    synchronized void clearMultiLogin() {
        multiLogin = new Vector<>();
        saveMultiLogin();
    }

    private void saveMultiLogin() {
        StringBuilder sb = new StringBuilder();
        for (BaseAuth auth : multiLogin) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(auth.getAuthType().toString());
        }
        prefs.edit().putString(MocaaConst.kLOGIN_MULTI_AUTH, sb.toString()).apply();
    }
}

/*
 * Acts as the central implementation behind the SDK. initialize builds the config, token, push and
 * billing managers, runs a maintenance check, then sends a notice request whose response fills the
 * URL table and the per-provider bundles; after that it registers the device, creates the Play
 * Games manager when a client id exists and starts a background session monitor. Login state lives
 * in three auth slots (primary, partner and a one-shot pending auth), which the login, partner and
 * logout methods create, swap and release, and to which the activity lifecycle callbacks are
 * forwarded. Popups, coupons, banners and overlays launch HostActivity with intent extras or load
 * an OverlayManager, using URLs stored from the notice response, so they find empty URLs until
 * checkNotice has succeeded. Push intents and stored preferences feed deep links, which wait in
 * pendingDeepLink until a listener is set, and release clears the instance state so most calls
 * need a new initialize.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.OverlayManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaSDKImp {
    private static final String LOG_TAG_API;
    private static final String LOG_TAG_PGS;
    private static final String TAG;
    /**
     * Static, so it is shared by every instance and survives release; it is set only inside
     * initialize, from the notice result, once push registration has reported back.
     */
    private static boolean initialized;
    /**
     * Activity saved by the last initialize; handleDeepLink, setPushWakeUpDurationTime and the
     * multi-login lookups use it rather than the activity passed to them.
     */
    private Activity activity = null;
    /**
     * Guarded by synchronized(this) in startSessionMonitoring and stopSessionMonitoring, so at
     * most one monitor task runs at a time.
     */
    private SessionMonitorTask monitorTask;

    /**
     * Failure result of the most recent provider tried by loginWithProviders; it is reported when
     * every provider fails and the config records no earlier login.
     */
    private MocaaApiResult lastApiResult = null;
    private BillingManager billing = null;
    private AccessTokenManager session = null;
    private PGSManager pgsManager = null;
    private SdkConfig config = null;
    /**
     * Account the user is logged in with; it is replaced by login, loginAfterRelease and
     * promotePartner, and released by clearLogin, release and the login methods.
     */
    private BaseAuth primaryAuth = null;
    /**
     * Second provider being linked to the primary; changePartner and addPartner release the old
     * one before creating a new one, so there is never more than one.
     */
    private BaseAuth partnerAuth = null;
    /**
     * Auth that receives a single activity result and is then dropped, see onActivityResult.
     */
    private BaseAuth pendingAuth = null;
    private PushManager pushManager = null;
    private boolean started = false;
    /**
     * Referer string set through setReferer and emptied by clearLogin.
     */
    private String pendingUrl = "";
    /**
     * Zero while no account is known; handleDeepLink falls back to it when a deep-link payload
     * carries no account number.
     */
    private int gameAccountNo = 0;
    /**
     * Starts with empty strings and empty JSON objects, so the popup methods find no URL and close
     * at once until checkNotice fills it.
     */
    private UrlConfig urls = new UrlConfig();
    private MocaaListener.DeepLinkListener deepLinkListener = null;
    /**
     * Deep link waiting for a listener; it is kept until delivered or until release drops it.
     */
    private Map<String, Object> pendingDeepLink = null;
    /**
     * Created lazily by openPopupUrl and reused by every later overlay and by the account-changing
     * calls that remove it.
     */
    private OverlayManager overlayManager = null;
    /**
     * Flag shared by the provider chain in loginLast; it is set true on the first success so that
     * the end of the chain stays silent.
     */
    private boolean loginSucceeded = false;

    /**
     * Null before initialize and after release.
     */
    public SdkConfig getConfig() {
        return this.config;
    }

    public int getGameAccountNo() {
        return this.gameAccountNo;
    }

    /**
     * Package-private, so instances are created inside the package; the monitor task reaches the
     * live one through MocaaSDK.getSdk().
     */
    MocaaSDKImp() {
    }

    static {
        TAG = "com.welbelor.mocaa.MocaaSDKImp";
        // Log tags are the names of the MocaaLog.LogTag enum constants.
        LOG_TAG_PGS = MocaaLog.LogTag.MocaaPGS.toString();
        LOG_TAG_API = MocaaLog.LogTag.MocaaAPI.toString();
        initialized = false;
    }

    /**
     * Reads the static flag, so it reports the outcome of the last initialize in this process:
     * true only when the notice request succeeded on the setup path.
     */
    public boolean isInitialized() {
        return initialized;
    }

    void setGameAccountNo(int gameAccountNo) {
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * urls is assigned at construction, so this returns the stored notice value, or an empty
     * string before checkNotice stores one; getLanguageCode below works the same way.
     */
    String getAgreementUrl() {
        if (this.urls != null) {
            return this.urls.agreementUrl;
        }
        return "";
    }

    String getLanguageCode() {
        if (this.urls != null) {
            return this.urls.languageCode;
        }
        return "";
    }

    /**
     * Any running monitor is stopped first, so calling this from both initialize and onStart still
     * leaves one task. THREAD_POOL_EXECUTOR is needed because the task loops until cancelled and
     * would otherwise occupy the serial executor AsyncTask uses by default, holding back every
     * other AsyncTask in the process.
     */
    private void startSessionMonitoring() {
        synchronized (this) {
            stopSessionMonitoring();
            this.monitorTask = new SessionMonitorTask();
            this.monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Raw AsyncTask; the typed methods below are reached through the casts in doInBackground and
     * onPostExecute.
     */
    private static class SessionMonitorTask extends AsyncTask {
        // Polls every 5 seconds and sends a session request when the last one is older than 15 seconds.
        protected Integer monitorSession(Void... params) {
            MocaaLog.logDebug(MocaaSDKImp.LOG_TAG_API, "Start Session Monitoring");
            // The loop ends only by returning: on cancellation, or when the SDK or its config is
            // gone, as after release. cancel(true) interrupts the sleep, the InterruptedException
            // is swallowed below and the loop sleeps again before it sees isCancelled, so stopping
            // can take up to about five seconds.
            while (true) {
                MocaaLog.logDebug(MocaaSDKImp.LOG_TAG_API, "Session Monitoring Running....");
                try {
                    Thread.sleep(5000L);
                    if (isCancelled()) {
                        MocaaLog.logDebug(MocaaSDKImp.LOG_TAG_API, "Stop Session Monitoring");
                        return 0;
                    }
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    if (sdk == null || sdk.getConfig() == null) {
                        return 0;
                    }
                    long lastSentSessionTime = sdk.getConfig().getLastSentSessionTime();
                    // Example: a session sent 10 s ago gives a difference of 10000 ms, below
                    // 15000, so this round is skipped; at 15 s or more a monitor request goes out.
                    // The timestamp is read from the config every round, so anything that updates
                    // it also postpones the next monitor request.
                    if (System.currentTimeMillis() - lastSentSessionTime < 15000L) {
                        MocaaLog.logDebug(MocaaSDKImp.LOG_TAG_API, "Skip...");
                    } else {
                        // The result is only logged and never passed to a caller.
                        LogRequestFactory.makeSessionMonitorRequest(new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(MocaaApiResult mocaaApiResult) {
                                MocaaLog.logDebug(MocaaSDKImp.LOG_TAG_API, "Sent Monitoring Request");
                            }
                        }).request();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Hands the Integer result to the base onPostExecute; nothing else runs after the loop
         * ends.
         */
        protected void postResult(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the raw AsyncTask signature to the typed loop.
            return monitorSession((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            postResult((Integer) result);
        }
    }

    /**
     * The synchronous setup runs first, in this order: token fetch, device info, config from the
     * bundle, then the token, push and billing managers; an exception there reports
     * resultFromException with no maintenance flag and a null message. Everything after the
     * maintenance check happens in nested callbacks, so in the normal case the listener is called
     * later, not before this method returns.
     */
    public void initialize(Activity activity, Bundle bundle, final MocaaListener.InitializeListener initializeListener) {
        try {
            this.activity = activity;
            FcmService.acquireToken();
            MocaaDevice.initialize(activity);
            this.config = new SdkConfig(activity, bundle);
            this.session = new AccessTokenManager(activity, this);
            this.pushManager = new PushManager(activity);
            // Any mode other than SERVER_LIVE turns debug logging on and is passed to
            // MocaaMaintenance as not live.
            boolean isLive = "SERVER_LIVE".equals(this.config.getServerMode());
            MocaaLog.initialize(!isLive);
            this.billing = new BillingManager(this);
            this.billing.initialize(activity);
            new MocaaMaintenance(isLive).check(activity, this.config, new MocaaListener.InitializeListener() {
                @Override
                public void onResult(MocaaResult mocaaResult, final boolean isMaintenance, final String message) {
                    // The setup chain continues only when the result code equals
                    // MocaaMaintenance.UNDER_MAINTENANCE or the flag is true. Any other outcome
                    // goes straight to the caller on the UI thread and leaves initialized
                    // unchanged, so no notice request, push registration or monitor is started.
                    if (mocaaResult.getResultCode() == MocaaMaintenance.UNDER_MAINTENANCE || isMaintenance) {
                        int pushNotificationWakeUpDurationTime = MocaaSDKImp.this.config.getPushNotificationWakeUpDurationTime();
                        MocaaSDKImp.this.setPushWakeUpDurationTime(pushNotificationWakeUpDurationTime);
                        // Handles a push that launched the activity before the notice request is
                        // sent; with a null listener, a launch without a push produces no
                        // callback.
                        MocaaSDKImp.this.handleLaunchIntent(activity);
                        MocaaSDKImp.this.checkNotice(activity, new MocaaListener.InitializeListener() {
                            @Override
                            public void onResult(MocaaResult noticeResult, boolean noticeMaintenance, String noticeMessage) {
                                // Device registration starts only after the notice response has
                                // been parsed. This order matters because parseGooglePlayGame
                                // writes GOOGLE_CLIENT_ID into the bundle during checkNotice, and
                                // that key is read below.
                                MocaaSDKImp.this.pushManager.registDevice(activity, new MocaaListener.PushRegistListener() {
                                    @Override
                                    public void onResult(MocaaResult pushResult, String deviceToken) {
                                        // Play Games is set up only when registration succeeded
                                        // with a non-empty token and a client id exists; otherwise
                                        // pgsManager stays null and every achievement, leaderboard
                                        // and sign-in call becomes a no-op.
                                        if (pushResult.isSuccess() && !TextUtils.isEmpty(deviceToken)) {
                                            MocaaSDKImp.this.config.setDeviceToken(deviceToken);
                                            String googleClientId = MocaaSDKImp.this.config.getBundle().getString("GOOGLE_CLIENT_ID", "");
                                            if (googleClientId.length() > 0) {
                                                MocaaSDKImp.this.pgsManager = new PGSManager();
                                                MocaaSDKImp.this.pgsManager.initialize(activity, googleClientId);
                                            }
                                        }
                                        // initialized follows the notice result, not the push
                                        // result, so a failed push registration still counts as
                                        // initialized while a failed notice does not. The caller
                                        // hears back before the device log request is sent.
                                        MocaaSDKImp.initialized = noticeResult.isSuccess();
                                        initializeListener.onResult(noticeResult, noticeMaintenance, noticeMessage);
                                        LogRequestFactory.makeDeviceLogRequest(activity, null).request();
                                    }
                                });
                                // Started as soon as registration has been requested, without
                                // waiting for its callback.
                                MocaaSDKImp.this.startSessionMonitoring();
                            }
                        });
                        return;
                    }
                    MocaaSDKImp.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializeListener.onResult(mocaaResult, isMaintenance, message);
                        }
                    });
                }
            });
        } catch (Exception e) {
            initializeListener.onResult(MocaaResult.resultFromException(e), false, null);
        }
    }

    /**
     * Host prefix by server mode: SERVER_ALPHA gives alpha-, SERVER_DEV gives dev-, and any other
     * mode, SERVER_LIVE included, gives none. It reads config, so it needs an initialized SDK.
     */
    public String getWelbelorSSOUrl() {
        String serverMode = this.config.getServerMode();
        String hostPrefix = "SERVER_ALPHA".equals(serverMode) ? "alpha-" : "SERVER_DEV".equals(serverMode) ? "dev-" : "";
        return String.format("https://%smember.sso.example/login/MobileOauth", hostPrefix);
    }

    /**
     * Does nothing when no task exists. cancel(true) only requests the stop, and the loop notices
     * it at its next check.
     */
    public void stopSessionMonitoring() {
        synchronized (this) {
            if (this.monitorTask != null) {
                this.monitorTask.cancel(true);
                this.monitorTask = null;
            }
        }
    }

    /**
     * Null after release.
     */
    AccessTokenManager getSession() {
        return this.session;
    }

    GoogleApiClient getGoogleApiClient() {
        return null;
    }

    /**
     * False without a manager; with one, the answer comes from its sign-in helper.
     */
    boolean isPgsConnected() {
        return this.pgsManager != null && this.pgsManager.getSignIn().isConnected();
    }

    BaseAuth getPrimaryAuth() {
        return this.primaryAuth;
    }

    String getReferer() {
        return this.pendingUrl;
    }

    void setPrimaryAuth(BaseAuth baseAuth) {
        this.primaryAuth = baseAuth;
    }

    void setPendingAuth(BaseAuth baseAuth) {
        this.pendingAuth = baseAuth;
    }

    void setReferer(String referer) {
        this.pendingUrl = referer;
    }

    /**
     * Drops the primary auth, the referer and the account number, and with forgetLastProvider also
     * the stored last provider, which leaves loginLast nothing to resume in single-auth mode. The
     * partner slot and the session token manager are left as they are.
     */
    void clearLogin(boolean forgetLastProvider) {
        if (forgetLastProvider) {
            this.config.setLastLoginAuthType(LoginProviderType.NULL);
        }
        if (this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }
        setReferer("");
        setGameAccountNo(0);
    }

    BillingManager getBilling() {
        return this.billing;
    }

    /**
     * Forwards to both auth slots, resets the badge count to zero for this activity class and
     * restarts the session monitor, which replaces any task left running from initialize.
     */
    void onStart(Activity activity) {
        if (this.primaryAuth != null) {
            this.primaryAuth.onStart(activity);
        }
        if (this.partnerAuth != null) {
            this.partnerAuth.onStart(activity);
        }
        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
        this.started = true;
        startSessionMonitoring();
    }

    /**
     * Monitoring stays off while the activity is stopped; onStart turns it on again.
     */
    void onStop(Activity activity) {
        if (this.primaryAuth != null) {
            this.primaryAuth.onStop(activity);
        }
        if (this.partnerAuth != null) {
            this.partnerAuth.onStop(activity);
        }
        this.started = false;
        stopSessionMonitoring();
    }

    /**
     * Only the primary auth gets pause and resume; the partner does not.
     */
    void onPause(Activity activity) {
        if (this.primaryAuth != null) {
            this.primaryAuth.onPause(activity);
        }
    }

    void onResume(Activity activity) {
        if (this.primaryAuth != null) {
            this.primaryAuth.onResume(activity);
        }
    }

    /**
     * A pending auth gets the result only while a primary exists, no partner does and multi-auth
     * is allowed, and it is then cleared so it sees one result. The same result then goes to the
     * partner if there is one, else to the primary, and to billing, Play Games and the overlay
     * whenever they exist, because request codes are not checked here. With no primary auth, no
     * auth object receives it.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (this.primaryAuth != null) {
            if (this.partnerAuth == null && this.config.getAllowMultiAuth()) {
                if (this.pendingAuth != null) {
                    this.pendingAuth.onActivityResult(activity, requestCode, resultCode, intent);
                    this.pendingAuth = null;
                }
            }
            (this.partnerAuth != null ? this.partnerAuth : this.primaryAuth).onActivityResult(activity, requestCode, resultCode, intent);
        }
        if (this.billing != null) {
            this.billing.onActivityResult(activity, requestCode, resultCode, intent);
        }
        if (this.pgsManager != null) {
            this.pgsManager.onActivityResult(activity, requestCode, resultCode, intent);
        }
        if (this.overlayManager != null) {
            this.overlayManager.onActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    /**
     * Auth objects are released before their references are dropped, and billing and push get the
     * activity to clean up with. Afterwards config, billing and pushManager are null, so calls
     * that use them need a new initialize; urls, overlayManager, gameAccountNo and the referer are
     * kept. A running monitor ends by itself at its next round because it finds the config gone.
     */
    void release(Activity activity) {
        if (this.primaryAuth != null) {
            this.primaryAuth.release();
        }
        if (this.partnerAuth != null) {
            this.partnerAuth.release();
        }
        if (this.pendingAuth != null) {
            this.pendingAuth = null;
        }
        if (this.billing != null) {
            this.billing.onDestroy(activity);
        }
        if (this.pushManager != null) {
            this.pushManager.release(activity);
        }
        this.primaryAuth = null;
        this.partnerAuth = null;
        this.session = null;
        this.config = null;
        this.pushManager = null;
        this.billing = null;
        // Play Games is set up again by the next initialize, and only when a client id comes.
        this.pgsManager = null;
        this.started = false;
        this.deepLinkListener = null;
        this.pendingDeepLink = null;
    }

    /**
     * Thin pass-through: the factory builds the request, it is sent at once, and the listener gets
     * the outcome, like the other one-line request methods below.
     */
    void getMe(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        AccountRequestFactory.makeMeRequest(activity, gameAccountNo, apiListener).request();
    }

    /**
     * The overlay is removed before the request is sent, as in logoutAccount, logoutProvider,
     * changePartner and addPartner.
     */
    void disconnect(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        if (this.overlayManager != null) {
            this.overlayManager.remove();
        }
        AccountRequestFactory.makeDisconnectRequest(activity, gameAccountNo, apiListener).request();
    }

    /**
     * Local only: no server request is made; the login state is cleared and the last provider
     * forgotten.
     */
    void logout() {
        clearLogin(true);
    }

    void logoutAccount(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        if (this.overlayManager != null) {
            this.overlayManager.remove();
        }
        AccountRequestFactory.makeLogoutRequest(activity, gameAccountNo, apiListener).request();
    }

    void logoutProvider(Activity activity, int gameAccountNo, LoginProviderType loginProviderType, MocaaListener.ApiListener apiListener) {
        if (this.overlayManager != null) {
            this.overlayManager.remove();
        }
        // A fresh auth for the given provider is built just for this request and is not stored in
        // any slot.
        AccountRequestFactory.makeLogoutRequest(activity, gameAccountNo, AuthFactory.createAuth(activity, loginProviderType), apiListener).request();
    }

    /**
     * All three preconditions (multi-auth allowed, a primary, a partner) fail with the same code
     * 100205, so the listener cannot tell which one was missing. getConfig is dereferenced first,
     * so the SDK must be initialized.
     */
    void overwritePartner(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!getConfig().getAllowMultiAuth()) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100205));
            return;
        }
        if (this.primaryAuth == null) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100205));
            return;
        }
        if (this.partnerAuth == null) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100205));
        } else {
            AccountRequestFactory.makeOverwritePartnerRequest(activity, this.primaryAuth, this.partnerAuth, apiListener).request();
        }
    }

    /**
     * Does nothing unless both slots are filled; then the partner becomes the primary and the
     * partner slot is emptied.
     */
    void promotePartner() {
        if (this.primaryAuth == null || this.partnerAuth == null) {
            return;
        }
        this.primaryAuth = this.partnerAuth;
        this.partnerAuth = null;
    }

    /**
     * Fails with 100201 when there is no primary or when the requested provider is the primary's
     * own type. Otherwise any existing partner is released first and a new one is created for the
     * change request.
     */
    void changePartner(Activity activity, LoginProviderType loginProviderType, MocaaListener.LoginApiListener loginApiListener) {
        if (this.primaryAuth == null) {
            loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100201), "", "");
        } else if (this.primaryAuth.getAuthType() == loginProviderType) {
            loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100201), "", "");
        } else {
            if (this.overlayManager != null) {
                this.overlayManager.remove();
            }
            releasePartner();
            this.partnerAuth = AuthFactory.createAuth(activity, loginProviderType);
            AccountRequestFactory.makeChangePartnerRequest(activity, this.primaryAuth, this.partnerAuth, loginApiListener).request();
        }
    }

    /**
     * Same three checks and the same error code as overwritePartner.
     */
    void loadPartner(Activity activity, int gameAccountNo, MocaaListener.LoadPartnerListener loadPartnerListener) {
        if (!getConfig().getAllowMultiAuth()) {
            loadPartnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }
        if (this.primaryAuth == null) {
            loadPartnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }
        if (this.partnerAuth == null) {
            loadPartnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
        } else {
            AccountRequestFactory.makeLoadPartnerRequest(activity, gameAccountNo, this.primaryAuth, this.partnerAuth, loadPartnerListener).request();
        }
    }

    /**
     * Unlike the other partner calls it needs no primary auth, only multi-auth and a partner.
     */
    void cancelPartner(Activity activity, MocaaListener.CancelPartnerListener cancelPartnerListener) {
        if (!getConfig().getAllowMultiAuth()) {
            cancelPartnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }
        if (this.partnerAuth == null) {
            cancelPartnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
        } else {
            AccountRequestFactory.makeCancelPartnerRequest(activity, this.partnerAuth, cancelPartnerListener).request();
        }
    }

    /**
     * Does nothing when the partner slot is already empty.
     */
    void releasePartner() {
        if (this.partnerAuth != null) {
            this.partnerAuth.release();
            this.partnerAuth = null;
        }
    }

    void updateDevice(Activity activity, int gameAccountNo, String params, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeUpdateDeviceRequest(activity, gameAccountNo, params, apiListener).request();
    }

    /**
     * The coupon URL comes from checkNotice; while it is empty the call fails with 100106 and
     * nothing is launched. The listener is handed to HostActivity through its static setter before
     * the activity starts. The orientation falls back to WEBVIEW_ORIENTATION_ALL when the bundle
     * has none.
     */
    void openCoupon(Activity activity, int nonce, HashMap<String, String> properties, MocaaListener.CouponListener couponListener) {
        if (!TextUtils.isEmpty(this.urls.couponUrl)) {
            HostActivity.setCouponListener(couponListener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_COUPON);
            intent.putExtra("kKEY_URL", this.urls.couponUrl);
            intent.putExtra("kKEY_COUPON_NONCE", nonce);
            intent.putExtra("kKEY_PROPERTY", properties);
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
            return;
        }
        couponListener.onResult(MocaaCouponResult.resultFromErrorCode(100106));
    }

    /**
     * Three outcomes: an extra bundle with a non-empty push_id only removes that local push id; a
     * push_no from the extra, or failing that from the activity preferences, sends an open log,
     * clears the badge and passes on any deep link; with neither, the listener, if present, gets
     * 100503. Example: a launch intent without the extra bundle reads a stored push_no of 7,
     * zeroes the stored values, logs the open for 7 and hands on the stored deep link.
     */
    void handlePushIntent(Activity activity, Intent intent, MocaaListener.ApiListener apiListener) {
        String pushId = "";
        Bundle bundleExtra = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        String deepLink;
        int accountNo;
        int pushNo;
        if (bundleExtra != null) {
            pushNo = bundleExtra.getInt("push_no", 0);
            pushId = bundleExtra.getString("push_id", "");
            deepLink = bundleExtra.getString("deep_link", null);
            accountNo = bundleExtra.getInt("game_account_no", 0);
        } else {
            // Without an extra bundle pushNo is 0, so the preferences branch below always replaces
            // these defaults.
            deepLink = "";
            pushNo = 0;
            accountNo = 0;
        }
        if (pushId.isEmpty()) {
            if (pushNo == 0) {
                // No push in the intent: take the one stored in the activity preferences and clear it.
                SharedPreferences preferences = activity.getPreferences(0);
                pushNo = preferences.getInt("push_no", 0);
                deepLink = preferences.getString("deep_link", null);
                accountNo = preferences.getInt("game_account_no", 0);
                if (pushNo == 0) {
                    if (apiListener != null) {
                        apiListener.onResult(MocaaApiResult.resultFromErrorCode(100503));
                    }
                    return;
                }
                // The stored values are zeroed before the open log is sent, so a later launch
                // reads 0 and does not report the same push again; commit writes synchronously.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("push_no", 0);
                edit.putString("deep_link", null);
                edit.putInt("game_account_no", 0);
                edit.commit();
            }
            DeviceRequestFactory.makeOpenLogRequest(activity, pushNo, apiListener).request();
            MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
            // A null deep link, absent from the extra or from preferences, skips delivery; an
            // empty string from the extra is still passed on.
            if (deepLink != null) {
                Map<String, Object> deepLinkParams = new HashMap<>();
                deepLinkParams.put("deep_link", deepLink);
                // The account number travels with the link so that handleDeepLink does not fall
                // back to the current gameAccountNo.
                deepLinkParams.put("game_account_no", accountNo);
                handleDeepLink(deepLinkParams);
            }
        } else {
            // A local push is removed by its id through the push manager; no open log is sent and
            // no deep link handled for it.
            getPushManager().removeLocalPushId(pushId);
        }
    }

    /**
     * Uses the activity saved by initialize, not one from the caller.
     */
    void setPushWakeUpDurationTime(int durationTime) {
        FcmService.setPushWakeUpDurationTime(this.activity, durationTime);
    }

    void setLocalPushNotification(Activity activity, String pushId, String title, String message, int afterSeconds, String customResourceId, MocaaListener.ApiListener apiListener) {
        getPushManager().setLocalPushNotification(activity, pushId, title, message, afterSeconds, customResourceId, apiListener);
    }

    void cancelLocalPushNotification(Activity activity, String pushId, MocaaListener.ApiListener apiListener) {
        getPushManager().cancelLocalPushNotification(activity, pushId, apiListener);
    }

    /**
     * Null before initialize and after release, so the local push methods around it need an
     * initialized SDK.
     */
    PushManager getPushManager() {
        return this.pushManager;
    }

    void getLocalPushIds(Activity activity, MocaaListener.ApiListener apiListener) {
        getPushManager().localPushIDList(activity, apiListener);
    }

    void uploadBinary(Activity activity, String fileName, String data, MocaaListener.ApiListener apiListener) {
        UploadRequestFactory.makeUploadBinaryRequest(activity, fileName, data, apiListener).request();
    }

    /**
     * When the quick check reports MocaaMaintenance.UNDER_MAINTENANCE, the maintenance notice
     * request is sent and its result, not the check's, reaches the listener; any other result is
     * passed through unchanged.
     */
    void checkMaintenance(Activity activity, final MocaaListener.ApiListener apiListener) {
        new MocaaMaintenance("SERVER_LIVE".equals(this.config.getServerMode())).justCheck(this.config, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (mocaaApiResult.getResultCode() == MocaaMaintenance.UNDER_MAINTENANCE) {
                    NoticeRequestFactory.makeMaintenanceRequest(activity, apiListener).request();
                } else {
                    apiListener.onResult(mocaaApiResult);
                }
            }
        });
    }

    /**
     * Result code 1 with return_code 1 parses the whole response. Result code 1 with any other
     * return_code still reports Success with no maintenance and a null message, leaving urls and
     * the bundle untouched. Any other result code becomes an error result carrying its
     * description.
     */
    void checkNotice(final Activity activity, final MocaaListener.InitializeListener initializeListener) {
        NoticeRequestFactory.makeNoticeRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                boolean isMaintenance = false;
                if (mocaaApiResult.getResultCode() == 1) {
                    String message = null;
                    if (mocaaApiResult.getResponse().optInt("return_code") == 1) {
                        JSONObject response = mocaaApiResult.getResponse();
                        // A parse failure ends here with 100104 before urls are updated; sections
                        // parsed before the failing one stay in the bundle.
                        if (MocaaSDKImp.this.parseAllConfig(response) != null) {
                            initializeListener.onResult(MocaaResult.resultFromErrorCode(100104), false, null);
                            return;
                        }
                        // Missing keys read as empty strings, or as null for the policy objects,
                        // through optString and optJSONObject, so a partial url section clears the
                        // absent URLs instead of keeping the old ones.
                        JSONObject urlSection = response.optJSONObject("url");
                        if (urlSection != null) {
                            MocaaSDKImp.this.urls.noticeUrl = urlSection.optString("notice_url");
                            MocaaSDKImp.this.urls.eventUrl = urlSection.optString("event_url");
                            MocaaSDKImp.this.urls.csUrl = urlSection.optString("cs_url");
                            MocaaSDKImp.this.urls.faqUrl = urlSection.optString("faq_url");
                            MocaaSDKImp.this.urls.couponUrl = urlSection.optString("coupon_url");
                            MocaaSDKImp.this.urls.postUrl = urlSection.optString("post_url");
                            // Example: an empty community_url makes the community popup and
                            // overlay open the notice URL.
                            MocaaSDKImp.this.urls.communityUrl = TextUtils.isEmpty(urlSection.optString("community_url")) ? MocaaSDKImp.this.urls.noticeUrl : urlSection.optString("community_url");
                            MocaaSDKImp.this.urls.agreementUrl = urlSection.optString("agreement_url");
                            MocaaSDKImp.this.urls.servicePolicyUrl = urlSection.optJSONObject("service_policy_url");
                            MocaaSDKImp.this.urls.privacyPolicyUrl = urlSection.optJSONObject("privacy_policy_url");
                            MocaaSDKImp.this.urls.languageCode = urlSection.optString("language_code");
                        }
                        // is_open true is reported to the caller as maintenance, together with its
                        // message.
                        JSONObject maintenance = response.optJSONObject("maintenance");
                        if (maintenance != null) {
                            isMaintenance = maintenance.optBoolean("is_open");
                            message = maintenance.optString("message");
                        }
                    }
                    initializeListener.onResult(MocaaResult.Success, isMaintenance, message);
                    return;
                }
                initializeListener.onResult(MocaaResult.resultFromError(mocaaApiResult.getResultCode(), mocaaApiResult.getErrorDescription()), false, null);
            }
        }).request();
    }

    /**
     * Example: with a requested code of ko missing from service_policy_url and a languageCode of
     * en present, the en entry is used; if both are missing the value stays empty. The policy
     * objects may be null after a response without them, hence the null checks. Both keys are put
     * even when their values are empty.
     */
    JSONObject getPolicyJson(String langCode) {
        String servicePolicyUrl = "";
        String privacyPolicyUrl = "";
        try {
            if (this.urls != null) {
                // Fall back to the default language entry when the requested one is missing.
                if (this.urls.servicePolicyUrl != null) {
                    servicePolicyUrl = this.urls.servicePolicyUrl.optString(langCode);
                    if (servicePolicyUrl.length() < 1) {
                        servicePolicyUrl = this.urls.servicePolicyUrl.optString(this.urls.languageCode);
                    }
                }
                if (this.urls.privacyPolicyUrl != null) {
                    privacyPolicyUrl = this.urls.privacyPolicyUrl.optString(langCode);
                    if (privacyPolicyUrl.length() < 1) {
                        privacyPolicyUrl = this.urls.privacyPolicyUrl.optString(this.urls.languageCode);
                    }
                }
            }
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
        }
        JSONObject policyJson = new JSONObject();
        try {
            policyJson.put("servicePolicy", JsonValues.toJsonValue(servicePolicyUrl));
            policyJson.put("privacyPolicy", JsonValues.toJsonValue(privacyPolicyUrl));
        } catch (JSONException e) {
            MocaaLog.writePlatformLog(e.getLocalizedMessage(), MocaaLog.LogType.EXCEPTION, MocaaLog.LogCategory.CONTENT);
        }
        return policyJson;
    }

    /**
     * billing exists only between initialize and release; this and the purchase, consume and store
     * methods below need it.
     */
    void queryUnconsumed(Activity activity, MocaaListener.UnconsumedListener unconsumedListener) {
        this.billing.unconsumedItems(activity, unconsumedListener);
    }

    void queryProducts(Activity activity, MocaaListener.ApiListener apiListener) {
        ProductQueryFactory.makeProductQueryRequest(activity, apiListener).request();
    }

    /**
     * Returns what OverlayManager.remove reports, and false when no overlay was ever created.
     */
    boolean dismissOverlay() {
        return removeOverlay();
    }

    /**
     * Without multi-auth it resumes the single stored provider: none gives 100204, Play Games
     * while it is NotUsing or UserCanceled gives 100205, and anything else logs in through
     * loginAfterRelease. With multi-auth it tries every usable stored provider in turn.
     */
    void loginLast(Activity activity, final MocaaListener.LoginApiListener loginApiListener) {
        SdkConfig config = getConfig();
        LoginProviderType lastLoginAuthType = config.getLastLoginAuthType();
        if (!config.getAllowMultiAuth()) {
            if (LoginProviderType.NULL == lastLoginAuthType) {
                loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                return;
            } else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastLoginAuthType) {
                GetPlayGameServiceType serviceType = config.getPlayGameServiceType();
                if (serviceType == GetPlayGameServiceType.NotUsing || serviceType == GetPlayGameServiceType.UserCanceled) {
                    loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100205), null, null);
                    return;
                }
            }
            loginAfterRelease(activity, lastLoginAuthType, loginApiListener);
            return;
        }
        // Uses the activity saved by initialize, not the caller's.
        Vector<BaseAuth> multiLogin = config.getMultiLogin(this.activity);
        Vector<BaseAuth> candidates = new Vector<>();
        // Other providers keep their stored order, and a Play Games entry that is not usable is
        // left out entirely. Example: stored [A, PGS, B] with Play Games in use gives [PGS, A, B].
        for (BaseAuth baseAuth : multiLogin) {
            if (baseAuth.getAuthType() == LoginProviderType.GOOGLE_PLAY_GAME_SERVICES) {
                GetPlayGameServiceType serviceType = config.getPlayGameServiceType();
                // Play Games sign-in is tried first when it is in use.
                if (!(serviceType == GetPlayGameServiceType.NotUsing || serviceType == GetPlayGameServiceType.UserCanceled)) {
                    candidates.add(0, baseAuth);
                }
            } else {
                candidates.add(baseAuth);
            }
        }
        // An empty candidate list answers at once: 100207 when the config records an earlier
        // login, otherwise 100204.
        if (candidates.size() < 1) {
            if (config.getWasLogin()) {
                loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
            } else {
                loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
            }
        } else {
            // Each chain starts unanswered; a success of an earlier one must not silence this one.
            this.loginSucceeded = false;
            loginWithProviders(activity, candidates, 0, new MocaaListener.LoginApiListener() {
                @Override
                public void onResult(MocaaApiResult mocaaApiResult, String userId, String email) {
                    // Codes other than success, 100204 and 100207 are logged and folded into
                    // 100207 or 100204 by the same earlier-login rule, so the caller only ever
                    // sees these three codes.
                    int resultCode = mocaaApiResult.getResultCode();
                    if (resultCode != 1 && resultCode != 100204 && resultCode != 100207) {
                        MocaaLog.logException(MocaaSDKImp.TAG, "Uncategoraze ErrorCode = " + mocaaApiResult.getResultCode());
                        if (MocaaSDKImp.this.getConfig().getWasLogin()) {
                            loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
                            return;
                        } else {
                            loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                            return;
                        }
                    }
                    loginApiListener.onResult(mocaaApiResult, userId, email);
                }
            });
        }
    }

    // Tries each provider in turn until one logs in successfully.
    private void loginWithProviders(final Activity activity, final Vector<BaseAuth> providers, final int providerIndex, final MocaaListener.LoginApiListener loginApiListener) {
        // Past the last index: a chain that already succeeded stops silently; otherwise the caller
        // gets 100207 if the config records an earlier login, else the last stored failure, else
        // 100204. Example with [PGS, A, B]: PGS fails and is stored, A succeeds, the listener gets
        // A's result, and the recursion with index 3 returns without a second call.
        if (providerIndex > providers.size() - 1) {
            if (!this.loginSucceeded) {
                if (getConfig().getWasLogin()) {
                    loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
                    return;
                }
                if (this.lastApiResult != null) {
                    loginApiListener.onResult(this.lastApiResult, null, null);
                    return;
                } else {
                    loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                    return;
                }
            }
            return;
        }
        // login releases the previous primary and partner each time, so the auth of a provider
        // that failed is replaced by the next provider's.
        login(activity, providers.get(providerIndex).getAuthType(), new MocaaListener.LoginApiListener() {
            // Per-call copy of the index; only the failure branch advances it.
            int index = providerIndex;

            @Override
            public void onResult(MocaaApiResult result, String userId, String email) {
                int next;
                if (result.getResultCode() != 1) {
                    MocaaSDKImp.this.lastApiResult = result;
                    next = index + 1;
                    index = next;
                } else {
                    MocaaSDKImp.this.loginSucceeded = true;
                    loginApiListener.onResult(result, userId, email);
                    // Jumping to providers.size() makes the recursive call land in the end branch,
                    // which finds loginSucceeded set and returns.
                    next = providers.size();
                }
                MocaaSDKImp.this.loginWithProviders(activity, providers, next, loginApiListener);
            }
        });
    }

    /**
     * properties are forwarded only for COMMUNITY and OVERLAY_COMMUNITY and ignored by the other
     * types; BANNER also ignores the two flags.
     */
    void openPopupTypeWithFlags(MocaaSDK.PopupType popupType, Activity activity, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, HashMap<String, String> properties, MocaaListener.PopupListener popupListener) {
        String url;
        boolean useTopFrame;
        boolean useBottomFrame;
        boolean useScrollTop;
        // useDoNotOpenAgain and useDoNotOpenToday become the matching extras. Each case sets the
        // frame and scroll flags.
        switch (popupType) {
            case NOTICE:
                url = this.urls.noticeUrl;
                useTopFrame = true;
                useBottomFrame = false;
                useScrollTop = true;
                break;
            case EVENT:
                url = this.urls.eventUrl;
                useTopFrame = false;
                useBottomFrame = true;
                useScrollTop = false;
                break;
            case CS:
                // With SSO enabled the CS page opens only after the SSO request succeeds, using a
                // top frame and no scroll-to-top.
                if (this.config.getUseWelbelorSSO()) {
                    openWelbelorSsoPopup(activity, this.urls.csUrl, true, false, useDoNotOpenAgain, useDoNotOpenToday, false, popupListener);
                    return;
                }
                url = this.urls.csUrl;
                useTopFrame = true;
                useBottomFrame = false;
                useScrollTop = true;
                break;
            case FAQ:
                url = this.urls.faqUrl;
                useTopFrame = true;
                useBottomFrame = false;
                useScrollTop = true;
                break;
            case BANNER:
                openBanner(activity, popupListener);
                return;
            case POSTBOX:
                url = this.urls.postUrl;
                useTopFrame = true;
                useBottomFrame = false;
                useScrollTop = true;
                break;
            case COMMUNITY:
                openHostPopupWithProperties(activity, this.urls.communityUrl, true, false, useDoNotOpenAgain, useDoNotOpenToday, false, properties, popupListener);
                return;
            // Shown inside the current activity by OverlayManager instead of in HostActivity.
            case OVERLAY_COMMUNITY:
                openPopupUrl(activity, this.urls.communityUrl, properties, popupListener);
                return;
            // Coupons need a nonce and go through openCoupon; asking for one here throws
            // IllegalArgumentException.
            case COUPON:
                throw new IllegalArgumentException();
            default:
                return;
        }
        openHostPopup(activity, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop, popupListener);
    }

    /**
     * An empty or null URL, as before checkNotice, launches nothing and closes the listener at
     * once if one was given. The listener is handed to HostActivity through its static setter
     * before the activity starts.
     */
    private void openHostPopup(Activity activity, String url, boolean useTopFrame, boolean useBottomFrame, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, boolean useScrollTop, MocaaListener.PopupListener popupListener) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(popupListener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
        } else if (popupListener != null) {
            popupListener.onClosed();
        }
    }

    /**
     * Same as openHostPopup, plus the properties map as the kKEY_PROPERTY extra.
     */
    private void openHostPopupWithProperties(Activity activity, String url, boolean useTopFrame, boolean useBottomFrame, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, boolean useScrollTop, HashMap<String, String> properties, MocaaListener.PopupListener popupListener) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(popupListener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_PROPERTY", properties);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
        } else if (popupListener != null) {
            popupListener.onClosed();
        }
    }

    /**
     * The overlay manager is initialised again with this activity and listener on every call.
     * Example: a URL containing ?a=1 gets & before the query and a URL without ? gets ?; the query
     * form is loaded only when properties is non-null, otherwise the plain URL.
     */
    private void openPopupUrl(Activity activity, String url, HashMap<String, String> properties, MocaaListener.PopupListener popupListener) {
        if (!TextUtils.isEmpty(url)) {
            if (this.overlayManager == null) {
                this.overlayManager = new OverlayManager();
            }
            this.overlayManager.init(activity, popupListener);
            String urlWithQuery = String.format("%s%s%s", url, url.contains("?") ? "&" : "?", QueryParameterUtil.getQueryParameter(properties));
            if (properties != null) {
                this.overlayManager.loadUrl(urlWithQuery);
            } else {
                this.overlayManager.loadUrl(url);
            }
        } else if (popupListener != null) {
            popupListener.onClosed();
        }
    }

    private boolean removeOverlay() {
        if (this.overlayManager != null) {
            return this.overlayManager.remove();
        }
        return false;
    }

    // Requests the SSO cookie first, then opens the popup with it.
    private void openWelbelorSsoPopup(final Activity activity, final String url, final boolean useTopFrame, final boolean useBottomFrame, final boolean useDoNotOpenAgain, final boolean useDoNotOpenToday, final boolean useScrollTop, final MocaaListener.PopupListener popupListener) {
        // Needs a config and a primary auth of type LoginProviderType.WELBELOR. Every early exit and
        // failure still calls onClosed, so the caller always hears back.
        if (this.primaryAuth == null || this.config == null) {
            MocaaLog.logError(TAG, "invalid auth or not allocated config.");
            if (popupListener != null) {
                popupListener.onClosed();
            }
            return;
        }
        if (this.primaryAuth.getAuthType() != LoginProviderType.WELBELOR) {
            MocaaLog.logError(TAG, "Login provider type is not WELBELOR.");
            if (popupListener != null) {
                popupListener.onClosed();
            }
            return;
        }
        // The SSO host depends on the server mode, see getWelbelorSSOUrl, and the primary auth's
        // token goes into the Authorization header as it is.
        final String welbelorSSOUrl = getWelbelorSSOUrl();
        String token = this.primaryAuth.getToken(activity);
        MocaaLog.logDebug(TAG, "reqeust WELBELOR SSO");
        try {
            final HttpURLConnection createConnectionNonAuthApi = ConnectionFactory.createConnectionNonAuthApi(welbelorSSOUrl);
            createConnectionNonAuthApi.setRequestProperty("Authorization", token);
            HttpRequester httpRequester = new HttpRequester();
            // The response body is not decrypted by HttpRequester; only the status and the
            // Set-Cookie header are used.
            httpRequester.setIgnoreBodyCrypto(true);
            httpRequester.request(createConnectionNonAuthApi, "providerCode=PRC001", new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String httpResponse, Exception exc) {
                    if (HttpURLConnection.HTTP_OK == httpStatus) {
                        // The Set-Cookie header is stored under the SSO URL in the app-wide
                        // WebView CookieManager, so the popup's WebView can send it.
                        String headerField = createConnectionNonAuthApi.getHeaderField("Set-Cookie");
                        CookieManager.getInstance().setCookie(welbelorSSOUrl, headerField);
                        MocaaSDKImp.this.openHostPopup(activity, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop, popupListener);
                    } else {
                        MocaaLog.logError(MocaaSDKImp.TAG, "failed to request WELBELOR SSO.");
                        if (popupListener != null) {
                            popupListener.onClosed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (popupListener != null) {
                popupListener.onClosed();
            }
        }
    }

    /**
     * Each banner's bundle becomes an extra keyed by its name, and kKEY_BANNERNAMES keeps the
     * names in sorted order. Two banners with the same name leave a single extra but list the name
     * twice.
     */
    private void openBannerHost(Activity activity, List<MocaaBannerInfo> list, MocaaListener.PopupListener popupListener) {
        HostActivity.setPopupListener(popupListener);
        Intent intent = new Intent(activity, HostActivity.class);
        intent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_BANNER);
        ArrayList<String> bannerNames = new ArrayList<>();
        for (MocaaBannerInfo mocaaBannerInfo : list) {
            Bundle bundle = mocaaBannerInfo.toBundle();
            bannerNames.add(mocaaBannerInfo.getBannerName());
            intent.putExtra(mocaaBannerInfo.getBannerName(), bundle);
        }
        intent.putExtra("kKEY_BANNERNAMES", bannerNames.toArray(new String[bannerNames.size()]));
        intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
        activity.startActivity(intent);
    }

    void openBanner(final Activity activity, final MocaaListener.PopupListener popupListener) {
        NoticeRequestFactory.makeBannerRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (mocaaApiResult.getResultCode() == 1) {
                    JSONObject response = mocaaApiResult.getResponse();
                    // A failed request, a zero total_count or a missing count closes the listener
                    // without opening anything.
                    if (response.optInt("total_count") > 0) {
                        JSONArray items = response.optJSONArray("items");
                        ArrayList<MocaaBannerInfo> banners = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                // Missing item fields read as 0, an empty string or false through
                                // the opt getters.
                                int bannerId = item.optInt("banner_id");
                                String bannerCode = item.optString("banner_code");
                                String bannerType = item.optString("banner_type");
                                String bannerName = item.optString("banner_name");
                                String content = item.optString("content");
                                String link = item.optString("link");
                                boolean closeCheckbox = item.optBoolean("is_close_checkbox");
                                int priority = item.optInt("priority");
                                Date startDate = new Date();
                                Date endDate = new Date();
                                banners.add(new MocaaBannerInfo(bannerId, bannerCode, bannerType, bannerName, content, link, startDate, endDate, closeCheckbox, priority));
                            }
                        }
                        // Highest priority first.
                        Collections.sort(banners, new Comparator<MocaaBannerInfo>() {
                            @Override
                            public int compare(MocaaBannerInfo info, MocaaBannerInfo info2) {
                                // Example: priorities 3 and 5 compare as 1, which puts 5 first.
                                // Equal priorities give 0, and Collections.sort is stable, so ties
                                // keep the response order.
                                if (info.getPriority() < info2.getPriority()) {
                                    return 1;
                                }
                                return info.getPriority() == info2.getPriority() ? 0 : -1;
                            }
                        });
                        MocaaSDKImp.this.openBannerHost(activity, banners, popupListener);
                        return;
                    }
                }
                if (popupListener != null) {
                    popupListener.onClosed();
                }
            }
        }).request();
    }

    void registTag(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeRegistTagRequest(activity, tag, apiListener).request();
    }

    void deleteTag(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeDeleteTagRequest(activity, tag, apiListener).request();
    }

    void setPushNotification(Activity activity, boolean agree, boolean agreeAd, boolean agreeNight, boolean agreeNightAd, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeSetPushNotificationRequest(activity, agree, agreeAd, agreeNight, agreeNightAd, apiListener).request();
    }

    void getPushNotification(Activity activity, String identityKey, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeGetPushNotificationRequest(activity, identityKey, apiListener).request();
    }

    void updatePushNotification(Activity activity, String identityKey, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeUpdatePushNotificationRequest(activity, identityKey, apiListener).request();
    }

    void purchaseItem(Activity activity, String str, String str2, String str3, MocaaListener.PurchaseListener purchaseListener) {
        this.billing.purchaseItem(activity, str, str2, str3, purchaseListener);
    }

    void consumeItem(Activity activity, MocaaBillingResult mocaaBillingResult, MocaaListener.PurchaseListener purchaseListener) {
        this.billing.consumedItem(activity, mocaaBillingResult, purchaseListener);
    }

    void forceConsumeAll(Activity activity, MocaaListener.ForceConsumeAllProductsListener forceConsumeAllProductsListener) {
        this.billing.forceConsumeAllItems(activity, forceConsumeAllProductsListener);
    }

    void setBillingStore(Activity activity, String storeType, MocaaListener.SetBillingStoreListener setBillingStoreListener) {
        getBilling().setStoreType(activity, storeType, setBillingStoreListener);
    }

    /**
     * Dropped without calling the listener when config is missing or MOCAA_LOG_LEVEL, set by
     * parseLogSettings, is 10 or more. Example: level 9 sends, level 10 does not; a missing key
     * reads as 0, so logs are sent.
     */
    void sendGameLog(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        SdkConfig config = getConfig();
        if (config == null || 10 <= config.getBundle().getInt("MOCAA_LOG_LEVEL")) {
            return;
        }
        LogRequestFactory.makeGameLogRequest(activity, content, primaryCode, secondaryCode, apiListener).request();
    }

    /**
     * Same factory as sendPlatformLogByString, with JSON content instead of a string.
     */
    void sendPlatformLog(Activity activity, JSONObject content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        LogRequestFactory.makePlatformLogRequest(activity, content, primaryCode, secondaryCode, apiListener).request();
    }

    void registDevice(Activity activity, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeRegistDeviceRequest(activity, apiListener).request();
    }

    void deleteDevice(Activity activity, MocaaListener.ApiListener apiListener) {
        DeviceRequestFactory.makeDeleteDeviceRequest(activity, apiListener).request();
    }

    /**
     * Differs from login only in not marking the new auth for persisted login. The primary and
     * partner are released first, so the null check below always creates a fresh auth for the
     * given provider.
     */
    void loginAfterRelease(Activity activity, LoginProviderType loginProviderType, MocaaListener.LoginApiListener loginApiListener) {
        if (this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }
        releasePartner();
        if (this.primaryAuth == null) {
            this.primaryAuth = AuthFactory.createAuth(activity, loginProviderType);
        }
        AccountRequestFactory.makeLoginRequest(activity, this.primaryAuth, loginApiListener).request();
    }

    /**
     * Releases both slots, creates the auth for the provider, marks it to persist and sends the
     * login request; loginWithProviders calls this once per candidate.
     */
    void login(Activity activity, LoginProviderType loginProviderType, MocaaListener.LoginApiListener loginApiListener) {
        if (this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }
        releasePartner();
        if (this.primaryAuth == null) {
            this.primaryAuth = AuthFactory.createAuth(activity, loginProviderType);
            this.primaryAuth.setPersistLogin(true);
        }
        AccountRequestFactory.makeLoginRequest(activity, this.primaryAuth, loginApiListener).request();
    }

    /**
     * Rejects with 100201 without a primary or without multi-auth, and with 100208 when the
     * provider already appears in the stored multi-login list. Otherwise the overlay is removed,
     * any partner released and a new partner created for the add request.
     */
    void addPartner(Activity activity, LoginProviderType loginProviderType, MocaaListener.ApiListener apiListener) {
        if (this.primaryAuth == null) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100201));
        } else if (!getConfig().getAllowMultiAuth()) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100201));
        } else {
            Vector<BaseAuth> multiLogin = getConfig().getMultiLogin(this.activity);
            if (!multiLogin.isEmpty()) {
                for (BaseAuth baseAuth : multiLogin) {
                    if (baseAuth.getAuthType() == loginProviderType) {
                        apiListener.onResult(MocaaApiResult.resultFromErrorCode(100208));
                        return;
                    }
                }
            }
            if (this.overlayManager != null) {
                this.overlayManager.remove();
            }
            releasePartner();
            this.partnerAuth = AuthFactory.createAuth(activity, loginProviderType);
            AccountRequestFactory.makeAddPartnerRequest(activity, this.primaryAuth, this.partnerAuth, apiListener).request();
        }
    }

    /**
     * Passes a null listener, so a launch without any push produces no callback.
     */
    void handleLaunchIntent(Activity activity) {
        handlePushIntent(activity, activity.getIntent(), null);
    }

    /**
     * Both do-not-open flags are off.
     */
    void openPopupType(MocaaSDK.PopupType popupType, Activity activity, HashMap<String, String> properties, MocaaListener.PopupListener popupListener) {
        openPopupTypeWithFlags(popupType, activity, false, false, properties, popupListener);
    }

    /**
     * This and every other Play Games call is skipped without a result when pgsManager is null:
     * before initialize set it up, when no client id or push token was available, or after
     * release.
     */
    void incrementAchievement(String id, int steps) {
        if (this.pgsManager != null) {
            this.pgsManager.getAchievements().incrementSteps(id, steps, null);
        }
    }

    void unlockAchievement(String id) {
        if (this.pgsManager != null) {
            this.pgsManager.getAchievements().unlock(id, null);
        }
    }

    void setAchievementSteps(String id, int steps) {
        if (this.pgsManager != null) {
            this.pgsManager.getAchievements().setSteps(id, steps, null);
        }
    }

    void submitScore(String leaderboardId, long score) {
        if (this.pgsManager != null) {
            this.pgsManager.getLeaderboard().submitScore(leaderboardId, score, null);
        }
    }

    void showAchievements(Activity activity) {
        if (this.pgsManager != null) {
            this.pgsManager.getAchievements().show(activity, null);
        }
    }

    /**
     * The listener is never called when Play Games is not set up; signInPgs and signOutPgs behave
     * the same way.
     */
    void loadAchievements(Activity activity, MocaaListener.LoadAchievementsListener loadAchievementsListener) {
        if (this.pgsManager != null) {
            this.pgsManager.getAchievements().load(activity, loadAchievementsListener);
        }
    }

    void showLeaderboard(Activity activity, String leaderboardId) {
        if (this.pgsManager != null) {
            this.pgsManager.getLeaderboard().show(activity, leaderboardId, null);
        }
    }

    /**
     * Setting the listener delivers a link stored earlier, such as one from the launch push
     * handled during initialize.
     */
    void setDeepLinkListener(Activity activity, MocaaListener.DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
        handleDeepLink(null);
    }

    void signInPgs(Activity activity, MocaaListener.ApiListener apiListener) {
        if (this.pgsManager != null) {
            this.pgsManager.getSignIn().signIn(activity, apiListener);
        }
    }

    void signOutPgs(Activity activity, MocaaListener.ApiListener apiListener) {
        if (this.pgsManager != null) {
            this.pgsManager.getSignIn().signOut(activity, apiListener);
        }
    }

    // Keeps the deep link until a listener is set, then delivers it on the UI thread.
    void handleDeepLink(Map<String, Object> map) {
        if (map != null) {
            this.pendingDeepLink = map;
        }
        try {
            // A null map only retries delivery of the stored link. A new map replaces any
            // undelivered one, so only the latest link survives.
            if (this.deepLinkListener != null && this.pendingDeepLink != null && this.pendingDeepLink.containsKey("deep_link")) {
                // The account number must be an Integer; otherwise the cast throws, the error is
                // logged and the link stays stored.
                final int accountNo = this.pendingDeepLink.containsKey("game_account_no") ? ((Integer) this.pendingDeepLink.get("game_account_no")).intValue() : this.gameAccountNo;
                String link = this.pendingDeepLink.get("deep_link").toString();
                if (link.toLowerCase().startsWith("wmp://deeplink#")) {
                    link = link.substring(15);
                }
                final String deepLink = link;
                // Cleared before posting, so each link is delivered once.
                this.pendingDeepLink = null;
                // Reaches the UI thread through the activity saved by initialize.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MocaaSDKImp.this.deepLinkListener.onDeepLinkRequest(accountNo, deepLink);
                    }
                });
            }
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
        }
    }

    void sendPlatformLogByString(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        LogRequestFactory.makePlatformLogRequest(activity, content, primaryCode, secondaryCode, apiListener).request();
    }

    /**
     * A missing section is skipped, but a present one must hold all three keys: getString throws
     * and parseAllConfig stops there.
     */
    private void parseWelbelorGlobalAuth(JSONObject response) throws JSONException {
        JSONObject welbelorGlobalAuth = response.optJSONObject("welbelor_global_auth");
        if (welbelorGlobalAuth == null) {
            return;
        }
        String clientId = welbelorGlobalAuth.getString("client_id");
        String clientSecret = welbelorGlobalAuth.getString("client_secret");
        String clientCallbackUrl = welbelorGlobalAuth.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", clientCallbackUrl);
        // Each provider gets its own sub-bundle keyed by its type name, so the shared
        // WELBELOR_CLIENT_* key names never collide between providers.
        getConfig().getBundle().putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), bundle);
    }

    /**
     * optString with empty defaults means a present section never fails; it is stored under the
     * fixed key onestore rather than a provider type name.
     */
    private void parseOneStore(JSONObject response) throws JSONException {
        JSONObject oneStore = response.optJSONObject("one_store");
        if (oneStore == null) {
            return;
        }
        String appId = oneStore.optString("app_id", "");
        String publicKey = oneStore.optString("public_key", "");
        Bundle bundle = new Bundle();
        bundle.putString("ONESTORE_APP_ID", appId);
        bundle.putString("ONESTORE_PUBLIC_KEY", publicKey);
        getConfig().getBundle().putBundle("onestore", bundle);
    }

    /**
     * Same shape as the global section, stored under the WELBELOR provider name.
     */
    private void parseWelbelorKrAuth(JSONObject response) throws JSONException {
        JSONObject welbelorKrAuth = response.optJSONObject("welbelor_kr_auth");
        if (welbelorKrAuth == null) {
            return;
        }
        String clientId = welbelorKrAuth.getString("client_id");
        String clientSecret = welbelorKrAuth.getString("client_secret");
        String clientCallbackUrl = welbelorKrAuth.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", clientCallbackUrl);
        getConfig().getBundle().putBundle(LoginProviderType.WELBELOR.toString(), bundle);
    }

    /**
     * Adds client_name to the three usual keys; all four are required once the section exists.
     */
    private void parseNaverAuth(JSONObject response) throws JSONException {
        JSONObject naverAuth = response.optJSONObject("naver_auth");
        if (naverAuth == null) {
            return;
        }
        String clientId = naverAuth.getString("client_id");
        String clientSecret = naverAuth.getString("client_secret");
        String clientCallbackUrl = naverAuth.getString("client_callback_url");
        String clientName = naverAuth.getString("client_name");
        Bundle bundle = new Bundle();
        bundle.putString("NAVER_CLIENT_ID", clientId);
        bundle.putString("NAVER_CLIENT_SECRET", clientSecret);
        bundle.putString("NAVER_CLIENT_NAME", clientName);
        bundle.putString("NAVER_CLIENT_CALLBACK_URL", clientCallbackUrl);
        getConfig().getBundle().putBundle(LoginProviderType.NAVER.toString(), bundle);
    }

    /**
     * The gcm value becomes PUSH_SENDER_ID directly in the main bundle, not in a sub-bundle.
     */
    private void parsePushNotification(JSONObject response) throws JSONException {
        JSONObject pushNotification = response.optJSONObject("push_notification");
        if (pushNotification == null) {
            return;
        }
        getConfig().getBundle().putString("PUSH_SENDER_ID", pushNotification.getString("gcm"));
    }

    /**
     * Writes GOOGLE_CLIENT_ID, which initialize reads after push registration to decide whether
     * Play Games is set up.
     */
    private void parseGooglePlayGame(JSONObject response) throws JSONException {
        JSONObject googlePlayGame = response.optJSONObject("google_play_game_service");
        if (googlePlayGame == null) {
            return;
        }
        getConfig().getBundle().putString("GOOGLE_CLIENT_ID", googlePlayGame.getString("client_id"));
    }

    /**
     * log_level is required, so a response without it fails the whole parse; is_multilogin is
     * optional, and when it is absent MOCAA_ALLOW_MULTI_AUTH is stored as false.
     */
    private void parseLogSettings(JSONObject response) throws JSONException {
        Bundle b = getConfig().getBundle();
        b.putInt("MOCAA_LOG_LEVEL", response.getInt("log_level"));
        try {
            b.putBoolean("MOCAA_ALLOW_MULTI_AUTH", response.getBoolean("is_multilogin"));
        } catch (JSONException ignored) {
            b.putBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
        }
    }

    /**
     * Only client_id is read, stored as LINE_CHANNEL_ID.
     */
    private void parseLineAuth(JSONObject response) throws JSONException {
        JSONObject lineAuth = response.optJSONObject("line_auth");
        if (lineAuth == null) {
            return;
        }
        String clientId = lineAuth.getString("client_id");
        Bundle bundle = new Bundle();
        bundle.putString("LINE_CHANNEL_ID", clientId);
        getConfig().getBundle().putBundle(LoginProviderType.LINE.toString(), bundle);
    }

    /**
     * client_id and client_secret are stored as CONSUMER_KEY and CONSUMER_SECRET.
     */
    private void parseTwitterAuth(JSONObject response) throws JSONException {
        JSONObject twitterAuth = response.optJSONObject("twitter_auth");
        if (twitterAuth == null) {
            return;
        }
        String clientId = twitterAuth.getString("client_id");
        String clientSecret = twitterAuth.getString("client_secret");
        Bundle bundle = new Bundle();
        bundle.putString("CONSUMER_KEY", clientId);
        bundle.putString("CONSUMER_SECRET", clientSecret);
        getConfig().getBundle().putBundle(LoginProviderType.TWITTER.toString(), bundle);
    }

    /**
     * Same shape as the other regional sections, stored under the WELBELOR_JP provider name.
     */
    private void parseWelbelorJpAuth(JSONObject response) throws JSONException {
        JSONObject welbelorJpAuth = response.optJSONObject("welbelor_jp_auth");
        if (welbelorJpAuth == null) {
            return;
        }
        String clientId = welbelorJpAuth.getString("client_id");
        String clientSecret = welbelorJpAuth.getString("client_secret");
        String clientCallbackUrl = welbelorJpAuth.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", clientCallbackUrl);
        getConfig().getBundle().putBundle(LoginProviderType.WELBELOR_JP.toString(), bundle);
    }

    /**
     * No callback URL here; both keys are required once the section exists, as in
     * parseNintendoAuth.
     */
    private void parseNintendoDevAuth(JSONObject response) throws JSONException {
        JSONObject nintendoDevAuth = response.optJSONObject("nintendo_dev_auth");
        if (nintendoDevAuth == null) {
            return;
        }
        String clientId = nintendoDevAuth.getString("client_id");
        String clientSecret = nintendoDevAuth.getString("client_secret");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        getConfig().getBundle().putBundle(LoginProviderType.NINTENDO_DEV.toString(), bundle);
    }

    private void parseNintendoAuth(JSONObject response) throws JSONException {
        JSONObject nintendoAuth = response.optJSONObject("nintendo_auth");
        if (nintendoAuth == null) {
            return;
        }
        String clientId = nintendoAuth.getString("client_id");
        String clientSecret = nintendoAuth.getString("client_secret");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        getConfig().getBundle().putBundle(LoginProviderType.NINTENDO.toString(), bundle);
    }

    // Returns the first parse error, or null when every section was read.
    private JSONException parseAllConfig(JSONObject response) {
        // Order matters only on failure: sections before the failing one are already in the
        // bundle, and later ones are not read. Example: a missing log_level leaves Play Games,
        // push and the first auth and store sections stored, but skips LINE and everything after
        // it.
        try {
            parseGooglePlayGame(response);
            parsePushNotification(response);
            parseWelbelorGlobalAuth(response);
            parseNaverAuth(response);
            parseWelbelorKrAuth(response);
            parseOneStore(response);
            parseLogSettings(response);
            parseLineAuth(response);
            parseTwitterAuth(response);
            parseWelbelorJpAuth(response);
            parseNintendoDevAuth(response);
            parseNintendoAuth(response);
            return null;
        } catch (JSONException e) {
            return e;
        }
    }

    /**
     * Filled only by checkNotice. The policy fields map language codes to URLs and can become null
     * when the response omits them, which getPolicyJson checks.
     */
    private static class UrlConfig {
        String noticeUrl = "";
        String eventUrl = "";
        String csUrl = "";
        String faqUrl = "";
        String couponUrl = "";
        String postUrl = "";
        String communityUrl = "";
        String agreementUrl = "";
        JSONObject servicePolicyUrl = new JSONObject();
        JSONObject privacyPolicyUrl = new JSONObject();
        String languageCode = "";
    }
}

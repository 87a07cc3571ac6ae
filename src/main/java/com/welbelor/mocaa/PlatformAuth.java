/*
 * Runs a browser-based authorization-code sign-in against the platform's member site and keeps the
 * resulting token in memory. login stores the listener and a random state, then opens the
 * authorize page. The SDK must route the activity result to onActivityResult, which checks the
 * state, exchanges the code over HTTP and answers the stored listener. Status depends only on
 * whether token is set, and logout and disconnect just clear it locally.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The platform's own account (WELBELOR). Login opens the member site's sign-in page in
 * CustomTabsActivity with the client id, callback URL and a random state. The redirect brings code
 * and state back as that activity's result, and the code is exchanged with the client secret for
 * the user's token and id. PlatformGlobalAuth and PlatformJPAuth differ only in type and code.
 */
public class PlatformAuth extends BaseAuth {

    /**
     * Tags the sign-in tab's result so onActivityResult can ignore results from other activities.
     */
    static final int REQUEST_CODE = 9772;

    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;
    /**
     * Held only in this field and never persisted here, so a new instance starts out Initialized.
     */
    private String token = null;
    /**
     * The state sent with the latest login, compared against the one the redirect brings back.
     */
    private String state = null;
    /**
     * The pending login: set by login and cleared once a matching result arrives, so each login is
     * answered at most once.
     */
    private MocaaListener.LoginResultListener loginListener = null;

    public PlatformAuth(String clientId, String clientSecret, String clientCallbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = clientCallbackUrl;
        setAuthType(LoginProviderType.WELBELOR);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR;
    }

    @Override
    public void initialize(Activity activity) {
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        setStatus(token != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return token;
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // A second login before the first returns replaces both listener and state, so the earlier
        // listener is never called.
        loginListener = listener;
        // 130 random bits written in base 32, at most 26 characters.
        state = new BigInteger(130, new SecureRandom()).toString(32);

        // Insertion order is kept, so the query string lists the parameters in this order.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("client_id", clientId);
        query.put("redirect_uri", callbackUrl);
        query.put("response_type", "code");
        query.put("state", state);

        Intent intent = new Intent(activity, CustomTabsActivity.class);
        intent.putExtra(CustomTabsActivity.kKEY_URL, memberUrl("Authorize") + "?" + QueryParameterUtil.getQueryParameter(query));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only a result for the pending login counts. A cancelled tab gives 100202; a state that does
     * not match, a missing code or a failed exchange gives 100201.
     */
    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        final MocaaListener.LoginResultListener listener = loginListener;
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        // Cleared before any reply, so a repeated result cannot call the listener twice.
        loginListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            return;
        }
        String code = data.getStringExtra("code");
        if (TextUtils.isEmpty(code) || !TextUtils.equals(state, data.getStringExtra("state"))) {
            listener.onResult(MocaaAuthResult.resultFromError(100201, "invalid code or state"), null, null, null);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", clientId);
            body.put("client_secret", clientSecret);
            body.put("code", code);
            body.put("redirect_uri", callbackUrl);

            HttpRequester requester = new HttpRequester();
            requester.setIgnoreBodyCrypto(true);
            requester.request(ConnectionFactory.createConnectionNonAuthApi(memberUrl("Token")), body.toString(), new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String response, Exception e) {
                    JSONObject reply = null;
                    try {
                        // Any non-200 status or unparsable body leaves reply null and takes the
                        // failure branch; a 401 gives "token exchange failed: 401".
                        reply = HttpURLConnection.HTTP_OK == httpStatus ? new JSONObject(response) : null;
                    } catch (Exception ignored) {
                    }
                    if (reply == null || TextUtils.isEmpty(reply.optString("access_token"))) {
                        listener.onResult(MocaaAuthResult.resultFromError(100201, "token exchange failed: " + httpStatus), null, null, null);
                        return;
                    }
                    // A missing user_id or email comes back from optString as an empty string, not
                    // null; no display name is set here.
                    token = reply.optString("access_token");
                    setUserId(reply.optString("user_id"));
                    setEmail(reply.optString("email"));
                    // Status is updated before the listener runs, so the callback already reads
                    // Authenticated.
                    updateStatus(activity);
                    listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                }
            });
        } catch (Exception e) {
            // Catches failures in building the body or starting the request; failures inside the
            // callback are reported there.
            listener.onResult(MocaaAuthResult.resultFromError(100201, e.toString()), null, null, null);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Only the local token and user info are cleared; the member site is not contacted.
        token = null;
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        token = null;
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * The member site's OAuth pages, with the same tier prefix as the SSO URL, e.g.
     * "https://alpha-member.sso.example/login/MobileAuthorize" for SERVER_ALPHA.
     */
    private static String memberUrl(String page) {
        // Needs a loaded config. Any mode other than SERVER_ALPHA or SERVER_DEV gets no prefix;
        // "Token" under SERVER_DEV gives a host starting with "dev-" and a path ending in
        // "MobileToken".
        String serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        String prefix = "SERVER_ALPHA".equals(serverMode) ? "alpha-" : "SERVER_DEV".equals(serverMode) ? "dev-" : "";
        return "https://" + prefix + "member.sso.example/login/Mobile" + page;
    }
}

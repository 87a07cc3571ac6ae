/*
 * Loads the saved token and expiry when constructed. A missing entry gives "" and 0, which never
 * counts as valid. requestNewAccessToken fetches and saves a token without using one, while
 * requestUpdateAccessToken sends the current token. expiredAccessToken clears the token so that
 * validity fails and a new one is fetched.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK session: the client token issued for CLIENT_ID/CLIENT_SECRET at OAUTH, with its expiry,
 * kept in the SDK's preferences. After a new token the task binds it to the current game account
 * at UPDATE_TOKEN.
 */
class AccessTokenManager {
    private static final String TAG = MocaaLog.LogTag.MocaaAPI.toString();
    /** A token this close to its expiry counts as expired. */
    private static final long EXPIRY_MARGIN_MS = 60000L;

    private final MocaaSDKImp sdk;
    private final SdkConfig config;
    private final SharedPreferences prefs;
    /**
     * These fields are volatile because the HTTP callback writes them and other threads read them
     * without locking.
     */
    private volatile String accessToken;
    private volatile long expireTime;

    AccessTokenManager(Activity activity, MocaaSDKImp sdk) {
        this.sdk = sdk;
        this.config = sdk.getConfig();
        this.prefs = config.getPreferences();
        this.accessToken = prefs.getString(MocaaConst.kACCESS_TOKEN, "");
        this.expireTime = prefs.getLong(MocaaConst.kEXPIRE_TIME, 0L);
    }

    String getAccessToken() {
        return accessToken;
    }

    boolean isValidAccessToken() {
        // For example, if the expiry is 30 s away, now + 60 s is past the expiry, so the token
        // counts as invalid even though it has not expired.
        return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() + EXPIRY_MARGIN_MS < expireTime;
    }

    /** Called on a 401: the token is dropped, so the next task asks for a new one. */
    void expiredAccessToken() {
        store("", 0L);
    }

    /**
     * Asks for a client token. A 200 reply with return_code 1 stores access_token and expires_in
     * (seconds) before cb runs; any other reply leaves no valid token.
     */
    void requestNewAccessToken(final HttpRequester.RequestCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("grant_type", "client_credentials");
            body.put("client_id", JsonValues.wrap(config.getClientId()));
            body.put("client_secret", JsonValues.wrap(config.getClientSecret()));
            body.put("service_code", JsonValues.wrap(config.getServiceCode()));
            // This endpoint uses a connection without authentication, because no valid token
            // exists yet.
            HttpURLConnection conn = ConnectionFactory.createConnectionNonAuthApi(ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.OAUTH));
            new HttpRequester().request(conn, body.toString(), new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
                    JSONObject reply = null;
                    try {
                        // The reply is parsed only on a 200 with a body. JSON that cannot be
                        // parsed leaves reply null and falls through to the error branch.
                        reply = (HttpURLConnection.HTTP_OK == httpStatus && httpResponse != null) ? new JSONObject(httpResponse) : null;
                    } catch (JSONException ignored) {
                    }
                    if (reply != null && reply.optInt("return_code") == 1 && reply.optString("access_token").length() > 0) {
                        // An expires_in of 3600 stores now + 3,600,000 ms. A missing expires_in
                        // reads as 0, so the token is already inside the margin and invalid.
                        store(reply.optString("access_token"), System.currentTimeMillis() + reply.optLong("expires_in") * 1000L);
                    } else {
                        MocaaLog.logError(TAG, "no client token: " + httpStatus + " " + httpResponse);
                    }
                    // cb runs on success and on failure with the raw status. Callers must check
                    // isValidAccessToken to know the outcome.
                    cb.onRequestResult(httpStatus, httpResponse, e);
                }
            });
        } catch (Exception e) {
            // A failure while building the request is reported through the same callback, with
            // status 0 and no response.
            cb.onRequestResult(0, null, e);
        }
    }

    /** Binds the current client token to the signed-in game account (0 when none). */
    void requestUpdateAccessToken(HttpRequester.RequestCallback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("service_code", JsonValues.wrap(config.getServiceCode()));
            body.put("game_account_no", sdk.getGameAccountNo());
            // The token must have been fetched first. After expiredAccessToken this sends an empty
            // token.
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.UPDATE_TOKEN), accessToken);
            new HttpRequester().request(conn, body.toString(), cb);
        } catch (Exception e) {
            cb.onRequestResult(0, null, e);
        }
    }

    private void store(String token, long expire) {
        accessToken = token;
        // Memory is updated before the preferences are written, so readers see the new token at
        // once. apply() saves in the background.
        expireTime = expire;
        prefs.edit().putString(MocaaConst.kACCESS_TOKEN, token).putLong(MocaaConst.kEXPIRE_TIME, expire).apply();
    }
}

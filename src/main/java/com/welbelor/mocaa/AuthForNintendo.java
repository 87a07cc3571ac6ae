/*
 * Signs in through a web authorize page or an account endpoint, and keeps the returned tokens in a
 * private SharedPreferences store. initialize must run first, because it loads that store and
 * caches the server mode and location that buildUrl uses. login stores its listener in
 * loginListener and picks a path by whether an access token is already stored. If one is stored,
 * requestAccount POSTs the stored tokens to "nintendo/me". If none is stored, startLoginBrowser
 * opens InAppBrowserActivity with request code 9773, and onActivityResult parses the JSON it
 * returns. Both paths save the new tokens and the user id when return_code is 1. On failure they
 * call clearSession, which wipes the store and the user info and drops the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class AuthForNintendo extends BaseAuth {

    /**
     * Supplies both the partner code and the auth type set in initialize, so the same class works
     * for whatever provider type it is built with.
     */
    private LoginProviderType loginType;


    /**
     * Captured in initialize and read only by buildAuthorizeUrl for the package name; login and
     * onActivityResult use their own activity arguments.
     */
    private Activity activity;
    /**
     * Null until initialize; the token getters and saveTokens use it without a check, so any login
     * before initialize fails.
     */
    private SharedPreferences prefs;
    /**
     * Shared across the asynchronous completion paths; clearSession sets it to null, so paths that
     * clear first must copy it.
     */
    private MocaaListener.LoginResultListener loginListener;

    /**
     * Cached by initialize and read only by buildUrl, so a config change is not reflected until
     * initialize runs again.
     */
    private String serverMode;
    private String mapiLocation;


    public AuthForNintendo(LoginProviderType loginType) {
        this.loginType = loginType;
    }

    @Override
    public String getPartnerCode() {
        return loginType.getLoginTypeCodeName();
    }


    private String getIdToken() {
        String token = prefs.getString("ID_TOKEN", "");
        // TextUtils.isEmpty is also true for null, so a null from the store is returned as "".
        return TextUtils.isEmpty(token) ? "" : token;
    }

    /**
     * The partner token sent with login and add partner is the stored id token ("" when none).
     */
    @Override
    public String getToken(Context context) {
        return getIdToken();
    }

    @Override
    public void updateStatus(Activity activity) {
    }

    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        // Every token key lives in this one file, which is what lets clearSession wipe them all
        // with a single clear().
        this.prefs = activity.getSharedPreferences("co.kr.nintendo.tokenstore", Context.MODE_PRIVATE);
        if (this.prefs == null) {
            throw new RuntimeException("Can't load Preferences Name:co.kr.nintendo.tokenstore");
        }
        setAuthType(loginType);
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        mapiLocation = MocaaSDK.getSdk().getConfig().getMapiLocation();
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {

        this.loginListener = listener;

        String accessToken = getAccessToken();
        // A stored access token skips the browser entirely; the account call then refreshes the
        // stored tokens from its response.
        if (!TextUtils.isEmpty(accessToken)) {
            requestAccount(activity);
        } else {
            startLoginBrowser(activity);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Clears only local state, with no network call, and always reports success; the listener
        // is used unchecked here.
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // 9773 matches the request code used in startLoginBrowser; other request codes are
        // ignored.
        if (requestCode == 9773) {

            if (Activity.RESULT_OK == resultCode) {
                // The "code" extra carries a JSON document, not a bare code; it is parsed below.
                String code = data.getStringExtra("code");
                if (!TextUtils.isEmpty(code)) {

                    try {
                        String userId;
                        JSONObject body = new JSONObject(code);

                        int returnCode = body.optInt("return_code", 0);

                        if (returnCode != 1) {
                            MocaaLog.logError(TAG, "Fail Nintendo onActivity returnCode =" + returnCode);
                            // The listener is called before clearSession here, so no copy of the
                            // field is needed.
                            loginListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                            clearSession();
                            return;
                        }

                        userId = body.optString("id");

                        String idToken = body.optString("id_token", "");
                        String accessToken = body.optString("access_token", "");
                        String refreshToken = body.optString("refresh_token", "");
                        // A missing field becomes "" or 0, and those defaults are saved as they
                        // are.
                        int expiresIn = body.optInt("expires_in", 0);

                        // commit() writes synchronously, so the tokens are stored before the
                        // listener hears of success.
                        saveTokens(idToken, accessToken, refreshToken, expiresIn);
                        setUserId(userId);
                        loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

                    } catch (JSONException e) {
                        MocaaLog.logError(TAG, "Fail Nintendo JSONException code length=" + code.length());
                        // clearSession() drops the listener, so keep a reference first
                        MocaaListener.LoginResultListener listener = loginListener;
                        clearSession();
                        listener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
                        return;
                    }
                } else {
                    MocaaLog.logError(TAG, "Fail Nintendo onActivity code is empty");
                    loginListener.onResult(MocaaAuthResult.resultFromError(100201, "code is empty"), null, null, null);
                    clearSession();
                }

            } else {
                MocaaLog.logError(TAG, "Fail Nintendo onActivity resultCode =" + resultCode);
                // Any result other than RESULT_OK, such as the user backing out, reports 100202,
                // which is the same code the other providers use for 100601.
                loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
                clearSession();
            }
        }
    }

    private void startLoginBrowser(Activity activity) {

        String authorizeUrl = buildAuthorizeUrl();

        Intent iaIntent = new Intent(activity, InAppBrowserActivity.class);

        iaIntent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_LOGIN);
        iaIntent.putExtra("kKEY_URL", authorizeUrl);
        iaIntent.putExtra("kKEY_USE_TOP_FRAME", true);
        iaIntent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        iaIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        iaIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        iaIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        iaIntent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        // Passes the auth type's key name so the browser activity knows which login it is running.
        iaIntent.putExtra("kKEY_LOGIN", getAuthType().getLoginTypeKeyName());

        // The result comes back through the host activity's onActivityResult, which must forward
        // it to this object.
        activity.startActivityForResult(iaIntent, 9773);
    }

    private String buildAuthorizeUrl() {

        // The %s is filled by buildUrl with the mode and region prefix.
        String urlFormat = "https://%smapi.service.example/v2/account/nintendo/Authorize";

        Map<String, String> query = new HashMap<>();
        query.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        query.put("partnerCode", loginType.getLoginTypeCodeName() );
        query.put("returnUrl", activity.getPackageName() + "://mocaa");
        query.put("state", generateState());

        // Built from a HashMap, so the order of the query parameters is not fixed.
        return String.format("%s?%s", buildUrl(urlFormat), QueryParameterUtil.getQueryParameter(query));
    }

    private String generateState() {

        SecureRandom random = new SecureRandom();
        // A 130-bit random number in base 32 is at most 26 characters, drawn from 0-9 and a-v.
        String state = new BigInteger(130, random).toString(32);

        try {
            // Those characters are all alphanumeric, so encoding leaves the value unchanged.
            return URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return state;
        }
    }

    private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ID_TOKEN", idToken);
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putInt("EXPIRES_IN", expiresIn);
        editor.commit();
    }

    private String getAccessToken() {
        String accessToken = prefs.getString("ACCESS_TOKEN", "");
        return TextUtils.isEmpty(accessToken) ? "" : accessToken;
    }

    private String getRefreshToken() {
        return prefs.getString("REFRESH_TOKEN", "");
    }

    private int getExpiresIn() {
        return prefs.getInt("EXPIRES_IN", 0);
    }

    private void clearSession() {

        if (this.prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Clears the whole token file, not only the four keys saveTokens writes.
            editor.clear();
            editor.commit();
        }

        clearUserInfo();

        // Dropping the listener means a later callback with no new login would find it null.
        this.loginListener = null;
    }

    private void requestAccount(Activity activity) {

        // The bearer token comes from the SDK session; the provider's stored tokens travel in the
        // body instead.
        String accessToken = MocaaSDK.getSdk().getSession().getAccessToken();
        String authorization = "Bearer " + accessToken;


        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authorization);
        headers.put("UUID", MocaaDevice.getCachedUUID());

        // A new Retrofit client is built for each call, and StringConverterFactory keeps the
        // request and response bodies as raw strings.
        Retrofit meApi = new Retrofit.Builder()
                .baseUrl(buildUrl("https://%smapi.service.example/v2/account/"))
                .addConverterFactory(new StringConverterFactory())
                .build();

        MeEndPoints endpoints = meApi.create(MeEndPoints.class);

        String requestBody = buildRequestBody().toString();

        // The JSON body is encoded with PayloadCodec, and the response is decoded with the same
        // codec below.
        Call<String> call = endpoints.action(headers, PayloadCodec.encode(requestBody));
        // 비동기 처리
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                // isSuccessful() is true only for HTTP 2xx; any other status reports 100105 with
                // the status code.
                if (response.isSuccessful()) {

                    String jsonString = "";

                    try {
                        jsonString = PayloadCodec.decode(response.body().toString());

                        JSONObject body = new JSONObject(jsonString);

                        int returnCode = body.optInt("return_code", 0);

                        if (returnCode != 1) {
                            MocaaLog.logError(TAG, "Fail Nintendo ME returnCode =" + returnCode);
                            // The field is copied before clearSession nulls it, as in
                            // onActivityResult.
                            MocaaListener.LoginResultListener listener = loginListener;
                            clearSession();
                            listener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                            return;
                        }

                        String userId = body.optString("id");

                        String idToken = body.optString("id_token", "");
                        String accessToken = body.optString("access_token", "");
                        String refreshToken = body.optString("refresh_token", "");
                        int expiresIn = body.optInt("expires_in", 0);

                        saveTokens(idToken, accessToken, refreshToken, expiresIn);
                        setUserId(userId);
                        // The field is read directly because the success path never calls
                        // clearSession.
                        loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

                    } catch (JSONException e) {
                        MocaaLog.logError(TAG, "Fail Nintendo ME JSONException jsonString length=" + jsonString.length());
                        MocaaListener.LoginResultListener listener = loginListener;
                        clearSession();
                        listener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
                        return;
                    }
                } else {
                    MocaaLog.logError(TAG, "Fail Call Nintendo ME, response =" + response.message());

                    MocaaListener.LoginResultListener listener = loginListener;
                    clearSession();

                    listener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = "+ Integer.toString(response.code())), null, null, null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // 통신 실패
                MocaaLog.logError(TAG, "Fail Nintendo ME onFailure throwable=" + t.getMessage());
                MocaaListener.LoginResultListener listener = loginListener;
                clearSession();
                // Transport failures such as no network report 100103 with the throwable's
                // message.
                listener.onResult(MocaaAuthResult.resultFromError(100103, t.getMessage()), null, null, null);
            }
        });
    }

    /**
     * The relative path is resolved against the base URL ending in "/account/", giving
     * ".../v2/account/nintendo/me"; Retrofit requires that trailing slash on the base.
     */
    private interface MeEndPoints {
        @POST("nintendo/me")
        Call<String> action(@HeaderMap Map<String, String> headers, @Body String requestBody);
    }

    private JSONObject buildRequestBody() {

        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String partner = loginType.getLoginTypeCodeName();
        String idToken = getIdToken();
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        int expiresIn = getExpiresIn();

        JSONObject postData = new JSONObject();

        try {
            postData.put("service_code", JsonValues.wrap(serviceCode));
            postData.put("partner_code", JsonValues.wrap(partner));
            postData.put("id_token", JsonValues.wrap(idToken));
            postData.put("access_token", JsonValues.wrap(accessToken));
            postData.put("refresh_token", JsonValues.wrap(refreshToken));
            // expires_in goes in as a raw int, read from the store with a default of 0.
            postData.put("expires_in", expiresIn );
        } catch (JSONException e) {
        }
        return postData;
    }

    private String buildUrl(String urlFormat) {
        String modePrefix = "";
        // Any mode other than SERVER_ALPHA or SERVER_DEV, live included, gets no prefix.
        if (!"SERVER_LIVE".equals(serverMode)) {
            if ("SERVER_ALPHA".equals(serverMode)) {
                modePrefix = "alpha-";
            } else if ("SERVER_DEV".equals(serverMode)) {
                modePrefix = "dev-";
            }
        }

        // Any location other than GLOBAL, null included, uses "kr-".
        String regionalCode = "kr-";
        if ("GLOBAL".equals(mapiLocation)) {
            regionalCode = "global-";
        }

        return String.format(urlFormat, modePrefix + regionalCode);
    }
}

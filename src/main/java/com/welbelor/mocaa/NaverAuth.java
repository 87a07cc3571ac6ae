/*
 * Signs users in through the Naver login SDK's OAuthLogin singleton and mirrors its token into
 * BaseAuth's status. initialize must run first, because it obtains and configures mLogin, which
 * every other method uses. After login, logout or disconnect the status is derived again from
 * whether a token is present.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.OAuthLogin;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Naver sign-in through the Naver login SDK. A sign-in that does not succeed is reported as
 * cancelled (100202).
 */
public class NaverAuth extends BaseAuth {

    private final String clientId;
    private final String clientSecret;
    private final String clientName;
    /**
     * Null until initialize runs; every other method dereferences it.
     */
    private OAuthLogin mLogin;

    public NaverAuth(String clientId, String clientSecret, String clientName, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        setAuthType(LoginProviderType.NAVER);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_NAVER;
    }

    @Override
    public void initialize(Activity activity) {
        mLogin = OAuthLogin.getInstance();
        mLogin.init(activity, clientId, clientSecret, clientName);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status follows the stored token alone: any non-null token counts as Authenticated.
        setStatus(mLogin.getAccessToken(activity) != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return mLogin.getAccessToken(context);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        mLogin.startOauthLoginActivity(activity, new OAuthLogin.OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                // The user id is cleared on failure so a previous user's id is not reported with
                // the error.
                setUserId(success ? mLogin.getUserId() : null);
                // Status is refreshed before the listener runs, so the callback already sees the
                // new state.
                updateStatus(activity);
                // Code 1 is success; every failed attempt is reported as 100202, whatever the
                // cause.
                listener.onResult(MocaaAuthResult.resultFromErrorCode(success ? 1 : 100202), getUserId(), getEmail(), getDisplayName());
            }
        });
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        mLogin.logoutAndDeleteToken(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Identical to logout here: the token is deleted locally and success is reported
        // unconditionally.
        mLogin.logoutAndDeleteToken(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}

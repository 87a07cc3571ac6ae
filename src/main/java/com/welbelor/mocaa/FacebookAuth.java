/*
 * Adapts the Facebook LoginManager to the BaseAuth contract. Status follows whether LoginManager
 * holds an access token. Login stores the ids and reports through the listener. Logout and
 * disconnect both sign out of Facebook and clear the stored user info before answering success.
 * Every path calls updateStatus before the listener, so the listener already sees the new status.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.List;

/**
 * Facebook sign-in. The user id is the comma-separated list of the person's ids (the app-scoped
 * one first), which LoginTask compares id by id. A cancelled sign-in gives 100202.
 */
public class FacebookAuth extends BaseAuth {

    public FacebookAuth() {
        setAuthType(LoginProviderType.FACEBOOK);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_FACEBOOK;
    }

    @Override
    public void initialize(Activity activity) {
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status comes from the provider's token, not from the stored user id. A token that
        // LoginManager still holds therefore counts as Authenticated even before login runs in
        // this session.
        setStatus(getToken(activity) != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return LoginManager.getInstance().getAccessToken();
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        LoginManager.getInstance().logIn(activity, new LoginManager.Callback() {
            @Override
            public void onSuccess(String accessToken, List<String> userIds) {
                // Example: ids ["a1", "b2"] become "a1,b2"; a single id gives no comma.
                setUserId(TextUtils.join(",", userIds));
                updateStatus(activity);
                listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            }

            @Override
            public void onCancel() {
                // A cancel leaves any earlier user id in place; only the status is refreshed.
                updateStatus(activity);
                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            }
        });
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        LoginManager.getInstance().logOut();
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Same steps as logout: sign out, clear the stored info, refresh the status, then report
        // success.
        LoginManager.getInstance().logOut();
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}

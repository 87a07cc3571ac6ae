/*
 * Adapts a TwitterAuthClient to BaseAuth. The status follows whether the client holds a token, and
 * updateStatus runs after every login, logout and disconnect so the status tracks the session.
 * login fills the user id and display name from the callback and reports to the listener. logout
 * and disconnect both clear the client session and the stored user info, then always report
 * success.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Twitter sign-in with the app's consumer key and secret. A sign-in that fails is reported as
 * cancelled (100202).
 */
public class TwitterAuth extends BaseAuth {

    private final TwitterAuthClient mClient;

    public TwitterAuth(String consumerKey, String consumerSecret) {
        mClient = new TwitterAuthClient(consumerKey, consumerSecret);
        setAuthType(LoginProviderType.TWITTER);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_TWITTER;
    }

    @Override
    public void initialize(Activity activity) {
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Authenticated exactly when a token exists; otherwise Initialized, including after a
        // logout.
        setStatus(mClient.getAuthToken() != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return mClient.getAuthToken();
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        mClient.authorize(activity, new TwitterAuthClient.Callback() {
            @Override
            public void success(String userId, String userName, String authToken) {
                setUserId(userId);
                setDisplayName(userName);
                updateStatus(activity);
                // Twitter sign-in sets no email, so getEmail returns whatever BaseAuth already
                // holds.
                listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            }

            @Override
            public void failure(String message) {
                updateStatus(activity);
                // No user fields are passed on failure, and user info set by an earlier sign-in is
                // left as it was.
                listener.onResult(MocaaAuthResult.resultFromError(100202, message), null, null, null);
            }
        });
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        mClient.clearSession();
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Runs the same three steps as logout, in the same order.
        mClient.clearSession();
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}

/*
 * Adapts LineLoginApi to BaseAuth for the channel id given at construction. Status mirrors whether
 * LineLoginApi has an access token, and login stores the returned user id and display name. Logout
 * and disconnect sign out of LINE and clear the stored info. Each path refreshes the status before
 * answering the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * LINE sign-in for the configured channel. A cancelled sign-in gives 100202.
 */
public class LineAuth extends BaseAuth {

    private final String channelId;

    public LineAuth(String channelID) {
        this.channelId = channelID;
        setAuthType(LoginProviderType.LINE);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_LINE;
    }

    @Override
    public void initialize(Activity activity) {
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status reads the SDK's token directly rather than the stored user id. A token that
        // survives from an earlier session therefore counts as Authenticated.
        setStatus(LineLoginApi.getAccessToken() != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return LineLoginApi.getAccessToken();
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        // The channel id fixed at construction selects the LINE channel for every login.
        LineLoginApi.login(activity, channelId, new LineLoginApi.Callback() {
            @Override
            public void onSuccess(String userId, String displayName, String accessToken) {
                setUserId(userId);
                // LINE supplies a display name, so getDisplayName is filled here, while getEmail
                // keeps whatever BaseAuth holds.
                setDisplayName(displayName);
                updateStatus(activity);
                listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            }

            @Override
            public void onCancel() {
                // No clearUserInfo here, so an earlier user id survives a cancelled login.
                updateStatus(activity);
                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            }
        });
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        LineLoginApi.logout(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        LineLoginApi.logout(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}

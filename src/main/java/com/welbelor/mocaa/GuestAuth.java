/*
 * Implements BaseAuth for a guest account with no provider SDK. Login copies the device id into
 * the user id, logout and disconnect clear it, and status follows whether a user id is stored.
 * Every listener is answered synchronously on the calling thread.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Guest account: no provider sign-in; the user id is the device UUID given at construction, and
 * the same id serves as the token. Login always succeeds at once.
 */
public class GuestAuth extends BaseAuth {

    private final String deviceUniqueId;

    public GuestAuth(String deviceUniqueID) {
        this.deviceUniqueId = deviceUniqueID;
        setAuthType(LoginProviderType.GUEST);
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR_GUEST;
    }

    @Override
    public void initialize(Activity activity) {
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Unlike the provider sign-ins, status comes from the stored user id. After logout the
        // guest is Initialized, even though getToken still returns the device id.
        setStatus(getUserId() != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        // Returned whatever the login state; it never changes for this instance.
        return deviceUniqueId;
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Needs no network and cannot fail. Calling it again just stores the same id.
        setUserId(deviceUniqueId);
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }
}

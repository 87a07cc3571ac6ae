/*
 * Runs in two steps: a partner sign-in, then a change partner post through a nested ApiPostTask,
 * which fetches its own token and retries after a 401. The task's own start bypasses the base
 * token flow. deliver decides between rolling back and promoting. On failure it signs out and
 * releases the partner. On success it updates the last login type and the multi-login before
 * promoting the partner.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.Vector;

/**
 * Moves the game account from the primary's provider to the partner's: the partner signs in
 * first, then the server relinks the account. On success the partner becomes the primary and the
 * last login type (and takes the primary's place in the multi-login); on any failure the partner
 * signs out and is released.
 */
class ChangePartnerTask extends ApiRequestTask {

    private final Activity activity;
    private final BaseAuth primary;
    private final BaseAuth partner;
    private final MocaaListener.LoginApiListener listener;

    ChangePartnerTask(Activity activity, BaseAuth primary, BaseAuth partner, MocaaListener.LoginApiListener listener) {
        this.activity = activity;
        this.primary = primary;
        this.partner = partner;
        this.listener = listener;
    }

    @Override
    protected void start() {
        partner.login(activity, new MocaaListener.LoginResultListener() {
            @Override
            public void onResult(MocaaAuthResult loginResult, String userId, String email, String displayName) {
                // A failed sign-in never reaches the server. The partner is released and the
                // listener gets the sign-in error with no user data.
                if (loginResult.getAuthResultCode() != 1) {
                    MocaaSDK.getSdk().releasePartner();
                    listener.onResult(MocaaApiResult.resultFromError(loginResult.getAuthResultCode(), loginResult.getErrorObject()), null, null);
                    return;
                }
                // The body is built after the sign-in, so it carries the partner's fresh token.
                new ApiPostTask(ApiUrls.ApiEndpoint.CHANGE_PARTNER, AccountRequestFactory.partnerBody(activity, primary, partner), new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        deliver(result);
                    }
                }).request();
            }
        });
    }

    private void deliver(MocaaApiResult result) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        // Success needs both the SDK result code and the server return code to be 1.
        if (result.getResultCode() != 1 || result.getServerReturnCode() != 1) {
            // The sign-out result is ignored. The release below runs without waiting for it.
            partner.logout(activity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult logoutResult) {
                }
            });
            sdk.releasePartner();
            listener.onResult(result, null, null);
            return;
        }
        SdkConfig config = sdk.getConfig();
        config.setLastLoginAuthType(partner.getAuthType());
        // For example, with primary type A, a multi-login list of [A, B] and partner type C, the
        // list becomes [B, C]. Without multi-auth the list is left as it is.
        if (config.getAllowMultiAuth()) {
            Vector<BaseAuth> kept = new Vector<>();
            for (BaseAuth auth : config.getMultiLogin(activity)) {
                if (auth.getAuthType() != primary.getAuthType()) {
                    kept.add(auth);
                }
            }
            kept.add(partner);
            config.setMultiLogin(kept);
        }
        // The partner is promoted only after the config changes, and before the listener sees the
        // new user id and email.
        sdk.promotePartner();
        listener.onResult(result, partner.getUserId(), partner.getEmail());
    }
}

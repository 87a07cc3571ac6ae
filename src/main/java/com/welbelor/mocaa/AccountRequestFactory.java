/*
 * Builds an ApiRequestTask for each account operation. Each task is returned unstarted, and its
 * caller runs it. The request bodies read the service code, the game account number and the client
 * IP from the SDK singleton, so the SDK must be set up first. The overwrite partner and cancel
 * partner requests finish what an add partner left behind. Overwrite partner joins the partner to
 * the multi-login and promotes it. Cancel partner signs the partner out and releases it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account requests. Those with a task class of their own get it; the rest post their body
 * through ApiPostTask, wrapped where the reply changes the SDK's login state.
 */
class AccountRequestFactory {

    /**
     * The constructor is private because there are only static factory methods.
     */
    private AccountRequestFactory() { }

    static ApiRequestTask makeLoginRequest(Activity activity, BaseAuth auth, MocaaListener.LoginApiListener listener) {
        return new LoginTask(activity, auth, listener);
    }

    static ApiRequestTask makeLogoutRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        return new LogoutTask(activity, gameAccountNo, listener);
    }

    static ApiRequestTask makeLogoutRequest(Activity activity, int gameAccountNo, BaseAuth provider, MocaaListener.ApiListener listener) {
        return new LogoutTask(activity, gameAccountNo, provider, listener);
    }

    static ApiRequestTask makeMeRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        return new MeTask(activity, gameAccountNo, listener);
    }

    static ApiRequestTask makeAddPartnerRequest(Activity activity, BaseAuth primary, BaseAuth partner, MocaaListener.ApiListener listener) {
        return new AddPartnerTask(activity, primary, partner, listener);
    }

    static ApiRequestTask makeLoadPartnerRequest(Activity activity, int gameAccountNo, BaseAuth primary, BaseAuth partner, MocaaListener.LoadPartnerListener listener) {
        return new DisconnectByLoadTask(activity, gameAccountNo, primary, partner, listener);
    }

    static ApiRequestTask makeChangePartnerRequest(Activity activity, BaseAuth primary, BaseAuth partner, MocaaListener.LoginApiListener listener) {
        return new ChangePartnerTask(activity, primary, partner, listener);
    }

    /** Deletes the game account on the server; the result is passed on as it came. */
    static ApiRequestTask makeDisconnectRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        // The body's fields must match what the endpoint expects. A changed name here changes the
        // request sent to the server.
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(MocaaSDK.getSdk().getConfig().getServiceCode()));
            body.put("game_account_no", gameAccountNo);
            body.put("params", "");
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
        } catch (JSONException e) {
            // put never fails for these values
        }
        // The listener goes to ApiPostTask unwrapped, so a deletion changes no login state in the
        // SDK.
        return new ApiPostTask(ApiUrls.ApiEndpoint.DISCONNECT, body, listener);
    }

    /**
     * Tells whether the partner account has a game account and whether this device has signed in
     * to it. The callers pass the partner code, the partner user id and the device UUID.
     */
    static ApiRequestTask makeCheckExistGameAccountRequest(Activity activity, String partnerCode, String partnerUserId, String uuid, MocaaListener.ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(MocaaSDK.getSdk().getConfig().getServiceCode()));
            body.put("partner_code", JsonValues.wrap(partnerCode));
            body.put("partner_user_id", JsonValues.wrap(partnerUserId));
            body.put("uuid", JsonValues.wrap(uuid));
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
        } catch (JSONException e) {
            // put never fails for these values
        }
        // The reply is passed on unchanged. Reading its fields is left to the listener.
        return new ApiPostTask(ApiUrls.ApiEndpoint.CHECK_EXIST_GAMEACCOUNT, body, listener);
    }

    /**
     * Moves the partner, which add partner found on another game account (90130), to the current
     * one. On success it joins the multi-login the way an accepted add partner does.
     */
    static ApiRequestTask makeOverwritePartnerRequest(final Activity activity, final BaseAuth primary, final BaseAuth partner, final MocaaListener.ApiListener listener) {
        // The body is the same one change partner sends. Only the endpoint differs.
        return new ApiPostTask(ApiUrls.ApiEndpoint.OVERWRITE_PARTNER, partnerBody(activity, primary, partner), new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // Success needs both the SDK's result code and the server's return code to be 1. A
                // 200 with a server error changes nothing.
                if (result.getResultCode() == 1 && result.getServerReturnCode() == 1) {
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    if (primary.getAuthType() == LoginProviderType.GUEST) {
                        // A guest primary's multi-login is cleared first, so the partner replaces
                        // it rather than joining it.
                        sdk.getConfig().clearMultiLogin();
                    }
                    sdk.getConfig().addMultiLogin(partner);
                    // The partner is promoted only after the multi-login has been updated.
                    sdk.promotePartner();
                }
                // The listener is called on every outcome, after any state change.
                listener.onResult(result);
            }
        });
    }

    /**
     * Drops the partner that add partner left pending: it signs out and is released. No server
     * call is made, since the server linked nothing.
     */
    static ApiRequestTask makeCancelPartnerRequest(final Activity activity, final BaseAuth partner, final MocaaListener.CancelPartnerListener listener) {
        // Only start is overridden, so the task makes no HTTP call and never needs an access
        // token.
        return new ApiRequestTask() {
            @Override
            protected void start() {
                partner.logout(activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        // The partner is released whether or not the sign-out succeeded. The
                        // result code only chooses what the listener is told.
                        MocaaSDK.getSdk().releasePartner();
                        listener.onResult(result.getAuthResultCode() == 1 ? MocaaResult.Success
                                : MocaaResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
                    }
                });
            }
        };
    }

    /** The add partner fields: the signed-in account, the partner with its token, and the game account. */
    static JSONObject partnerBody(Activity activity, BaseAuth primary, BaseAuth partner) {
        // Shared by change partner and overwrite partner. primary is the signed-in account and
        // partner is the account being added.
        JSONObject body = new JSONObject();
        try {
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            body.put("service_code", JsonValues.wrap(sdk.getConfig().getServiceCode()));
            body.put("partner_code", JsonValues.wrap(primary.getPartnerCode()));
            body.put("partner_user_id", JsonValues.wrap(primary.getUserId()));
            body.put("add_partner_code", JsonValues.wrap(partner.getPartnerCode()));
            body.put("add_partner_user_id", JsonValues.wrap(partner.getUserId()));
            // The partner's token is read here. The partner must already be signed in for it to be
            // current.
            body.put("add_partner_user_token", JsonValues.wrap(partner.getToken(activity)));
            body.put("game_account_no", sdk.getGameAccountNo());
            // params is a nested object that holds only the partner's email.
            body.put("params", new JSONObject().put("email", JsonValues.wrap(partner.getEmail())));
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
        } catch (JSONException e) {
            // put never fails for these values
        }
        return body;
    }
}

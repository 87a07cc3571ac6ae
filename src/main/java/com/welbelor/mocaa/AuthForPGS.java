/*
 * Adapts the PgsSignInManager to the BaseAuth contract, using the client id given at construction.
 * initialize passes that id to the manager and takes the status from its connection state. login
 * reads "player_id" as the user id. login, logout and disconnect all forward to the manager, and
 * in its callback they map the result code and refresh the user fields and status before notifying
 * the optional listener. Activity results and token requests go straight to the manager.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForPGS extends BaseAuth {

    /**
     * Holds all sign-in state; the status is derived from its isConnected() instead of being
     * stored here.
     */
    private PgsSignInManager mSignIn = new PgsSignInManager();
    /**
     * Kept only to hand to the manager in initialize; a client id given after that is not used.
     */
    private String mClientId = "";

    public AuthForPGS(String clientId) {
        super();
        setAuthType(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES);
        mClientId = clientId;
    }

    @Override
    public String getPartnerCode() {
        return "PTN010";
    }


    @Override
    public void initialize(final Activity activity) {
        super.initialize(activity);
        mSignIn.initialize(activity, mClientId);
        // Called after manager setup so an existing connection shows as Authenticated at once.
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        setStatus(mSignIn.isConnected()? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        mSignIn.signIn(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {
                // A code of 1 means success; for example, 100601 maps to 100202 and any other
                // failure maps to 100201, and both blank the fields.
                int resultCode = convertPGSReturnCode(pgsResult);
                boolean isSuccess = resultCode == 1;

                // The fields are filled before updateStatus and the listener, which reads them
                // back through the getters.
                setUserId(isSuccess ? pgsResult.getResponse().optString("player_id") : "");
                setEmail(isSuccess ? pgsResult.getResponse().optString("email") : "");
                setDisplayName(isSuccess ? pgsResult.getResponse().optString("display_name") : "");

                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(resultCode),
                            getUserId(), getEmail(), getDisplayName());
                }
            }
        });
    }

    @Override
    public void logout(Activity activity, final MocaaListener.LogoutResultListener listener) {
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {
                getUserId();
                // User info is cleared whether or not the sign-out succeeded; only the listener's
                // code tells the difference.
                clearUserInfo();
                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(pgsResult)));
                }
            }
        });
    }

    @Override
    public void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Disconnect uses the same signOut call and has the same local effects as logout.
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {

                getUserId();
                clearUserInfo();
                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(pgsResult)));
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mSignIn.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public String getToken(Context context) {
        return mSignIn.getToken();
    }

    /**
     * Both isSuccess() and a code of 1 are needed for success, so isSuccess() true with code 7
     * still gives 100201, and 100601 gives 100202 whatever isSuccess() says.
     */
    private int convertPGSReturnCode(MocaaApiResult pgsResult) {
        if (pgsResult.isSuccess() && pgsResult.getResultCode() == 1) {
            return 1;
        } else {
            // 100601: sign-in canceled, reported as 100202
            if (pgsResult.getResultCode() == 100601) {
                return 100202;
            } else {
                return 100201;
            }
        }
    }
}

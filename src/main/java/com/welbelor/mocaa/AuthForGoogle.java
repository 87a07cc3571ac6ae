/*
 * Adapts the PgsSignInManager to the BaseAuth contract, so the auth status, token and user fields
 * all follow what the manager reports. initialize sets up the manager and then derives the status
 * from its connection state. login, logout and disconnect each forward to the manager. In the
 * manager's callback they map the result code, refresh the user fields and status, and only then
 * notify the optional listener. Activity results and token requests are passed straight through to
 * the manager.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForGoogle extends BaseAuth {

    /**
     * Owns all sign-in state here; the status is read back from its isConnected() rather than
     * tracked separately.
     */
    private PgsSignInManager mSignIn = new PgsSignInManager();
    private GoogleSignInOptions mOptions = null;

    public AuthForGoogle() {
        super();
        setAuthType(LoginProviderType.GOOGLE);
    }

    @Override
    public String getPartnerCode() {
        return "PTN004";
    }

    @Override
    public void initialize(final Activity activity) {
        super.initialize(activity);
        // An empty client id is passed here, whereas AuthForPGS passes the id given to its
        // constructor.
        mSignIn.initialize(activity, "");
        // Runs after the manager is set up, so the status is Authenticated right away if the
        // manager already reports a connection.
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
                // Only a code of 1 counts as success; for example, a manager result of 100601
                // becomes 100202, and the user fields are blanked.
                int resultCode = convertPGSReturnCode(pgsResult);
                boolean isSuccess = resultCode == 1;

                // The user fields are set before updateStatus and the listener run, because the
                // listener reads them back through the getters and needs this attempt's values.
                setUserId(isSuccess ? pgsResult.getResponse().optString("partner_user_id") : "");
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
                // User info is cleared whatever the sign-out outcome, and only the code passed to
                // the listener reflects failure.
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
        // Disconnect uses the same signOut call as logout and has the same local effects.
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {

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
     * Success needs both isSuccess() and a code of 1, so a result with isSuccess() true and code 5
     * maps to 100201; 100601 maps to 100202 even when isSuccess() is true.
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

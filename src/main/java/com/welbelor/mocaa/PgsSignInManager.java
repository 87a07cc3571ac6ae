/*
 * Signs the user in and out with Google Sign-In: in Play Games mode when initialize gets a
 * non-empty app id, otherwise in plain Google mode. Each outcome reaches an ApiListener as a
 * MocaaApiResult carrying a JSON response. signIn goes straight to a token fetch when already
 * connected; otherwise it tries silent sign-in, then the interactive sign-in activity, whose reply
 * must come back through onActivityResult. TokenFetchTask gets an OAuth token off the main thread
 * (plus the player id in Play Games mode), then finishWithAccessToken reports once and drops the
 * stored listener. Connection flags live in a static ConnectionState shared by every instance, and
 * initialize must run before anything builds a sign-in client.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PgsSignInManager {

    /**
     * Replaced by each signIn and signOut call, so getAccount and the sign-in client use whichever
     * activity was set last.
     */
    private Activity activity = null;
    /**
     * Stays "" in plain Google mode and never holds null after initialize, so the appId.split
     * calls never see null.
     */
    private String appId = "";
    private boolean usePlayGameServices = false;
    private GoogleSignInOptions signInOptions = null;

    /**
     * Set by signIn and cleared by finishWithAccessToken before it reports, so each sign-in
     * attempt reaches its listener at most once; onActivityResult ignores replies while this is
     * null.
     */
    private MocaaListener.ApiListener apiListener = null;
    /**
     * accountId, accessToken and playerId hold the last sign-in's values; requestSignInOut reads
     * them and finishWithResult clears them.
     */
    private String accountId = "";
    private String accessToken = "";
    private String playerId = "";

    /**
     * Static, so the connected flags are shared by every manager in the process and survive a new
     * initialize.
     */
    private static final ConnectionState connectionState = new ConnectionState();

    public GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public String getToken() {
        return accessToken;
    }

    /**
     * Needs both a last signed-in Google account and the flag for the current mode, so a sign-in
     * made in plain mode does not count as connected in Play Games mode, and the reverse.
     */
    public boolean isConnected() {
        return getAccount() != null && connectionState.isConnect(usesPlayGame());
    }

    private boolean usesPlayGame() {
        return usePlayGameServices;
    }

    public PgsSignInManager initialize(Activity activity, String appId) {


        // TextUtils.isEmpty treats null like "", so initialize(a, null) selects DEFAULT_SIGN_IN
        // and stores appId as "".
        boolean usePGS = !TextUtils.isEmpty(appId);
        GoogleSignInOptions baseOptions = usePGS
                ? GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
                : GoogleSignInOptions.DEFAULT_SIGN_IN;

        this.activity = activity;
        this.appId = usePGS ? appId : "";
        this.usePlayGameServices = usePGS;

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(baseOptions)
                .requestId()
                .requestEmail()
                .requestProfile();

        // In Play Games mode the app id is passed as the server client id, so the signed-in
        // account can carry the server auth code sent in the sign-in record and response.
        if(usePGS) {
            builder.requestServerAuthCode(this.appId);
        }

        this.signInOptions = builder.build();

        return this;
    }

    /**
     * Reports code 1 with no listener, so its only effects come from finishWithResult: clearing
     * the token and ids and, in Play Games mode, setting NotUsing and sending a sign-out record if
     * an account id is still kept.
     */
    public void checkSignedOutOnUI() {
        if(!isConnected()) {
            finishWithResult(1, "signed out on pgs ui", null);
        }
    }

    private GoogleSignInClient createSignInClient() {
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    /**
     * Whichever path runs, the stored listener is answered only through finishWithAccessToken, on
     * the interactive path only if the host passes the activity result to onActivityResult.
     */
    public void signIn(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.apiListener = listener;

        try {
            if (isConnected()) {
                new TokenFetchTask(this, getAccount(), this.activity).execute();
            } else {
                createSignInClient().silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            // The token fetch re-reads the last signed-in account rather than
                            // using the task's result.
                            new TokenFetchTask(
                                    PgsSignInManager.this,
                                    PgsSignInManager.this.getAccount(),
                                    activity).execute();
                        } else {
                            // 2141: request code of the sign-in activity
                            PgsSignInManager.this.activity.startActivityForResult(
                                    PgsSignInManager.this.createSignInClient().getSignInIntent(),
                                    2141);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception on either path falls back to the interactive sign-in screen with the
            // same request code.
            this.activity.startActivityForResult(
                    createSignInClient().getSignInIntent(), 2141);
        }
    }

    public void signOut(Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        try {
            // Flags for both modes are cleared before Google replies, so isConnected is false from
            // here on even if the sign-out then fails.
            connectionState.clear();
            createSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Success maps to 1 with memo "success"; failure maps to 100602 with the
                    // exception message as memo when there is one.
                    int result_code = task.isSuccessful() ? 1 : 100602;
                    String memo = "";

                    if (task.isSuccessful()) {
                        memo = "success";
                    } else {
                        if (null != task.getException()) {
                            memo = task.getException().getMessage();
                        }
                    }

                    finishWithResult(result_code, memo, listener);
                }
            });
        } catch (Exception e) {
            MocaaLog.logError("MocaaPGSSignin", e);
            // An exception while starting the sign-out is logged and reported as 100103 with its
            // message.
            finishWithResult(100103, e.getMessage(), listener);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only replies with request code 2141 that arrive while a sign-in is pending are handled;
        // all others are left to the host.
        if(null != apiListener && requestCode == 2141) {
            try {
                // getResult throws ApiException when the sign-in failed, which skips the token
                // fetch.
                GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                new TokenFetchTask(this, getAccount(), activity).execute();
            } catch (ApiException  e) {
                // 12501: sign-in cancelled by the user
                boolean userCanceledPgs = 12501 == e.getStatusCode();
                // Failures go through finishWithAccessToken with an empty token and player id, so
                // they clear the pending listener as a success does; status 12501 gives 100601
                // with "user cancelled", and any other status gives 100602 with the exception
                // message.
                finishWithAccessToken(userCanceledPgs ? 100601 : 100602, userCanceledPgs ? "user cancelled" : e.getMessage(), "", "");
            }
        }
    }

    /**
     * Clears the stored token and account id for every result code. In games mode it also sets the
     * service type and, for code 1 after a sign-in, sends the sign-out request; playerId is
     * cleared only after that, because the request reads it.
     */
    private void finishWithResult(int result_code, String memo, MocaaListener.ApiListener listener) {
        if (usesPlayGame()) {
            updateServiceType(false, result_code);
            requestSignInOut(false, result_code);
            playerId = "";
        }

        accessToken = "";
        accountId = "";

        if (null != listener) {
            boolean success = result_code == 1;
            // A failure response always has return_code 0 and an empty memo; the memo text is
            // carried by the result object instead.
            MocaaApiResult result = success ? MocaaApiResult.resultFromErrorCode(result_code)
                    : MocaaApiResult.resultFromError(result_code, memo);
            try {
                JSONObject response = new JSONObject();
                response.put("return_code", success ? 1 : 0);
                response.put("memo", success ? "success" : "");
                result.setResponse(response);
            } catch (Exception ignore) {
            }
            listener.onResult(result);
        }
    }

    private void finishWithAccessToken(int result_code, String memo, String accessToken, String playerId) {
        // Taking and clearing the listener first makes later calls return early until signIn
        // stores a new one.
        MocaaListener.ApiListener listener = this.apiListener;
        this.apiListener = null;

        if (null == listener) {
            return;
        }

        GoogleSignInAccount account = getAccount();
        // The account id is kept even on failure, so a later sign-out can still send its record.
        this.accountId = null != account && null != account.getId() ? account.getId() : "";
        this.accessToken = accessToken;

        // In games mode every result sets the service type (UserCanceled for 100601, which
        // loginLast reads). Only code 1 stores playerId, sends the server sign-in and marks the
        // current mode connected.
        if (usesPlayGame()) {
            updateServiceType(true, result_code);
        }
        if (1 == result_code) {
            if(usesPlayGame()) {
                // Stored before requestSignInOut because that request reads the playerId and
                // accessToken fields.
                this.playerId = playerId;
                requestSignInOut(true, result_code);
            }

            // Only the current mode's flag is set; update returns the other mode's flag, which is
            // ignored here.
            connectionState.update(usesPlayGame(), true);
        }

        JSONObject response = new JSONObject();

        try {
            // accessToken and playerId here are the parameters, which shadow the fields. putOpt
            // leaves out null values, so a null email drops its key. With no signed-in account,
            // account.getId() throws, so the response keeps only return_code, memo and app_id and
            // a warning is logged.
            response.putOpt("return_code", result_code);
            response.putOpt("memo", memo);
            response.putOpt("app_id", appId.split("-")[0]);
            response.putOpt("partner_user_id", account.getId());
            response.putOpt("player_id", playerId);
            response.putOpt("email", account.getEmail());
            response.putOpt("display_name", account.getDisplayName());
            response.putOpt("access_token", accessToken);
            response.putOpt("auth_code", account.getServerAuthCode());
        } catch (Exception e) {
            MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), e.toString());
        }

        // The same code goes into both the result and return_code.
        MocaaApiResult result = MocaaApiResult.resultFromErrorCode(result_code);
        result.setResponse(response);

        listener.onResult(result);
    }

    private void updateServiceType(boolean isSignIn, int result_code) {
        final SdkConfig config = MocaaSDK.getSdk().getConfig();
        // Sign-in with 1 gives Using, sign-in with 100601 gives UserCanceled, sign-out with 1
        // gives NotUsing, and every other case writes Null into the shared SdkConfig.
        GetPlayGameServiceType serviceType = GetPlayGameServiceType.Null;
        boolean success = result_code == 1;
        boolean usercanceled = result_code == 100601;
        if (isSignIn) {
            if (success) {
                serviceType = GetPlayGameServiceType.Using;
            } else if (usercanceled) {
                serviceType = GetPlayGameServiceType.UserCanceled;
            }
        } else if (success) {
            serviceType = GetPlayGameServiceType.NotUsing;
        }
        config.setPlayGameServiceType(serviceType);
    }

    /**
     * Sends nothing unless the code is 1 and, for a sign-in, a Google account exists, or, for a
     * sign-out, the account id of the sign-in is kept (the Google account is already gone by then,
     * so checking it would drop every sign-out record). The listener ignores the
     * reply, so this request's outcome never reaches the caller.
     */
    private void requestSignInOut(boolean isSignIn, int result_code) {
        boolean success = result_code == 1;
        GoogleSignInAccount account = getAccount();

        if (!success || (isSignIn ? null == account : TextUtils.isEmpty(accountId))) {
            return;
        }

        // Keeps the part before the first "-", as the sign-in response does, e.g. "123-abc" gives "123".
        String app_id = appId.split("-")[0];
        // Sign-in records carry the access token and the server auth code, or "" when the account
        // has none; sign-out records carry only the app, account and player ids.
        String auth_code = null != account && null != account.getServerAuthCode() ? account.getServerAuthCode() : "";
        MocaaListener.ApiListener listener = new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
            }
        };

        (isSignIn ? PlayGameRequestFactory.makePlayGameSignInRequest(activity, app_id, accountId, accessToken, playerId, auth_code, listener)
                : PlayGameRequestFactory.makePlayGameSignOutRequest(activity, app_id, accountId, playerId, listener)).request();
    }

    // Connection flags, indexed by whether Play Games Services are used.
    private static class ConnectionState {

        private final int falseIndex = 0;
        private final int trueIndex = 1;
        private boolean[] flags = new boolean[2];

        private int toIndex(boolean state) {
            return state ? trueIndex : falseIndex;
        }

        public void clear() {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = false;
            }
        }

        public boolean isConnect(boolean usePlayGame) {
            return flags[toIndex(usePlayGame)];
        }

        public boolean update(boolean usePlayGame, boolean state) {
            flags[toIndex(usePlayGame)] = state;
            // Returns the other mode's flag: length 2 minus 1 minus the index maps index 1 to 0
            // and index 0 to 1.
            return flags[flags.length - 1 - toIndex(usePlayGame)];
        }
    }

    private static class TokenFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * Weak so that a pending task does not keep the manager reachable; if the manager has been
         * collected, onPostExecute reports nothing.
         */
        private WeakReference<PgsSignInManager> parentRef = null;
        private GoogleSignInAccount account = null;
        private Activity activity = null;

        public TokenFetchTask(PgsSignInManager parent, GoogleSignInAccount account, Activity activity) {
            parentRef = new WeakReference<>(parent);
            this.account = account;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = "";
            try {
                // Runs on the AsyncTask background thread because GoogleAuthUtil.getToken blocks.
                // Any failure, including a null account, is logged and leaves the token as "", yet
                // the result is still reported as code 1.
                token = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:profile");
            } catch (Exception ex) {
                MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), ex.toString());
            }

            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            final PgsSignInManager parent = parentRef.get();

            if (null != parent && parent.usesPlayGame()) {
                // In Play Games mode the player id is fetched before finishing; a failed lookup is
                // logged and reported as an empty player id, still with code 1.
                Games.getPlayersClient(activity, account).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        String playerId = "";
                        try {
                            playerId = task.getResult();
                        } catch (Exception ex) {
                            MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), ex.toString());
                        }

                        if(null != parent) {
                            parent.finishWithAccessToken(1, "success", token, playerId);
                        }
                    }
                });
            } else if(null != parent){
                // Plain Google mode finishes at once with an empty player id.
                parent.finishWithAccessToken(1, "success", token, "");
            }

        }
    }
}

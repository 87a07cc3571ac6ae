/*
 * Logs in with a partner provider, checks agreements, then logs in to the server and, when
 * multi-auth is on, silently re-logs each stored partner to rebuild the multi-login list. start()
 * runs the partner login and agreement check and on success sets STATUS_NEED_ACCESSTOKEN;
 * sendRequest posts buildRequestBody to LOGIN, storing the reply in fields for deliverResult.
 * deliverResult updates the SDK's game account, referer and multi-login state, then either reports
 * at once or stores pendingResult and calls restoreMultiLogin. checkNextPartner walks the stored
 * partners through recursive callbacks, drops those that fail or return another user, saves the
 * list and reports pendingResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends ApiRequestTask {

    private Activity activity;
    private BaseAuth partner;
    private MocaaListener.LoginApiListener listener;

    private int statusCode;
    private String responseBody;
    private Exception exception;
    /**
     * Multi-login partners being rechecked; restoreMultiLogin points it at the config's vector,
     * and failed entries are removed from it before it is saved back.
     */
    private Vector<BaseAuth> multiLoginList;
    /**
     * Partners whose silent re-login failed or returned a different user id, filled during
     * checkNextPartner.
     */
    private Vector<BaseAuth> failPartnerList;
    /**
     * Server login result held while the multi-login recheck runs; it is what the listener finally
     * receives.
     */
    private MocaaApiResult pendingResult;

    protected LoginTask(final Activity activity, final BaseAuth partner, final MocaaListener.LoginApiListener listener) {
        this.multiLoginList = new Vector<>();
        this.failPartnerList = new Vector<>();

        this.activity = activity;
        this.partner = partner;
        this.listener = listener;
    }

    /**
     * Rechecks checkList[index] and recurses from its login callback, so providers are tried one
     * at a time; the entry with the same auth type as the partner that just logged in is skipped.
     * Past the end it prunes, saves and reports.
     */
    private void checkNextPartner(final Vector<BaseAuth> checkList, final int index) {

        if (index > checkList.size() - 1) {
            MocaaSDKImp sdk = MocaaSDK.getSdk();

            for (BaseAuth failProvider : failPartnerList) {
                // checkList is the same vector as multiLoginList, so each removal also shrinks the
                // list being scanned, and each failed provider removes the first entry of its auth
                // type. Example: types [X, Y, Z] with Y and Z failed: Y removes index 1 giving [X,
                // Z], then Z is found at index 1 and removed, leaving [X].
                for (int i = 0; i <= checkList.size() - 1; i++) {
                    BaseAuth listProvider = checkList.get(i);
                    if (listProvider.getAuthType() == failProvider.getAuthType()) {
                        multiLoginList.remove(i);
                        break;
                    }
                }
            }

            SdkConfig config = sdk.getConfig();
            // The pruned list is saved before the response is touched, so the config holds it even
            // if building the user info throws.
            config.setMultiLogin(multiLoginList);

            try {
                JSONObject res = pendingResult.getResponse();

                JSONArray partnerUserInfos = new JSONArray();

                // One add_partner_user_info entry per partner that survived, with its type
                // converted by changeMAPIAuth.
                for (BaseAuth auth : multiLoginList) {
                    JSONObject userInfo = new JSONObject();

                    userInfo.putOpt("type", changeMAPIAuth(auth.getAuthType()));
                    userInfo.putOpt("user_id", auth.getUserId());
                    userInfo.putOpt("email", auth.getEmail());
                    userInfo.putOpt("display_name", auth.getDisplayName());

                    partnerUserInfos.put(userInfo);
                }

                // A JSONException here is swallowed so that the listener below is still called. A
                // failed LOGIN may have no response to fill.
                if (res != null) {
                    res.putOpt("add_partner_user_info", partnerUserInfos);
                }
            } catch (JSONException e) {
                // NOPE
            }
            // The listener gets the server result with the interactively logged-in partner's id
            // and email, not those of the rechecked partners.
            listener.onResult(pendingResult, this.partner.getUserId(), this.partner.getEmail());
            return;
        }

        MocaaSDKImp sdk = MocaaSDK.getSdk();

        // Each rechecked provider becomes the SDK's pending auth before its login starts.
        final BaseAuth provider = checkList.get(index);

        //임시 프로바이더 설정
        sdk.setPendingAuth(provider);

        //로그인 정보 체크
        MocaaLog.logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "provider:" + provider.getAuthType());

        if (this.partner.getAuthType() == provider.getAuthType()) {
            checkNextPartner(checkList, index + 1);
        } else {
            final String partnerUserId = provider.getUserId();
            // Facebook ids are compared as comma-separated lists, other types by exact string
            // equality; partnerUserId is captured before login so the stored id is compared with
            // the one the login returns.
            final String[] facebookUserIds = provider.getAuthType() == LoginProviderType.FACEBOOK ? provider.getUserId().split(",") : null;
            provider.setPersistLogin(true);

            provider.login(this.activity, new MocaaListener.LoginResultListener() {
                // Copy of index; ++position passes index + 1 to the next call.
                int position = index;

                @Override
                public void onResult(MocaaAuthResult loginResult, String userId, String email, String ext) {
                    // 자동로그인 불가능한 경우 로그인 실패로 처리
                    if (loginResult.getAuthResultCode() == 1) {
                        if (facebookUserIds != null) {
                            final List<String> before = Arrays.asList(facebookUserIds);
                            final List<String> after = Arrays.asList(userId.split(","));

                            // Matches when any id returned now appears in the stored list; for
                            // example stored 11,22 and returned 22,33 share 22, so the provider is
                            // kept.
                            boolean isPartnerMatching = containsAnyUserId(before, after);
                            if (!isPartnerMatching) {
                                // A mismatched provider is logged out without waiting for the
                                // callback, and the recursion continues at once.
                                provider.logout(activity, new MocaaListener.LogoutResultListener() {
                                    @Override
                                    public void onResult(MocaaAuthResult logoutResult) {
                                    }
                                });

                                failPartnerList.add(provider);
                            }
                        } else if (!partnerUserId.equals(userId)) {
                            provider.logout(activity, new MocaaListener.LogoutResultListener() {
                                @Override
                                public void onResult(MocaaAuthResult logoutResult) {

                                }
                            });

                            failPartnerList.add(provider);
                        }

                        MocaaLog.logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "provider.getUserId:" + provider.getUserId() + " result:" + userId);
                    } else {
                        // Any auth result other than 1 counts as failed, without a logout.
                        failPartnerList.add(provider);
                    }

                    checkNextPartner(checkList, ++position);
                }
            });
        }
    }

    /**
     * True as soon as one element of target is found in source; an empty target gives false.
     */
    private boolean containsAnyUserId(final List<String> source, final List<String> target) {
        boolean contains = false;

        for (String next : target) {
            if (source.contains(next)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    private JSONObject buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();
        String partnerCode = this.partner.getPartnerCode();
        // With a service user id the two ids are joined, for example service id s1 and user id u9
        // give s1,u9; otherwise only the user id is sent.
        String partnerUserId = (this.partner.getServiceUserId() == null)
                ? this.partner.getUserId()
                : String.format("%s,%s", this.partner.getServiceUserId(), this.partner.getUserId());
        String partnerAccessToken = this.partner.getToken(this.activity);
        String clientIp = MocaaDevice.getClientIp(this.activity);
        String email = this.partner.getEmail();
        String partnerStoreType = config.getStoreTypeName();

        JSONObject body = new JSONObject();
        body.put("service_code", JsonValues.wrap(serviceCode));
        body.put("store_type", JsonValues.wrap(partnerStoreType));
        body.put("partner_code", JsonValues.wrap(partnerCode));
        body.put("partner_user_id", JsonValues.wrap(partnerUserId));
        body.put("partner_user_token", JsonValues.wrap(partnerAccessToken));
        body.put("client_ip", JsonValues.wrap(clientIp));

        JSONObject paramObject = new JSONObject();
        paramObject.put("uuid", JsonValues.wrap(MocaaDevice.getUUID(this.activity)));
        paramObject.put("email", JsonValues.wrap(email));
        paramObject.put("os_type", JsonValues.wrap(MocaaDevice.getOSType()));
        paramObject.put("country", JsonValues.wrap(MocaaDevice.getCountryCode()));
        paramObject.put("language", JsonValues.wrap(MocaaDevice.getLanguageCode()));
        paramObject.put("adid", JsonValues.wrap(MocaaDevice.getAdvertisingId()));

        // setupParams lets the partner add its own fields to params before params is attached to
        // the body.
        this.partner.setupParams(paramObject);
        body.put("params", paramObject);

        return body;
    }

    /**
     * Reads the stored multi-login partners; an empty list reports pendingResult at once with an
     * empty add_partner_user_info, otherwise the recheck starts at index 0.
     */
    private void restoreMultiLogin() {
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        Vector<BaseAuth> multiLogin = config.getMultiLogin(this.activity); //auth  멀티로그인 리스트 처리

        if (multiLogin.isEmpty()) {
            try {
                if (pendingResult.getResponse() != null) {
                    pendingResult.getResponse().putOpt("add_partner_user_info", new org.json.JSONArray());
                }
            } catch (org.json.JSONException e) {
                // NOPE
            }
            listener.onResult(pendingResult, this.partner.getUserId(), this.partner.getEmail());
            return;
        }

        multiLoginList = multiLogin;
        checkNextPartner(multiLoginList, 0);
    }

    @Override
    protected void start() {
        try {
            // The interactive login runs with persist-login off, while checkNextPartner turns it
            // on for each recheck.
            this.partner.setPersistLogin(false);

            this.partner.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult loginResult, String userId, String email, String displayName) {
                    final MocaaSDKImp sdk = MocaaSDK.getSdk();
                    if (loginResult.getAuthResultCode() == 1) {

                        // After the partner login succeeds the agreement check decides: result
                        // code 1 sets STATUS_NEED_ACCESSTOKEN, anything else logs the partner out,
                        // clears the SDK login and passes the agreement result to the listener.
                        AgreementDialog dialog = new AgreementDialog();
                        dialog.check(activity, partner.getPartnerCode(), partner.getUserId(), MocaaSDK.getUUID(), new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(MocaaApiResult apiResult) {
                                if (apiResult.getResultCode() == 1) {
                                    setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                                } else {
                                    partner.logout(activity, new MocaaListener.LogoutResultListener() {
                                        @Override
                                        public void onResult(MocaaAuthResult logoutResult) {
                                            sdk.clearLogin(false);
                                            listener.onResult(apiResult, null, null);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A failed partner login reports its own code and error object, then
                        // clears the SDK login.
                        listener.onResult(MocaaApiResult.resultFromError(loginResult.getAuthResultCode(), loginResult.getErrorObject()), null, null);
                        sdk.clearLogin(false);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the login are reported as 100103.
            listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }

    @Override
    protected void onRequestFailed(int statusCode, String jsonResponse, Exception exception) {
        if (listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, jsonResponse, exception);
            listener.onResult(result, null, null);
        }
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUri = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.LOGIN);
            String jsonRequest = buildRequestBody().toString();
            String accessToken = getAccessTokenManager().getAccessToken();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUri, accessToken);
            HttpRequester requester = new HttpRequester();

            requester.request(connection, jsonRequest, new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpResponseCode, String jsonResponse, Exception exception) {
                    // A 401 expires the token and sets STATUS_NEED_ACCESSTOKEN without calling the
                    // listener.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpResponseCode) {
                        getAccessTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = httpResponseCode;
                        // Class-qualified because the callback's exception parameter shadows the
                        // field.
                        LoginTask.this.exception = exception;
                        responseBody = jsonResponse;

                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions before the request is sent are reported as 100103.
            listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }

    @Override
    protected void deliverResult() {
        final MocaaSDKImp sdk = MocaaSDK.getSdk();

        try {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
            // Stays true unless the result code is 1 and the response's return_code is 1; optInt
            // yields 0 when return_code is missing, which counts as failure.
            boolean loginFailed = true;

            final String partnerId = this.partner.getUserId();
            final String partnerEmail = this.partner.getEmail();
            final String partnerName = this.partner.getDisplayName();

            if (result.getResultCode() == 1) {
                final int returnCode = result.getResponse().optInt("return_code");

                if (1 == returnCode) {
                    loginFailed = false;

                    try {
                        JSONObject response = result.getResponse();
                        JSONObject userInfo = new JSONObject();

                        userInfo.put("user_id", partnerId);
                        userInfo.put("email", partnerEmail);
                        userInfo.put("display_name", partnerName);

                        // On success the partner's user id, email and display name are added to
                        // the response as thirdparty_user_info.
                        response.put("thirdparty_user_info", userInfo);
                        result.setResponse(response);
                    } catch (JSONException e) {
                        // NOPE
                    }
                }
            }

            int cachedGameAccountNo = -1;
            String receivedPinId = "";

            if (!loginFailed) {
                // optInt gives 0 and optString an empty string when the response lacks these
                // fields.
                cachedGameAccountNo = result.getResponse().optInt("game_account_no");
                receivedPinId = result.getResponse().optString("pin_id");
                SdkConfig config = sdk.getConfig();

                //멀티로그인이 활성화 되어있을때, 이전상태의 멀티로그인을 로그아웃 한다.
                if (sdk.getConfig().getAllowMultiAuth() && config.getLastLoginGameAccountNo() != cachedGameAccountNo) {
                    // Runs only when the account number differs from the last login's; every
                    // authenticated stored partner is disconnected without waiting for results,
                    // then the list is cleared.
                    Vector<BaseAuth> multiAuthVector = sdk.getConfig().getMultiLogin(activity);

                    if (!multiAuthVector.isEmpty()) {
                        for (BaseAuth auth : multiAuthVector) {
                            if (auth.getStatus() == BaseAuth.AuthStatus.Authenticated) {
                                auth.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                                    @Override
                                    public void onResult(MocaaAuthResult disconnectResult) {

                                    }
                                });
                            }
                        }
                    }
                    sdk.getConfig().clearMultiLogin();
                }

                //마지막 로그인 정보 설정
                config.setLastLoginAuthType(this.partner.getAuthType());
                // Updated only after the comparison above, which needs the previous account
                // number.
                config.setLastLoginGameAccountNo(cachedGameAccountNo);

                sdk.setReferer(receivedPinId);
                sdk.setGameAccountNo(cachedGameAccountNo);
                // With multi-auth on, the newly logged-in partner is added to the list after any
                // clearing above.
                if (sdk.getConfig().getAllowMultiAuth()) {
                    //로그인 성공시 멀티로그인 리스트에 추가함.
                    config.addMultiLogin(this.partner);
                    config.setWasLogin(true);
                }
            }

            // A failed server login logs out a partner that is still authenticated, without
            // waiting for the result.
            if (loginFailed && (this.partner.getStatus() == BaseAuth.AuthStatus.Authenticated)) {
                this.partner.logout(activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult logoutResult) {

                    }
                });
            }

            // With multi-auth on, even a failed login goes through restoreMultiLogin before the
            // listener is called; otherwise the result gets an empty add_partner_user_info and is
            // reported now.
            if (sdk.getConfig().getAllowMultiAuth()) {
                this.pendingResult = result;
                restoreMultiLogin();
            } else {
                try {
                    if (result.getResponse() != null) {
                        result.getResponse().putOpt("add_partner_user_info", new org.json.JSONArray());
                    }
                } catch (org.json.JSONException e) {
                    // ignore
                }
                this.listener.onResult(result, partnerId, partnerEmail);
            }
        } catch (Exception e) {
            // Any exception in this method is reported as 100206 with the exception as JSON, and
            // the inner catch keeps a second failure from escaping.
            try {
                if (this.listener != null) {
                    MocaaApiResult result = MocaaApiResult.resultFromError(100206, MocaaUtils.exceptionToJson(e, null).toString());
                    this.listener.onResult(result, null, null);
                }
            } catch (Exception e2) {
            }
        }
    }
}

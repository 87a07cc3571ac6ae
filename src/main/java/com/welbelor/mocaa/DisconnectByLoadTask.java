/*
 * Loads another game account for the current login, either by switching to the pending target
 * partner locally or, for a guest, by first asking the server to disconnect. start() picks the
 * path by comparing the target partner's load account number with gameAccountNo; the guest path
 * sets STATUS_NEED_ACCESSTOKEN, the same status the 401 handler sets, and sendRequest posts
 * buildRequestBody to the DISCONNECT_BY_LOAD endpoint. The HTTP callback stores the status, body
 * and exception in fields that deliverResult later reads. Both switch paths end the same way: set
 * the game account number and referer, log out every multi-login provider one after another, then
 * replace the list with the target and promote it.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class DisconnectByLoadTask extends ApiRequestTask{

    private Activity activity;
    private BaseAuth currentPartner;    //현재로그인한 partner
    private BaseAuth targetPartner;    //로드할 partner
    private MocaaListener.LoadPartnerListener loadListener;
    private int gameAccountNo; //로드할 게임어카운트 번호

    /**
     * Filled by the HTTP callback in sendRequest and read back by deliverResult to build the API
     * result.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;

    public DisconnectByLoadTask(final Activity activity, final int gameAccountNo, final BaseAuth currentPartner,
                                final BaseAuth targetPartner, final MocaaListener.LoadPartnerListener loadListener) {
        this.activity = activity;
        this.gameAccountNo = gameAccountNo;
        this.currentPartner = currentPartner;
        this.targetPartner = targetPartner;
        this.loadListener = loadListener;
    }

    /**
     * Logs out providers[index] and recurses with index + 1 from its callback, so the logouts run
     * strictly one after another. Each logout result is ignored, and once the index passes the end
     * the resultListener gets success; an empty vector succeeds at once because 0 > -1.
     */
    private void logoutPartnersInOrder(final Activity activity, final Vector<BaseAuth> providers, final int index, final MocaaListener.LogoutResultListener resultListener) {
        if (index > providers.size() - 1)
        {
            resultListener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        BaseAuth provider = providers.get(index);
        provider.logout(this.activity, new MocaaListener.LogoutResultListener() {
            int position = index;

            @Override
            public void onResult(MocaaAuthResult logoutResult) {
                logoutPartnersInOrder(activity, providers, ++position, resultListener);
            }
        });
    }

    /**
     * Builds the body from SDK state, not from this task's fields: the primary auth supplies
     * partner_code and partner_user_id, and game_account_no is the config's last-login account
     * rather than gameAccountNo.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();
        BaseAuth partner = sdk.getPrimaryAuth();
        String serviceCode = config.getServiceCode();
        int lastLoginGameAccountNo = sdk.getConfig().getLastLoginGameAccountNo();
        String clientIp = MocaaDevice.getClientIp(activity);
        String storeType = config.getStoreTypeName();

        String partnerCode = partner.getPartnerCode();
        String partnerUserId = partner.getUserId();

        JSONObject body = new JSONObject();
        body.put("service_code", JsonValues.wrap(serviceCode));
        body.put("store_type", JsonValues.wrap(storeType));
        body.put("game_account_no", lastLoginGameAccountNo);
        body.put("partner_code", partnerCode);
        body.put("partner_user_id", partnerUserId);
        body.put("params", "");
        body.put("client_ip", JsonValues.wrap(clientIp));

        return body.toString();
    }

    @Override
    protected void start() {

        // Four outcomes: a target on the same account as the last login, no target (100205), a
        // target whose load account matches (switch now, or go to the server first for a guest),
        // otherwise 100203.
        final MocaaSDKImp sdk = MocaaSDK.getSdk();

        //게임어카운트 번호가 같은 경우 로그아웃 처리한다.
        if(targetPartner != null && sdk.getConfig().getLastLoginGameAccountNo() == gameAccountNo)
        {
            // The pending partner is logged out and released, and the listener gets success once.
            targetPartner.logout(activity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult logoutResult) {
                    sdk.releasePartner();

                    loadListener.onResult(MocaaResult.Success);
                }
            });
            return;
        }

        // A null target lands here whatever the account number, because the first branch needs a
        // non-null target.
        if(targetPartner == null) {
            sdk.releasePartner();
            loadListener.onResult(MocaaResult.resultFromErrorCode(100205));
            return;
        }

        if(targetPartner.getLoadAccountNo() == gameAccountNo)
        {
            // A guest current partner does not switch here; it sets STATUS_NEED_ACCESSTOKEN, and
            // the switch happens in deliverResult once the server reports success.
            if(currentPartner.getAuthType() == LoginProviderType.GUEST)
                setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
            else
            {
                //게임계정번호 설정
                sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
                // Both the config's last-login number and the SDK's game account number are set
                // before any provider is logged out.
                sdk.setGameAccountNo(gameAccountNo);

                //refer설정
                if(!TextUtils.isEmpty(targetPartner.getLoadPinId()))
                    sdk.setReferer(targetPartner.getLoadPinId());

                //모든 프로바이더 로그아웃
                Vector<BaseAuth> providers = sdk.getConfig().getMultiLogin(activity);
                // The providers vector is read before clearMultiLogin, so the chain walks the old
                // entries; the list is cleared, the target added and promoted only in the final
                // callback.
                logoutPartnersInOrder(activity, providers, 0, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult logoutResult) {
                        //멀티로그인 로그아웃
                        sdk.getConfig().clearMultiLogin();

                        //로드한 테겟 어카운트를 멀티로그인에 추가하고 임시 프로바이더를 배열에 포함시킨다
                        sdk.getConfig().addMultiLogin(targetPartner);

                        //임시 프로바이더를 메인으로 변경한다
                        sdk.promotePartner();

                        loadListener.onResult(MocaaResult.Success);
                    }
                });
            }
        }
        else
        {
            //기존 연결한 partner와 로드한 partner가 다를경우 해당 partner에서 제거함.
            sdk.releasePartner();
            // Error 100203 when the target was loaded for a different game account than
            // gameAccountNo; the pending partner is released first.
            loadListener.onResult(MocaaResult.resultFromErrorCode(100203));
        }
    }

    @Override
     protected void onRequestFailed(int statusCode, String jsonResponse, Exception exception) {
        // Reports the HTTP status and exception through the load listener via
        // MocaaResult.resultFromError.
        if (loadListener != null) {
            loadListener.onResult(MocaaResult.resultFromError(statusCode, exception));
        }
    }

    @Override
    protected void sendRequest() {
        // Any exception while building the URL, body, token or connection goes straight to the
        // listener via resultFromException, and no status is set.
        try {
            String requestUri = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DISCONNECT_BY_LOAD);
            String jsonRequest = buildRequestBody();
            String accessToken = getAccessTokenManager().getAccessToken();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUri, accessToken);
            HttpRequester requester = new HttpRequester();

            requester.request(connection, jsonRequest, new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpResponseCode, String jsonResponse, Exception exception) {
                    // A 401 expires the cached token and sets STATUS_NEED_ACCESSTOKEN instead of
                    // storing a result.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpResponseCode) {
                        getAccessTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = httpResponseCode;
                        responseBody = jsonResponse;
                        // Qualified with the class name because the callback parameter exception
                        // shadows the field.
                        DisconnectByLoadTask.this.exception = exception;

                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            loadListener.onResult(MocaaResult.resultFromException(e));
        }
    }

    @Override
    protected void deliverResult() {

        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);

        // Success needs both the result code and the server's return code to be 1; for example
        // result code 1 with return code 0 releases the pending partner and reports 100206.
        boolean isSuccess = (result.getResultCode() == 1 &&
                1 == result.getServerReturnCode());

        if (isSuccess)
        {

            //게임계정번호 설정
            sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
            sdk.setGameAccountNo(gameAccountNo);

            //refer설정
            if(!TextUtils.isEmpty(targetPartner.getLoadPinId()))
                sdk.setReferer(targetPartner.getLoadPinId());

            //모든 프로바이더 로그아웃
            Vector<BaseAuth> providers = sdk.getConfig().getMultiLogin(activity);
            logoutPartnersInOrder(activity, providers, 0, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult logoutResult) {
                    //멀티로그인 로그아웃
                    sdk.getConfig().clearMultiLogin();

                    //로드한 테겟 어카운트를 멀티로그인에 추가하고 임시 프로바이더를 배열에 포함시킨다
                    sdk.getConfig().addMultiLogin(targetPartner);

                    //임시 프로바이더를 메인으로 변경한다
                    sdk.promotePartner();

                    loadListener.onResult(MocaaResult.Success);
                }
            });
        }else
        {
            //실패했을경우 임시 프로바이더 제거
            sdk.releasePartner();
            // The failure code is fixed at 100206 and carries the stored exception, not the
            // server's return code.
            loadListener.onResult(MocaaResult.resultFromError(100206, exception));
        }
    }
}

/*
 * Logs a game account out on both the server and its login providers, as a task whose start,
 * sendRequest and deliverResult steps are moved along by status values passed to setStatus. In
 * single-auth configs, start logs out the primary provider before any request is made; in
 * multi-auth configs it goes straight to the request. sendRequest posts a JSON body to the logout
 * endpoint and stores the HTTP outcome in fields. deliverResult turns those fields into a
 * MocaaApiResult, logs out providers and clears SDK state, and then calls the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutTask extends ApiRequestTask {
    /**
     * These three fields are written only by sendRequest's callback on a non-401 reply and read by
     * deliverResult, so deliverResult depends on that callback having run first.
     */
    private int httpStatus;
    private Exception exception;
    private String responseBody;
    private Activity activity;
    private MocaaListener.ApiListener   listener;
    private int gameAccountNo;
    /**
     * When null, a multi-auth logout signs out every stored auth; when set, only this handler's
     * auth is removed and the others stay. It is not used in single-auth mode.
     */
    private BaseAuth authHandler = null;

	/**
	 * 생성자.
	 * @param listener	로그아웃 결과 콜백.
	 */
    public LogoutTask(Activity activity, int gameAccountNo, BaseAuth authHandler, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
        this.authHandler = authHandler;
    }

    /**
     * Leaves authHandler null, so a multi-auth logout covers all stored auths.
     */
    public LogoutTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * Logs out authList entries one at a time, starting the next only from the previous one's
     * callback, and ignores each result. For a list of 2: index 0 logs out entry 0, its callback
     * recurses with 1, and index 2 then reports success. An empty list reports success at once.
     */
    private void logoutChain(final Activity activity, final Vector<BaseAuth> authList, final int index, final MocaaListener.LogoutResultListener listener) {
        if(index > authList.size() -1) {
            MocaaAuthResult success = MocaaAuthResult.resultFromSuccess();
            listener.onResult(success);
            return;
        }

        authList.get(index).logout(this.activity, new MocaaListener.LogoutResultListener() {
            // A mutable copy of index, because the final parameter cannot be incremented inside
            // the anonymous listener.
            int currentIndex = index;

            @Override
            public void onResult(MocaaAuthResult result) {
                logoutChain(activity, authList, ++currentIndex, listener);
            }
        });
    }

	/**
	 * 로그아웃 서버연동에서 사용하는 요청 본문을 만든다.
     *
     * @return JSON 문자열.
	 */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

    	// parse data.
        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(this.activity);
        String storeType = config.getStoreTypeName();

    	// make post body.
        JSONObject body = new JSONObject();
        body.put("service_code", JsonValues.toJsonValue(serviceCode));
        body.put("store_type",  JsonValues.toJsonValue(storeType));
        // game_account_no is sent as a number and params as an empty string; the string values go
        // through JsonValues.toJsonValue.
        body.put("game_account_no", this.gameAccountNo);
        body.put("params", "");
        body.put("client_ip", JsonValues.toJsonValue(clientIp));
        
        return body.toString();
    }
    
	@Override
	protected void start() {
        try {
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            // Only in single-auth mode is the provider logged out before the server call. In
            // multi-auth mode, provider logouts wait until deliverResult.
            if(sdk.getConfig().getAllowMultiAuth() == false) {
                BaseAuth primaryAuth = sdk.getPrimaryAuth();

                primaryAuth.logout(this.activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        // A provider result code other than 1 ends the task with that code and
                        // error object, and the server is never contacted.
                        if (result.getAuthResultCode() != 1) {
                            listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
                        }
                        else {
                            setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        }
                    }
                });
            }
            else {
                setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
            }

        } catch (Exception e) {
            // Any exception thrown while starting is reported with code 100103.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
	}

	@Override
	protected void onRequestFailed(int httpStatus,String responseBody, Exception exception) {
        if (null != listener) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, exception));
        }
	}

	@Override
	protected void sendRequest() {
        try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.LOGOUT);
            String jsonInput = buildRequestBody();

            // The access token comes from the base task's token manager, and it is marked expired
            // below on a 401 reply.
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, super.getAccessTokenManager().getAccessToken());

            HttpRequester requester = new HttpRequester();
            requester.request(conn, jsonInput, new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus,String responseBody, Exception exception) {
                    ApiStatus nextStatus;
                    // On 401 the stored result fields are left untouched, and the task returns to
                    // the same status that start sets, instead of reporting.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        // 액세스토큰에 에러가 있는 경우.
                        getAccessTokenManager().expiredAccessToken();
                        nextStatus = ApiStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // 액세스토큰에 에러가 없는 경우. 모두 결과를 그대로 호출자에게 넘겨준다.
                        LogoutTask.this.httpStatus = httpStatus;
                        LogoutTask.this.responseBody = responseBody;
                        LogoutTask.this.exception = exception;
                        nextStatus = ApiStatus.STATUS_CALLBACK;
                    }
                    setStatus(nextStatus);
                }
            });

        } catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
	}
	
	@Override
	protected void deliverResult() {
        // For example, status 200 with a JSON body gives code 1, 500 gives 100102, and an
        // exception gives 100105.
        final MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.exception);
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        if(sdk.getConfig().getAllowMultiAuth() == false) {
            sdk.logout();

            listener.onResult(apiResult);
        }
        else {
            final Vector<BaseAuth> multiLogin = sdk.getConfig().getMultiLogin(this.activity);
            // An empty multi-login list is reported as error 100206, and no provider or SDK logout
            // happens.
            if(multiLogin.size() < 1) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(100206));
                return;
            }

            if(this.authHandler == null) {
                // After the whole chain finishes, the stored list and pending auth are cleared and
                // the server result is reported, whatever each provider returned.
                logoutChain(this.activity, multiLogin, 0, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        sdk.getConfig().clearMultiLogin();
                        sdk.logout();
                        sdk.setPendingAuth(null);
                        listener.onResult(apiResult);
                    }
                });
            }
            else {
                this.authHandler.logout(this.activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        // Finds the first stored auth with the handler's auth type, removes that
                        // position from multiLogin and saves the list. If no type matches, the
                        // list is left unchanged.
                        Vector<BaseAuth> authList = sdk.getConfig().getMultiLogin(activity);
                        int idx = 0;
                        for(BaseAuth auth : authList) {
                            if(auth.getAuthType() == authHandler.getAuthType()) {
                                multiLogin.remove(idx);
                                sdk.getConfig().setMultiLogin(multiLogin);
                                break;
                            }
                            idx++;
                        }

                        JSONObject response = null;
                        // With no auths left, the SDK is fully logged out and is_remain_auth is
                        // false. Otherwise is_remain_auth is true.
                        if(multiLogin.size() < 1) {
                            sdk.logout();
                            sdk.setPendingAuth(null);

                            try {
                                response = apiResult.getResponse();
                                // The response is null unless the server call produced JSON (code
                                // 1), so the flag is added only on success.
                                if (response != null) {
                                    response.put("is_remain_auth", false);
                                }
                            }
                            catch (JSONException e) {
                                listener.onResult(apiResult);
                                return;
                            }
                        }
                        else {
                            // The last remaining entry becomes primary; for example, [GOOGLE,
                            // KAKAO, LINE] minus KAKAO makes LINE primary.
                            BaseAuth newPrimary = multiLogin.get(multiLogin.size() -1);
                            sdk.setPrimaryAuth(newPrimary);
                            sdk.getConfig().setLastLoginAuthType(newPrimary.getAuthType());

                            try {
                                response = apiResult.getResponse();
                                if (response != null) {
                                    response.put("is_remain_auth", true);
                                }
                            }
                            catch (JSONException e) {
                                listener.onResult(apiResult);
                                return;
                            }

                        }

                        try {
                            apiResult.setResponse(response);
                        }
                        catch (Exception e) {}

                        listener.onResult(apiResult);
                        return;
                    }
                });
            }
        }

	}

}

/*
 * Posts a Play Games sign-out record to the server with the service code and store type from
 * SdkConfig, the app id, partner user id and player id given to the constructor, and the client
 * IP. The reply callback handles HTTP 401 by expiring the access token and setting
 * NEED_ACCESSTOKEN. Any other reply is stored and the status set to CALLBACK. deliverResult turns
 * the stored fields into a MocaaApiResult and passes it to the listener unchanged.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PlayGameSignOutTask extends ApiRequestTask {

    /**
     * Fixed at construction; unlike the sign-in record, no partner token or auth code is sent.
     */
    private final String appId;

    private final String partnerUserId;

    private final String playerId;

    /**
     * sendRequest's catch and deliverResult call it without a null check, so it has to be
     * non-null; only onRequestFailed checks.
     */
    private MocaaListener.ApiListener listener;
    private Activity activity;


    public PlayGameSignOutTask(Activity activity, String appId,
                              String partnerUserId, String playerId,
                              MocaaListener.ApiListener listener) {

            this.activity = activity;
            this.appId = appId;

            this.partnerUserId = partnerUserId;

            this.playerId = playerId;

            this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
            SdkConfig config = MocaaSDK.getSdk().getConfig();
            String serviceCode = config.getServiceCode();
            String storeType = config.getStoreTypeName();

            String clientIp = null != activity ? MocaaDevice.getClientIp(activity) : "0.0.0.0";

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("service_code", JsonValues.toJsonValue(serviceCode));
            jsonRequest.put("store_type", JsonValues.toJsonValue(storeType));

            jsonRequest.put("app_id", JsonValues.toJsonValue(appId));

            jsonRequest.put("partner_user_id", JsonValues.toJsonValue(partnerUserId));

            jsonRequest.put("player_id", JsonValues.toJsonValue(playerId));

            // params is always an empty string.
            jsonRequest.put("params", "");
            jsonRequest.put("client_ip", JsonValues.toJsonValue(clientIp));

            return jsonRequest.toString();
    }

    private int httpStatus;
    private String responseBody;
    private Exception error;

    @Override
    protected void onRequestFailed(int status, String responseBody, Exception error) {
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromHttpResult(status, responseBody, error));
            }
    }

    @Override
    protected void sendRequest() {

            try {
                // HTTP Request Address
                String requestAddr = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT);

                // Request Json String
                String jsonString = buildRequestBody();

                // Create Connection
                HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(requestAddr, getAccessTokenManager().getAccessToken());

                // Request
                HttpRequester requester = new HttpRequester();
                requester.request(conn, jsonString, new HttpRequester.RequestCallback() {

                    @Override
                    public void onRequestResult(int httpStatus, String responseBody, Exception error) {

                        // On 401 the reply is dropped; only the token state and the status change.
                        if(HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                            getAccessTokenManager().expiredAccessToken();
                            setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        } else {
                            // The fields are filled before setStatus, so deliverResult reads this
                            // reply's values.
                            PlayGameSignOutTask.this.httpStatus = httpStatus;
                            PlayGameSignOutTask.this.responseBody = responseBody;
                            PlayGameSignOutTask.this.error = error;
                            setStatus(ApiStatus.STATUS_CALLBACK);
                        }
                    }
                });
            } catch (Exception ex) {
                // Any exception while building the body or opening the connection is reported as
                // code 100103 with that exception.
                listener.onResult(MocaaApiResult.resultFromError(100103, ex));
            }
    }

    @Override
    protected void deliverResult() {

        // Unlike the sign-in task, no request values are added to the response, whatever the
        // server return code.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
        listener.onResult(result);
    }
}

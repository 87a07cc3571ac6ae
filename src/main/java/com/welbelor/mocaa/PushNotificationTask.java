/*
 * Sends the device's push registration id, UUID, store type and an identity key to the push
 * notification endpoint and hands the server's reply to an ApiListener. sendRequest builds the
 * body and posts it with the stored access token; on a 401 it expires the token and sets
 * STATUS_NEED_ACCESSTOKEN, and any other reply is saved in fields so that STATUS_CALLBACK lets
 * deliverResult pass it on unchanged.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PushNotificationTask extends ApiRequestTask {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Sent as identity_key without JsonValues.wrap, so with org.json a null key leaves
     * identity_key out of the body.
     */
    private final String identityKey;
    private int statusCode;
    private String responseBody;
    private Exception exception;

    public PushNotificationTask(final Activity activity, final String identityKey, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;

        this.identityKey = identityKey;
    }

    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        // The device token is read from the push manager each time the body is built.
        String deviceToken = sdk.getPushManager().getRegistrationId();
        String serviceCode = config.getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);

        JSONObject jsonObject = new JSONObject();

        // service_code is also put without JsonValues.wrap, unlike the other fields.
        jsonObject.put("service_code", serviceCode);
        jsonObject.put("uuid", JsonValues.wrap(uuid));
        jsonObject.put("device_token", JsonValues.wrap(deviceToken));
        jsonObject.put("store_type", JsonValues.wrap(config.getStoreTypeName()));
        jsonObject.put("identity_key", this.identityKey);

        return jsonObject.toString();
    }

    @Override
    protected void onRequestFailed(int statusCode, String jsonResponse, Exception exception) {
        if (listener != null) {
            // A failed request becomes an ApiResult the same way as a normal reply; with a null
            // listener it is dropped.
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, jsonResponse, exception);
            listener.onResult(result);
        }
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUri = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.GET_PUSH_NOTIFICATION);
            String jsonRequest = buildRequestBody();
            String accessToken = getAccessTokenManager().getAccessToken();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUri, accessToken);
            HttpRequester requester = new HttpRequester();

            requester.request(connection, jsonRequest, new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpResponseCode, String jsonResponse, Exception exception) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpResponseCode) {
                        getAccessTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        statusCode = httpResponseCode;
                        responseBody = jsonResponse;
                        // Class-qualified because the callback parameter exception shadows the
                        // field.
                        PushNotificationTask.this.exception = exception;

                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Errors before the request is sent, such as a JSONException while building the body,
            // are reported as 100103.
            if (listener != null) {
                MocaaApiResult result = MocaaApiResult.resultFromError(100103, e);
                listener.onResult(result);
            }
        }
    }

    @Override
    protected void deliverResult() {
        if (listener == null) {
            return;
        }
        // No return-code check: the listener receives whatever resultFromHttpResult builds from
        // the saved status, body and exception.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        listener.onResult(result);
    }
};

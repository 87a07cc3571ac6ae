/*
 * Registers this device with the server: sendRequest collects the push manager's registration id,
 * SDK config values and device details into one JSON body and posts it to the device registration
 * endpoint with the current access token. The reply callback handles HTTP 401 by expiring the
 * access token and setting the NEED_ACCESSTOKEN status. Any other reply is stored in fields and
 * the status set to CALLBACK, and deliverResult turns those fields into a MocaaApiResult for the
 * listener. onRequestFailed hands a failed HTTP result straight to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistrationTask extends ApiRequestTask {

    private Activity activity;
    private MocaaListener.ApiListener listener;

    public DeviceRegistrationTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reads the SDK singleton's config, push manager and device details at call time, so the body
     * reflects their current values; any JSONException from a put reaches sendRequest's catch.
     */
    private String buildRequestBody() throws JSONException {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        String device_token = sdk.getPushManager().getRegistrationId();
        String store_type = config.getStoreTypeName();
        String uuid = MocaaDevice.getUUID(activity);
        String service_code = config.getServiceCode();
        String os_type = MocaaDevice.getOSType();
        String time_zone = MocaaDevice.getTimezone();
        String language = MocaaDevice.getLanguageCode();
        String country = MocaaDevice.getCountryCode();
        String device_model = MocaaDevice.getModelName();
        String os_version = MocaaDevice.getOSVersion();
        // The SDK version here and pns_type below are fixed literals in the body rather than
        // values read from config.
        String sdk_version = "3.3.8";
        String app_ver = config.getAppVersion();
        String client_ip = MocaaDevice.getClientIp(activity);
        String pns_type = "gcm";

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("device_token", JsonValues.toJsonValue(device_token));
        jsonRequest.put("store_type", JsonValues.toJsonValue(store_type));
        jsonRequest.put("uuid", JsonValues.toJsonValue(uuid));
        jsonRequest.put("service_code", JsonValues.toJsonValue(service_code));
        jsonRequest.put("os_type", JsonValues.toJsonValue(os_type));
        jsonRequest.put("time_zone", JsonValues.toJsonValue(time_zone));
        jsonRequest.put("language", JsonValues.toJsonValue(language));
        jsonRequest.put("country", JsonValues.toJsonValue(country));
        jsonRequest.put("device_model", JsonValues.toJsonValue(device_model));
        jsonRequest.put("os_version", JsonValues.toJsonValue(os_version));
        jsonRequest.put("sdk_version", JsonValues.toJsonValue(sdk_version));
        jsonRequest.put("app_version", JsonValues.toJsonValue(app_ver));
        // Unlike every other key, params and pns_type are put without JsonValues.toJsonValue;
        // params is always an empty string.
        jsonRequest.put("params", "");
        jsonRequest.put("client_ip", JsonValues.toJsonValue(client_ip));
        jsonRequest.put("pns_type", pns_type);

        return jsonRequest.toString();
    }

    /**
     * Written by the request callback and read by deliverResult; they keep their defaults of 0,
     * null and null until a non-401 reply arrives.
     */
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
            String requestAddr = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.REGIST_DEVICE);

            // Request Json String
            String jsonString = buildRequestBody();

            // Create Connection
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(requestAddr, getAccessTokenManager().getAccessToken());

            // Request
            HttpRequester requester = new HttpRequester();
            requester.request(conn, jsonString, new HttpRequester.RequestCallback() {

                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception error) {

                    // A 401 leaves the reply fields untouched, so nothing is built from this
                    // reply; expiring the token and changing the status are its only effects.
                    if(HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getAccessTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        return;
                    }

                    // The fields are filled before setStatus, so deliverResult, which reads them,
                    // sees this reply's values.
                    DeviceRegistrationTask.this.httpStatus = httpStatus;
                    DeviceRegistrationTask.this.responseBody = responseBody;
                    DeviceRegistrationTask.this.error = error;

                    setStatus(ApiStatus.STATUS_CALLBACK);
                }
            });
        } catch (Exception e) {
            // Any exception while building the body, creating the connection or starting the
            // request is reported as code 100103 with that exception, but only when a listener is
            // set.
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(100103, e));
            }
        }
    }

    @Override
    protected void deliverResult() {
        // resultFromHttpResult alone decides success from the stored status, body and error; this
        // task adds nothing to the response.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
        if (listener != null) {
            listener.onResult(result);
        }
    }
}

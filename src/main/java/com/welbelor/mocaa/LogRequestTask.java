/*
 * Sends one log entry to the platform or game log endpoint and passes the server's result to an
 * ApiListener. The constructor chosen fixes the content form, a plain string or a JSONObject, with
 * the other left null, and buildRequestBody switches on which one is set. sendRequest posts the
 * body with the stored access token; a 401 expires the token and sets STATUS_NEED_ACCESSTOKEN,
 * while any other reply is kept in fields and STATUS_CALLBACK lets deliverResult wrap it
 * unchanged.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class LogRequestTask extends ApiRequestTask {

    /**
     * Selects the endpoint in sendRequest: Platform maps to LOG_PLATFORM and every other value to
     * LOG_GAME.
     */
    public enum LogTarget {
        Platform,
        Game,
    }

    private Activity activity;
    private LogTarget target;
    private MocaaListener.ApiListener listener;


    private final String primaryCode;
    private final String secondaryCode;

    //Content 일단 하나만 사용
    private final String content;
    /**
     * Set only by the JSONObject constructor; the text constructor leaves it null and sets content
     * instead.
     */
    private final JSONObject contentJson;


    /**
     * Written by the HTTP callback and read by deliverResult.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;

    public LogRequestTask(LogTarget target, Activity activity, String content, final String primaryCode, final String secondaryCode, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.target = target;
        this.content = content;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.listener = listener;
        this.contentJson = null;
    }

    public LogRequestTask(LogTarget target, Activity activity, JSONObject contentJson, final String primaryCode, final String secondaryCode, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.target = target;
        this.content = null;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.listener = listener;
        this.contentJson = contentJson;
    }

    /**
     * Picks the body format: a null contentJson builds the text body, otherwise the JSON body.
     */
    private String buildRequestBody() throws JSONException {
        if (this.contentJson == null) {
            return buildTextRequestJson();
        } else {
            return buildJsonRequestJson();
        }
    }

    /**
     * Text form: content goes through JsonValues.wrap like the other string fields.
     */
    private String buildTextRequestJson() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();

        // Without an activity the client IP is sent as 0.0.0.0.
        String clientIp = (this.activity != null) ? MocaaDevice.getClientIp(this.activity) : "0.0.0.0";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service_code", JsonValues.wrap(serviceCode));
        jsonObject.put("primary_code", JsonValues.wrap(primaryCode));
        jsonObject.put("secondary_code", JsonValues.wrap(secondaryCode));
        jsonObject.put("content", JsonValues.wrap(content));
        jsonObject.put("client_ip", JsonValues.wrap(clientIp));

        return jsonObject.toString();
    }

    private String buildJsonRequestJson() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();

        String serviceCode = config.getServiceCode();

        String clientIp = (this.activity != null) ? MocaaDevice.getClientIp(this.activity) : "0.0.0.0";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service_code", JsonValues.wrap(serviceCode));
        jsonObject.put("primary_code", JsonValues.wrap(primaryCode));
        jsonObject.put("secondary_code", JsonValues.wrap(secondaryCode));
        // The JSON form nests contentJson itself under content, so the server gets an object
        // rather than a string.
        jsonObject.put("content", this.contentJson);
        jsonObject.put("client_ip", JsonValues.wrap(clientIp));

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
            ApiUrls.ApiEndpoint api = (LogTarget.Platform == target) ? ApiUrls.ApiEndpoint.LOG_PLATFORM
                    : ApiUrls.ApiEndpoint.LOG_GAME;

            String requestUri = ApiUrls.getFullRestApiAddress(api);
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
                        LogRequestTask.this.exception = exception;

                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Errors before the request is sent, such as a JSONException from the body, are
            // reported as 100103.
            if (listener != null) {
                MocaaApiResult result = MocaaApiResult.resultFromError(100103, e);
                listener.onResult(result);
            }
        }
    }

    @Override
    protected void deliverResult() {
        // No return-code check: whatever the server answered goes to the listener as built by
        // resultFromHttpResult.
        if (listener == null) {
            return;
        }

        final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        listener.onResult(result);
    }
};

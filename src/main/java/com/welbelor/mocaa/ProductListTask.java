/*
 * Requests data from the PRODUCT endpoint. buildRequestBody sends the service code, the active
 * billing store's type, the device language, country and client IP, with the device UUID nested in
 * params. The reply callback handles HTTP 401 by expiring the access token and setting
 * NEED_ACCESSTOKEN. Any other reply is stored and the status set to CALLBACK, and deliverResult
 * passes the resulting MocaaApiResult to the listener unchanged.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ProductListTask extends ApiRequestTask {

    private MocaaListener.ApiListener listener;
    private Activity activity;

    public ProductListTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig config = sdk.getConfig();
        BillingManager billing = sdk.getBilling();
        String serviceCode = config.getServiceCode();
        // The store type comes from the billing manager's current store, not from SdkConfig as in
        // the other tasks here, so it follows whichever store is active.
        String storeType = billing.getCurrentStore().getStoreType();
        String language = MocaaDevice.getLanguageCode();
        String country = MocaaDevice.getCountryCode();
        // The activity is used without a null check, both here and for the UUID below.
        String clientIp = MocaaDevice.getClientIp(activity);

        // params is a JSON object holding the UUID, where the other tasks here send an empty
        // string.
        JSONObject params = new JSONObject();
        params.put("uuid", JsonValues.toJsonValue(MocaaDevice.getUUID(activity)));

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("service_code", JsonValues.toJsonValue(serviceCode));
        jsonRequest.put("store_type", JsonValues.toJsonValue(storeType));
        jsonRequest.put("language", JsonValues.toJsonValue(language));
        jsonRequest.put("country", JsonValues.toJsonValue(country));
        jsonRequest.put("params", params);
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
            String requestAddr = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.PRODUCT);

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
                        ProductListTask.this.httpStatus = httpStatus;
                        ProductListTask.this.responseBody = responseBody;
                        ProductListTask.this.error = error;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception while building the body or opening the connection goes to the listener
            // as code 100103, with no null check on the listener.
            listener.onResult(MocaaApiResult.resultFromError(100103, ex));
        }
    }

    @Override
    protected void deliverResult() {

        // Success or failure is left to resultFromHttpResult; the response reaches the listener as
        // the server sent it.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
        listener.onResult(result);
    }
}

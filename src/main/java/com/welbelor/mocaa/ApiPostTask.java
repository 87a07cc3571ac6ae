/*
 * Posts a prebuilt JSON body to one REST endpoint with the current client token. The HTTP callback
 * stores its reply and sets a status, and the base task then calls deliverResult. Failures during
 * sending, failed token fetches and exhausted retries each go straight to the listener with their
 * own code.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The shared task of the factory methods that have no task class of their own: it posts the
 * body its factory built to one endpoint and passes the result on unchanged. Like
 * MaintenanceTask it fetches a client token first, and a 401 expires the token and repeats.
 */
class ApiPostTask extends ApiRequestTask {

    private final ApiUrls.ApiEndpoint endpoint;
    private final JSONObject body;
    /** May be null; the result is then dropped. */
    private final MocaaListener.ApiListener listener;

    /**
     * These fields keep the reply between the HTTP callback and deliverResult.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    ApiPostTask(ApiUrls.ApiEndpoint endpoint, JSONObject body, MocaaListener.ApiListener listener) {
        this.endpoint = endpoint;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected void onRequestFailed(int httpStatus, String httpResponse, Exception e) {
        answer(MocaaApiResult.resultFromHttpResult(httpStatus, httpResponse, e));
    }

    @Override
    protected void onRetriesExhausted() {
        answer(MocaaApiResult.resultFromErrorCode(100102));
    }

    @Override
    protected void sendRequest() {
        try {
            String url = ApiUrls.getFullRestApiAddress(endpoint);
            // The token is read when the request is sent, so a retry after a 401 uses the token
            // fetched in between.
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getAccessTokenManager().getAccessToken());
            new HttpRequester().request(conn, body.toString(), new HttpRequester.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        // The token is cleared before the status changes, so the next attempt
                        // cannot reuse the rejected token. The listener is not called on this
                        // path.
                        getAccessTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        ApiPostTask.this.httpStatus = httpStatus;
                        ApiPostTask.this.responseBody = httpResponse;
                        ApiPostTask.this.error = e;
                        // The reply is saved before the status changes, so deliverResult reads it
                        // once the task moves on.
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the connection is reported as 100103 and skips the status
            // steps.
            answer(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void deliverResult() {
        // Any status other than 401 reaches this point, including server errors, and is turned
        // into a result as it came.
        answer(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error));
    }

    private void answer(MocaaApiResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}

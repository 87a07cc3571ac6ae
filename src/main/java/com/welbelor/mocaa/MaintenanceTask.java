/*
 * Queries the maintenance endpoint and passes the server's reply to a listener, using the base
 * class's token flow. It keeps the default start(), so the task goes straight to the token step.
 * sendRequest posts the service code, store type and client IP. A 401 reply expires the token and
 * loops back to the token step; any other reply is kept in fields and converted to a result in
 * deliverResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MaintenanceTask extends ApiRequestTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;

	public MaintenanceTask(Activity activity, MocaaListener.ApiListener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}

	private String buildRequestBody() throws JSONException
	{
		SdkConfig config = MocaaSDK.getSdk().getConfig();

		String serviceCode = config.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(activity);
		String storeType = config.getStoreTypeName();

		JSONObject body = new JSONObject();
		body.put("service_code",JsonValues.wrap(serviceCode));
		body.put("store_type",JsonValues.wrap(storeType));
		// params is sent as an empty string rather than an object.
		body.put("params","");
		body.put("client_ip", JsonValues.wrap(clientIp));

		return body.toString();
	}

	private int httpStatus;
	private String responseBody;
	private Exception error;

	@Override
	protected void onRequestFailed(int httpStatus, String httpResponse, Exception e) {
		if (listener != null) {
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, httpResponse, e);
			listener.onResult(result);
		}
	}

	@Override
	protected void sendRequest()
	{
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.MAINTENANCE);
			String postData = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getAccessTokenManager().getAccessToken());
			new HttpRequester().request(conn, postData, new HttpRequester.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
					// A 401 expires the token so the base class fetches a new one and calls
					// sendRequest again.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getAccessTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						MaintenanceTask.this.httpStatus = httpStatus;
						MaintenanceTask.this.responseBody = httpResponse;
						MaintenanceTask.this.error = e;
						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Exceptions from building the body or opening the connection are reported as code
			// 100103 with the exception.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void deliverResult()
	{
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
		listener.onResult(result);
	}

}

/*
 * Fetches the profile of one game account and passes it to a listener after rewriting the partner
 * fields. It uses the base class's token flow with the default start(): the request posts the
 * service code, account number and client IP, a 401 reply loops back to the token step, and any
 * other reply reaches deliverResult. On full success (result code 1 and server return code 1), the
 * response always gains an add_partner_user_info array. That array lists the config's linked
 * accounts when multi-auth is allowed and is empty otherwise.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MeTask extends ApiRequestTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;

	private int gameAccountNo = 0;

	public MeTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
	}

	private String buildRequestBody() throws JSONException
	{
		String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
		String clientIp = MocaaDevice.getClientIp(activity);

		JSONObject body = new JSONObject();
		body.put("service_code",JsonValues.wrap(serviceCode));
		// Sent as a JSON number, unlike AddPartnerTask, which sends its account number as a
		// string.
		body.put("game_account_no",gameAccountNo);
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
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.ME);
			String postData = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getAccessTokenManager().getAccessToken());
			new HttpRequester().request(conn, postData, new HttpRequester.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
					if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getAccessTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						MeTask.this.httpStatus = httpStatus;
						MeTask.this.responseBody = httpResponse;
						MeTask.this.error = e;
						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void deliverResult()
	{
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
		// The response is rewritten only when both the result code and the server return code are
		// 1; any other result passes through unchanged.
		if (result.getResultCode() == 1) {
			int serverReturnCode = result.getServerReturnCode();
			if (serverReturnCode == 1) {
				JSONObject response = result.getResponse();

				// add_partner_user_info 구성 및 partner type <-> auth type 변경
				try {
					SdkConfig config =	MocaaSDK.getSdk().getConfig();
					JSONArray multiLogins = null;

					if (config.getAllowMultiAuth()) {
						//멀티 허용시
						//partner_type 삭제
						response.remove("partner_type");

						multiLogins = new JSONArray();
						Vector<BaseAuth> multiAuths = config.getMultiLogin(activity);
						if (!multiAuths.isEmpty()) {
							//멀티연동 계정 설정
							for (BaseAuth auth : multiAuths) {
								JSONObject partnerInfo = new JSONObject();

								String partnerType = changeMAPIAuth(auth.getAuthType());
								String partnerUserId = auth.getUserId();
								String email = auth.getEmail();
								String displayName = auth.getDisplayName();

								// putOpt skips null values, so for example an account with no
								// email yields an entry without an email key; a type missing from
								// changeMAPIAuth yields an empty type string.
								partnerInfo.putOpt("type",partnerType);
								partnerInfo.putOpt("user_id",partnerUserId);
								partnerInfo.putOpt("email",email);
								partnerInfo.putOpt("display_name",displayName);
								multiLogins.put(partnerInfo);
							}
						}
					}
					else{
						//SDK 단일 계정 로그인시 빈배열 add_partner_user_info 회신
						multiLogins = new JSONArray();
					}

					response.put("add_partner_user_info",multiLogins);
				} catch (JSONException e) {
				}

				result.setResponse(response);
			}
		}

		listener.onResult(result);
	}

}

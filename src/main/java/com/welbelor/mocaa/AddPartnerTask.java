/*
 * Links a second sign-in account to the already signed-in one through the add-partner API, using
 * the state machine inherited from ApiRequestTask. start() first logs the added account in, and
 * only a successful login moves the task on to the access-token step. From there the base class
 * fetches or refreshes the token and then calls sendRequest(), which posts a JSON body built from
 * both accounts and the SDK config. A 401 reply sends the task back to the token step; any other
 * reply is stored in the three response fields and leads to deliverResult(), which updates the
 * SDK's multi-login state or the added account before reporting to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddPartnerTask extends ApiRequestTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;

	/**
	 * The signed-in account supplies the major partner code and user id; the added account
	 * supplies the sub-account fields and is the one logged out or disconnected when linking does
	 * not succeed.
	 */
	private BaseAuth signInAccount = null;
	private BaseAuth addAccount = null;

	public AddPartnerTask(Activity activity, BaseAuth signInAccount, BaseAuth addAccount, MocaaListener.ApiListener listener)
	{
		this.activity = activity;
		this.signInAccount = signInAccount;
		this.addAccount = addAccount;
		this.listener = listener;
	}

	/**
	 * Runs only from sendRequest(), which the base class reaches after start() saw a successful
	 * login, so the added account's token and email are read after that login. The email goes into
	 * a nested "params" object, and every other value is a top-level string field.
	 */
	private JSONObject buildRequestBody() throws JSONException
	{
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		SdkConfig config = sdk.getConfig();

		//메이저 계정
		String service_code = config.getServiceCode();
		String partner_code = signInAccount.getPartnerCode();
		String partner_user_id = signInAccount.getUserId();

		//서브 계정
		String add_partner_code = addAccount.getPartnerCode();
		String add_partner_user_id = addAccount.getUserId();
		String add_partner_user_token = addAccount.getToken(activity);

		//게임 계정번호
		String game_account_no = String.valueOf(sdk.getGameAccountNo());

		String client_ip = MocaaDevice.getClientIp(activity);
		String email = addAccount.getEmail();

		JSONObject body_params = new JSONObject();
		body_params.put("email",JsonValues.wrap(email));

		JSONObject body = new JSONObject();
		body.put("service_code",JsonValues.wrap(service_code));
		body.put("partner_code",JsonValues.wrap(partner_code));
		body.put("partner_user_id",JsonValues.wrap(partner_user_id));
		body.put("add_partner_code",JsonValues.wrap(add_partner_code));
		body.put("add_partner_user_id",JsonValues.wrap(add_partner_user_id));
		body.put("add_partner_user_token",JsonValues.wrap(add_partner_user_token));
		body.put("game_account_no",JsonValues.wrap(game_account_no));
		body.put("params",body_params);
		body.put("client_ip", JsonValues.wrap(client_ip));

		return body;
	}

	/**
	 * These carry the HTTP outcome from the request callback to deliverResult(), which the base
	 * class calls once the status becomes STATUS_CALLBACK.
	 */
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
	protected void start()
	{
		try {
			// Login code 1 continues to the token step; any other code is reported straight to the
			// listener and the task makes no further status change. An exception thrown while
			// starting the login is reported as code 100103.
			addAccount.login(activity, new MocaaListener.LoginResultListener() {
				@Override
				public void onResult(MocaaAuthResult loginResult, String userId, String email, String displayName) {
					if (loginResult.getAuthResultCode() == 1) {
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						listener.onResult(MocaaApiResult.resultFromError(loginResult.getAuthResultCode(), loginResult.getErrorObject()));
					}
				}
			});
		} catch (Exception e) {
			//에러가 발생하였습니다.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void sendRequest()
	{
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.ADD_PARTNER);
			String postData = buildRequestBody().toString();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getAccessTokenManager().getAccessToken());
			new HttpRequester().request(conn, postData, new HttpRequester.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
					// A 401 marks the stored token expired and returns to the token step, so the
					// request is sent again with a new token; the base class counts those fetches
					// in retryCount.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getAccessTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						AddPartnerTask.this.httpStatus = httpStatus;
						AddPartnerTask.this.responseBody = httpResponse;
						AddPartnerTask.this.error = e;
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
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		// The server return code is examined only when the result code is 1; otherwise the added
		// account is disconnected.
		if (result.getResultCode() == 1) {
			int serverReturnCode = result.getServerReturnCode();
			switch (serverReturnCode) {
				case 1:
				{
					//멀티 로그인 허용
					if (signInAccount.getAuthType() == LoginProviderType.GUEST) {
						sdk.getConfig().clearMultiLogin();
					}

					sdk.getConfig().addMultiLogin(addAccount);

					sdk.promotePartner();
				}
				break;
				// When code 90130 comes back, the response's game_account_no and pin_id are stored
				// on the added account; optInt yields 0 and optString yields an empty string when
				// a key is missing.
				case 90130:
				{
					int game_account_no = result.getResponse().optInt("game_account_no");

					//부계정 등록시 계정이 존재하면 set하기
					addAccount.setLoadAccountNo(game_account_no);

					String pin_id = result.getResponse().optString("pin_id");
					//부계정 등록시 pin이 존재하면 set하기
					addAccount.setLoadPinId(pin_id);
				}
				break;
				// Code 90131 leaves the config and both accounts unchanged.
				case 90131:
					break;
				default:
				{
					// Any other server return code logs the added account out; the logout result
					// is ignored.
					addAccount.logout(activity, new MocaaListener.LogoutResultListener() {
						@Override
						public void onResult(MocaaAuthResult logoutResult) {

						}
					});
				}
				break;
			}
		}
		else {
			addAccount.disconnect(activity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult disconnectResult) {
				}
			});
		}

		// The listener receives the same result in every branch, after the side effects above have
		// run.
		listener.onResult(result);
	}

}

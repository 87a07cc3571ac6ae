/*
 * Runs an SDK API call as a small state machine over ApiStatus. Each status change made through
 * setStatus immediately calls proceed(), which dispatches to the hook for the new state. request()
 * starts in STATUS_PREV_APICALL, whose default start() moves to the token step. requestAccessToken
 * then either jumps to STATUS_APICALL when the session token is valid or fetches a new one and
 * refreshes it through updateAccessToken, after which the subclass's sendRequest runs. Subclasses
 * set STATUS_CALLBACK when a reply arrives, which records the session time and calls
 * deliverResult. Because proceed runs inside setStatus, the whole chain runs as nested calls on
 * whichever thread delivers each callback.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.LoginProviderType;

import java.net.HttpURLConnection;

public class ApiRequestTask
{

	enum ApiStatus {
		STATUS_NONE,

		STATUS_PREV_APICALL,

		STATUS_NEED_ACCESSTOKEN,

		STATUS_UPDATE_NEW_ACCESSTOKEN,

		STATUS_APICALL,

		STATUS_POST_APICALL,

		STATUS_CALLBACK,
	}

	/**
	 * STATUS_NONE is never assigned in this class, and proceed throws if it is ever reached.
	 */
	private ApiStatus status = ApiStatus.STATUS_PREV_APICALL;
	/**
	 * Counts successful new-token fetches; once it exceeds 2, a further entry into the token step
	 * with an invalid token calls onRetriesExhausted instead of fetching again.
	 */
	private int retryCount = 0;

	protected ApiRequestTask() {
	}

	public void request() {
		proceed();
	}

	private void updateLastSessionTime()
	{
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		if (sdk != null && sdk.getConfig() != null) {
			sdk.getConfig().setLastSentSessionTime(System.currentTimeMillis());
		}
	}

	protected void start() {
		setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
	}

	protected void onRequestFailed(int httpStatus, String httpResponse, Exception e) {
		//subclass should implement code to handle results
	}

	/**
	 * Setting the current status again is a no-op, so a state cannot be re-entered directly; for
	 * example, a second STATUS_CALLBACK does not deliver the result twice.
	 */
	protected void setStatus(ApiStatus status) {
		if (status != this.status) {
			this.status = status;
			proceed();
		}
	}

	protected void sendRequest() {
		//subclass should implement code to send request
	}

	protected void deliverResult() {
		//subclass should implement code to handle results
	}

	/**
	 * Maps a login provider type to the partner type string the API uses; MeTask uses it to build
	 * partner entries, and types not listed map to an empty string.
	 */
	public String changeMAPIAuth(LoginProviderType authType)
	{
		switch (authType) {
			case WELBELOR_JP:
				return "webzenjp";
			case WELBELOR:
				return "webzencokr";
			case WELBELOR_GLOBAL:
				return "webzencom";
			case GUEST:
				return "guest";
			case GOOGLE:
				return "google";
			case GOOGLE_PLAY_GAME_SERVICES:
				return "pgs";
			case FACEBOOK:
				return "facebook";
			case LINE:
				return "line";
			case TWITTER:
				return "twitter";
			case NAVER:
				return "naver";

			default:
				return "";
		}
	}

	protected ApiStatus getStatus() {
		return status;
	}

	protected AccessTokenManager getAccessTokenManager() {
		return MocaaSDK.getSdk().getSession();
	}

	/**
	 * Example: with retryCount 0 and no valid token, a successful fetch raises the count to 1 and
	 * moves on to the update step. After three such cycles the count is 3, and the next entry with
	 * an invalid token stops at onRetriesExhausted, which does nothing by default. Nothing in this
	 * class resets the counter.
	 */
	protected void requestAccessToken() {
		HttpRequester.RequestCallback cb;
		AccessTokenManager tokenManager = getAccessTokenManager();
		if (tokenManager.isValidAccessToken()) {
			//Valid access token already
			setStatus(ApiStatus.STATUS_APICALL);
		} else if (retryCount > 2) {
			onRetriesExhausted();
		} else {
			//No access token, submit request
			cb = new HttpRequester.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
					// Both an HTTP 200 reply and a valid token afterwards are required; anything
					// else goes to onRequestFailed.
					if (HttpURLConnection.HTTP_OK == httpStatus && getAccessTokenManager().isValidAccessToken()) {
						retryCount++;
						setStatus(ApiStatus.STATUS_UPDATE_NEW_ACCESSTOKEN);
					} else {
						onRequestFailed(httpStatus, httpResponse, e);
					}
				}
			};
			getAccessTokenManager().requestNewAccessToken(cb);

		}
	}

	protected void updateAccessToken() {
		getAccessTokenManager().requestUpdateAccessToken(new HttpRequester.RequestCallback() {
			@Override
			public void onRequestResult(int httpStatus, String httpResponse, Exception e) {
				if (HttpURLConnection.HTTP_OK == httpStatus) {
					setStatus(ApiStatus.STATUS_APICALL);
				} else {
					onRequestFailed(httpStatus, httpResponse, e);
				}
			}
		});
	}

	protected void onPostApiCall() {
		setStatus(ApiStatus.STATUS_CALLBACK);
	}

	protected void proceed() {
		switch (getStatus()) {
			case STATUS_PREV_APICALL:
				start();
				break;
			case STATUS_NEED_ACCESSTOKEN:
				requestAccessToken();
				break;
			case STATUS_UPDATE_NEW_ACCESSTOKEN:
				updateAccessToken();
				break;
			case STATUS_APICALL:
				sendRequest();
				break;
			case STATUS_POST_APICALL:
				onPostApiCall();
				break;
			case STATUS_CALLBACK:
			{
				// The last session time is recorded before the subclass delivers its result;
				// updateLastSessionTime skips the update when the SDK or its config is null.
				updateLastSessionTime();
				deliverResult();
			}
			break;
			case STATUS_NONE:
			default:
				throw new RuntimeException();
		}
	}

	protected void onRetriesExhausted() {
		//subclass should implement code to handle max exhausted retries
	}

}

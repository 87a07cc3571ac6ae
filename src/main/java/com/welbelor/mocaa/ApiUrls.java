package com.welbelor.mocaa;

import android.text.TextUtils;

public class ApiUrls {

	public enum ApiEndpoint {
		OAUTH("/oauth/token"),
		REGIST_DEVICE("/push/regist-device"),
		UPDATE_DEVICE("/push/update-device"),
		OPEN("/push/open"),
		DELETE_DEVICE("/push/delete-device"),
		REGIST_TAG("/push/regist-tag"),
		DELETE_TAG("/push/delete-tag"),
		SET_PUSH_NOTIFICATION("/push/set-push-notification"),
		UPDATE_PUSH_NOTIFICATION("/push/update-push-notification"),
		GET_PUSH_NOTIFICATION("/push/get-push-notification"),

		LOGIN("/user/login"),
		LOGOUT("/user/logout"),
		DISCONNECT("/user/disconnect"),
		ME("/user/me"),
		CHANGE_PARTNER("/user/change-partner"),
		CHECK_EXIST_GAMEACCOUNT("/user/check-exist-gameaccount"),

		PURCHASE("/billing/purchase"),
		PRODUCT("/billing/product"),

		NOTICE("/contents/start"),
		BANNER("/contents/banner"),
		MAINTENANCE("/contents/maintenance"),

		LOG_PLATFORM ("/log/platform"),
		LOG_GAME ("/log/game"),
		LOG_DEVICE ("/log/device"),
		LOG_SESSION ("/session/on"),

		LOGGING("logging"),
		GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN ("/game/google-play-game-service-sign-in"),
		GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("/game/google-play-game-service-sign-out"),

		UPLOAD_BINARY("/file/upload-from-binary"),
		UPDATE_TOKEN("/user/update-gameaccount-token"),

        ADD_PARTNER("/user/multi-add-partner"),
        OVERWRITE_PARTNER("/user/multi-overwrite-partner"),
		DISCONNECT_BY_LOAD("/user/disconnect-by-load");

		private String path;

		ApiEndpoint(String path) {
			this.path = path;
		}

		public String getApiName() {
			return this.path;
		}
	}

	/**
	 * The location prefix is applied first and the mode prefix second, so the mode ends up
	 * leftmost. With location GLOBAL and mode SERVER_ALPHA, the result starts "alpha-global-". A
	 * null, empty or any other location gives "kr-".
	 */
	private static String buildServerPath(String address) {

		SdkConfig sdkConfig = MocaaSDK.getSdk().getConfig();
		String serverMode = sdkConfig.getServerMode();
		String mapiLocation = sdkConfig.getMapiLocation();
		if (!TextUtils.isEmpty(mapiLocation) && mapiLocation.equals("GLOBAL"))
		{
			address = "global-" + address;
		} else {
			address = "kr-" + address;
		}

		if (serverMode.equals("SERVER_LIVE")) {
			return address;
		} else if (serverMode.equals("SERVER_ALPHA")) {
			return "alpha-" + address;
		} else if (serverMode.equals("SERVER_DEV")) {
			return "dev-" + address;
		} else {
			// Any server mode other than these three exact strings has no host and is rejected.
			throw new IllegalStateException();
		}
	}

	public static String getFullRestApiAddress(ApiEndpoint apiEndpoint) {
		// The v2 segment is part of the base, so the endpoint path is appended after it.
		String serverInfo = buildServerPath("mapi.acme.example/v2");
		return "https://" + serverInfo + apiEndpoint.getApiName();
	}


	public static String getFullRestApiAddressSAPI(ApiEndpoint apiEndpoint) {
		String serverInfo = buildServerPath("sapi.acme.example");
		return "https://" + serverInfo + apiEndpoint.getApiName();
	}

	/**
	 * Builds the same string as getFullRestApiAddress for a given endpoint.
	 */
	public static String getFullRestApiSSLAddress(ApiEndpoint apiEndpoint)
	{
		return "https://" + buildServerPath("mapi.acme.example/v2") + apiEndpoint.getApiName();
	}
}

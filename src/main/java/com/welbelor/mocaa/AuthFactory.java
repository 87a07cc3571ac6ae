/*
 * Creates and initializes login-provider objects, each a BaseAuth subclass, for a requested
 * LoginProviderType. createAuth dispatches to one per-type method. Each method checks the type it
 * was given, reads that provider's credentials from the SDK config where needed, constructs the
 * provider and calls initialize(activity) before returning it. Config is fetched through
 * MocaaSDK.getSdk(), so the SDK must be set up before any method here runs. Missing or mismatched
 * input is reported by throwing RuntimeException rather than by returning null.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;

public class AuthFactory {

	/**
	 * The enum constants are compared with ==, so each type maps to exactly one creator, and
	 * branch order does not change the outcome. Types without a branch, including
	 * LoginProviderType.NULL, land in the final else.
	 */
	public static BaseAuth createAuth(Activity activity, LoginProviderType authType) {

		// Every branch either assigns or throws, so this null never reaches the caller.
		BaseAuth auth = null;

		if (LoginProviderType.NAVER == authType) {
			auth = createNaverAuth(activity, authType);
		} 
		else if (LoginProviderType.FACEBOOK == authType) {
			auth = createFacebookAuth(activity, authType);
		}
		else if (LoginProviderType.GOOGLE == authType) {
			auth = createGoogleAuth(activity, authType);
		}
		else if (LoginProviderType.WELBELOR == authType) {
			auth = createWelbelorAuth(activity, authType);
		} 
		else if (LoginProviderType.GUEST == authType) {
			auth = createWelbelorGuest(activity, authType);
		}
		else if (LoginProviderType.WELBELOR_GLOBAL == authType)
		{
			auth = createWelbelorGlobalAuth(activity, authType);
		}
		else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == authType) {
			auth = createGooglePlayGameServicesAuth(activity, authType);
		}
		else if (LoginProviderType.LINE == authType) {
			auth = createLineAuth(activity, authType);
		}
		else if (LoginProviderType.TWITTER == authType) {
			auth = createTwitterAuth(activity, authType);
		}
		else if (LoginProviderType.WELBELOR_JP == authType) {
			auth = createWelbelorJPAuth(activity, authType);
		}
		else if (LoginProviderType.NINTENDO_DEV == authType) {
			auth = createNintendoDev(activity, authType);
		}
		else if (LoginProviderType.NINTENDO == authType) {
			auth = createNintendo(activity, authType);
		}
		else {
			// Reached for any constant not matched above; nothing is constructed or initialized in
			// that case.
			throw new RuntimeException("Not support 3rdpaty Login:" + authType.toString());
		}
		return auth;
	}
	
	public static BaseAuth createNaverAuth(Activity activity, LoginProviderType authType) {
		BaseAuth authForNaver;
		// Each public creator repeats this guard because it can be called directly, not only from
		// createAuth. Passing another type fails before any config is read.
		if (LoginProviderType.NAVER != authType) {
			throw new RuntimeException("AuthType must be Naver!");
		}
		SdkConfig sdkConfig = MocaaSDK.getSdk().getConfig();

		// A missing bundle fails fast. A missing key inside the bundle only yields null from
		// getString, and that null is passed on to the constructor as is.
		Bundle authInfo = sdkConfig.get3rdPartyAuthInfo(LoginProviderType.NAVER);
		if (authInfo == null){
			throw new RuntimeException("Naver Config is empty");
		}
		String naverClientId = authInfo.getString("NAVER_CLIENT_ID");
		String naverClientSecret = authInfo.getString("NAVER_CLIENT_SECRET");
		String naverClientName = authInfo.getString("NAVER_CLIENT_NAME");
		String naverClientCallbackUrl = authInfo.getString("NAVER_CLIENT_CALLBACK_URL");

		authForNaver = new NaverAuth(naverClientId, naverClientSecret, naverClientName, naverClientCallbackUrl);

		// Initialization runs here, before return, in every creator of this class, so the returned
		// object has already been initialized against the activity.
		authForNaver.initialize(activity);

		return authForNaver;
	}
	
	public static BaseAuth createFacebookAuth(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.FACEBOOK != authType) {
			throw new RuntimeException("AuthType must be Facebook!");
		}
		// No config bundle is read for this type, and the constructor takes no arguments.
		auth = new FacebookAuth();

		auth.initialize(activity);
		
		return auth;
	}
	
	public static BaseAuth createGoogleAuth(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.GOOGLE != authType) {
			throw new RuntimeException("AuthType must be Google!");
		}
		// As in the FACEBOOK creator, nothing is read from config.
		auth = new AuthForGoogle();

		auth.initialize(activity);
		
		return auth;
	}
	/**
	 * WELBELOR, WELBELOR_GLOBAL and WELBELOR_JP read the same key names, each from its own provider
	 * bundle.
	 */
	public static BaseAuth createWelbelorAuth(Activity activity, LoginProviderType authType) {
		BaseAuth authForPlatform;
		if (LoginProviderType.WELBELOR != authType) {
			throw new RuntimeException("AuthType must be Acme!");
		}
		SdkConfig sdkConfig = MocaaSDK.getSdk().getConfig();

		Bundle authInfo = sdkConfig.get3rdPartyAuthInfo(LoginProviderType.WELBELOR);
		if (authInfo == null){
			throw new RuntimeException("Acme Config is empty");
		}
		String clientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String clientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String clientCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		// PlatformAuth takes id, secret and callback URL in that order; the global and JP creators
		// pass the same three values in the same order to their own classes.
		authForPlatform = new PlatformAuth(clientId, clientSecret, clientCallbackUrl);

		authForPlatform.initialize(activity);

		return authForPlatform;
	}

	public static BaseAuth createWelbelorGlobalAuth(Activity activity, LoginProviderType authType)
	{
		BaseAuth authForPlatformGlobal;
		if (LoginProviderType.WELBELOR_GLOBAL != authType) {
			throw new RuntimeException("AuthType must be Acme-Global!");
		}
		SdkConfig sdkConfig = MocaaSDK.getSdk().getConfig();

		Bundle authInfo = sdkConfig.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL);
		if (authInfo == null){
			throw new RuntimeException("Acme-Global Config is empty");
		}
		String globalClientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String globalClientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String globalClientCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		authForPlatformGlobal = new PlatformGlobalAuth(globalClientId, globalClientSecret, globalClientCallbackUrl);

		authForPlatformGlobal.initialize(activity);

		return authForPlatformGlobal;
	}
	
	public static BaseAuth createWelbelorGuest(Activity activity, LoginProviderType authType) {
		BaseAuth authForGuest;
		if (LoginProviderType.GUEST != authType) {
			throw new RuntimeException("AuthType must be Acme-Guest!");
		}
		// Guest login needs no config; the cached device identifier from MocaaDevice is the only
		// input to GuestAuth.
		String deviceUniqueID = MocaaDevice.getCachedUUID();

		authForGuest = new GuestAuth(deviceUniqueID);

		authForGuest.initialize(activity);

		return authForGuest;
	}

	public static BaseAuth createGooglePlayGameServicesAuth(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES != authType) {
			throw new RuntimeException("AuthType must be Google Play Game Services!");
		}

		SdkConfig config = MocaaSDK.getSdk().getConfig();
		// Unlike the other creators, this one reads the general settings bundle rather than a
		// per-provider bundle, with "" as the default when the key is absent.
		String googleClientID = config.getSettings().getString("GOOGLE_CLIENT_ID", "");

		// A missing key therefore arrives as "" and fails here with the same message as an empty
		// value.
		if (googleClientID == null || googleClientID.length() == 0) {
			throw new RuntimeException("Google Client Id is empty");
		}

		auth = new AuthForPGS(googleClientID);

		auth.initialize(activity);

		return auth;
	}

	public static BaseAuth createLineAuth(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.LINE != authType) {
			throw new RuntimeException("AuthType must be Line!");
		}

		SdkConfig config = MocaaSDK.getSdk().getConfig();
		Bundle authInfo = config.get3rdPartyAuthInfo(LoginProviderType.LINE);
		if (authInfo == null) {
			throw new RuntimeException("Line Config is empty");
		}

		// Only the channel id is read, and it is the constructor's sole argument.
		String channelID = authInfo.getString("LINE_CHANNEL_ID");
		auth = new LineAuth(channelID);

		auth.initialize(activity);

		return auth;
	}

	public static BaseAuth createWelbelorJPAuth(Activity activity, LoginProviderType authType) {
		BaseAuth authForPlatformJP;
		if (LoginProviderType.WELBELOR_JP != authType) {
			throw new RuntimeException("AuthType must be AcmeJP!");
		}

		SdkConfig sdkConfig = MocaaSDK.getSdk().getConfig();

		Bundle authInfo = sdkConfig.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_JP);
		if (authInfo == null){
			throw new RuntimeException("AcmeJP Config is empty");
		}

		String clientId = authInfo.getString("WELBELOR_CLIENT_ID");
		String clientSecret = authInfo.getString("WELBELOR_CLIENT_SECRET");
		String clientCallbackUrl = authInfo.getString("WELBELOR_CLIENT_CALLBACK_URL");

		authForPlatformJP = new PlatformJPAuth(clientId, clientSecret, clientCallbackUrl);

		authForPlatformJP.initialize(activity);

		return authForPlatformJP;
	}

	public static BaseAuth createTwitterAuth(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.TWITTER != authType) {
			throw new RuntimeException("AuthType must be Twitter!");
		}

		SdkConfig config = MocaaSDK.getSdk().getConfig();
		Bundle authInfo = config.get3rdPartyAuthInfo(LoginProviderType.TWITTER);
		if (authInfo == null) {
			throw new RuntimeException("Twitter Config is empty");
		}

		// Two keys are read here, and their names carry no provider prefix.
		String consumerKey = authInfo.getString("CONSUMER_KEY");
		String consumerSecret = authInfo.getString("CONSUMER_SECRET");

		auth = new TwitterAuth(consumerKey, consumerSecret);

		auth.initialize(activity);

		return auth;
	}

	public static BaseAuth createNintendo(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.NINTENDO != authType) {
			throw new RuntimeException("AuthType must be Nintendo!");
		}

		SdkConfig config = MocaaSDK.getSdk().getConfig();
		// The bundle must exist, but none of its values are read; AuthForNintendo receives only
		// the provider type.
		Bundle authInfo = config.get3rdPartyAuthInfo(LoginProviderType.NINTENDO);
		if (authInfo == null) {
			throw new RuntimeException("Nintendo Config is empty");
		}

		auth = new AuthForNintendo(LoginProviderType.NINTENDO);

		auth.initialize(activity);

		return auth;
	}

	public static BaseAuth createNintendoDev(Activity activity, LoginProviderType authType) {
		BaseAuth auth;
		if (LoginProviderType.NINTENDO_DEV != authType) {
			throw new RuntimeException("AuthType must be Nintendo Dev!");
		}

		SdkConfig config = MocaaSDK.getSdk().getConfig();
		Bundle authInfo = config.get3rdPartyAuthInfo(LoginProviderType.NINTENDO_DEV);
		if (authInfo == null) {
			throw new RuntimeException("Nintendo Dev Config is empty");
		}

		// Shares AuthForNintendo with createNintendo; the type passed in is the only difference
		// between the two.
		auth = new AuthForNintendo(LoginProviderType.NINTENDO_DEV);

		auth.initialize(activity);

		return auth;
	}

}

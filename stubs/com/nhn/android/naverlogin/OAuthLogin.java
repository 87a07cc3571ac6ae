// Stands in for the Naver login SDK (OAuthLogin), whose sign-in page and servers can't be reached: it
// signs in as the Naver account a run or test sets with setAccount, else reports a cancelled sign-in.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class OAuthLogin {
	private static final OAuthLogin INSTANCE = new OAuthLogin();
	private static String account;

	private String clientId;
	private String accessToken;
	private String userId;

	/** Handler of a finished sign-in. */
	public abstract static class OAuthLoginHandler {
		public abstract void run(boolean success);
	}

	/** The Naver user id the next sign-in signs in as; null makes it cancel. */
	public static void setAccount(String naverUserId) {
		account = naverUserId;
	}

	public static OAuthLogin getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String clientId, String clientSecret, String clientName) {
		this.clientId = clientId;
	}

	/** Signs in as the set account with a new access token and reports the outcome to the handler. */
	public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
		boolean success = account != null && clientId != null;
		userId = success ? account : null;
		accessToken = success ? "naver-" + UUID.randomUUID() : null;
		// The handler is called at once, while the Naver SDK calls it after its login activity
		// finishes.
		handler.run(success);
	}

	public String getAccessToken(Context context) {
		return accessToken;
	}

	/** The signed-in user's id (the profile the SDK reads with the token), or null. */
	public String getUserId() {
		return userId;
	}

	/**
	 * No server call is made, so this always returns true, while Naver's call revokes the token
	 * online.
	 */
	public boolean logoutAndDeleteToken(Context context) {
		accessToken = null;
		userId = null;
		return true;
	}
}

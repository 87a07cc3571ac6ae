// Stands in for the LINE login SDK, which can't reach LINE: it signs in as the LINE account a run or
// test sets with setAccount, for the channel the app gives, else reports a cancelled sign-in.
package com.linecorp.linesdk.auth;

import android.content.Context;

import java.util.UUID;

public class LineLoginApi {
	private static String account;
	private static String accessToken;

	/** Outcome of a sign-in. */
	public interface Callback {
		void onSuccess(String userId, String displayName, String accessToken);

		void onCancel();
	}

	/** The LINE user id the next sign-in signs in as; null makes it cancel. */
	public static void setAccount(String lineUserId) {
		account = lineUserId;
	}

	/**
	 * The LINE SDK returns its result through an activity intent, while here the callback runs at
	 * once.
	 */
	public static void login(Context context, String channelId, Callback callback) {
		if (account == null || channelId == null) {
			accessToken = null;
			callback.onCancel();
			return;
		}
		accessToken = "line-" + channelId + "-" + UUID.randomUUID();
		callback.onSuccess(account, "LINE " + account, accessToken);
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public static void logout(Context context) {
		accessToken = null;
	}
}

// Stands in for the Twitter kit's sign-in client, which can't reach Twitter: it signs in as the account
// a run or test sets with setAccount, for the consumer key the app gives, else reports a cancelled sign-in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import java.util.UUID;

public class TwitterAuthClient {
	private static String account;

	private final String consumerKey;
	private String authToken;

	/** Outcome of a sign-in. */
	public interface Callback {
		void success(String userId, String userName, String authToken);

		void failure(String message);
	}

	/** The Twitter user id the next sign-in signs in as; null makes it cancel. */
	public static void setAccount(String twitterUserId) {
		account = twitterUserId;
	}

	public TwitterAuthClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
	}

	/**
	 * Twitter kit reports only after onActivityResult is forwarded to it, while here the callback
	 * runs at once and the secret is ignored.
	 */
	public void authorize(Activity activity, Callback callback) {
		if (account == null || consumerKey == null) {
			authToken = null;
			callback.failure("cancelled");
			return;
		}
		authToken = "tw-" + UUID.randomUUID();
		callback.success(account, "@" + account, authToken);
	}

	public String getAuthToken() {
		return authToken;
	}

	public void clearSession() {
		authToken = null;
	}
}

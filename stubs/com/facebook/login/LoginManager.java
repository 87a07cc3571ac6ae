// Stands in for the Facebook login SDK (LoginManager with its access token), which can't reach Facebook:
// it signs in as the account a run or test sets with setAccount (its app-scoped id first, then the ids
// the same person has in the business's other apps), else reports a cancelled sign-in.
package com.facebook.login;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private static List<String> account;

	private String accessToken;

	/** Outcome of a sign-in. */
	public interface Callback {
		void onSuccess(String accessToken, List<String> userIds);

		void onCancel();
	}

	/** The user ids the next sign-in signs in as; none makes it cancel. */
	public static void setAccount(String... userIds) {
		account = userIds.length == 0 ? null : Arrays.asList(userIds);
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Ignores the activity and answers at once on the calling thread; the Facebook SDK opens a
	 * login screen and answers later.
	 */
	public void logIn(Activity activity, Callback callback) {
		if (account == null) {
			accessToken = null;
			callback.onCancel();
			return;
		}
		accessToken = "fb-" + UUID.randomUUID();
		callback.onSuccess(accessToken, account);
	}

	/** The current access token, or null when signed out. */
	public String getAccessToken() {
		return accessToken;
	}

	public void logOut() {
		accessToken = null;
	}
}

// Stands in for Google's OAuth token helper (com.google.android.gms.auth.GoogleAuthUtil): hands out a new
// access token for the signed-in Google account only.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() { }

	public static String getToken(Context context, Account account, String scope) throws IOException {
		GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
		// Play services would also give a token to a device account that never signed in here, and
		// the scope is ignored.
		if (signedIn == null || account == null || !signedIn.getAccount().equals(account)) {
			throw new IOException("account not signed in");
		}
		return "ya29." + UUID.randomUUID().toString().replace("-", "");
	}
}

// Stands in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient): a
// silent sign-in succeeds only while an account is still signed in; see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	/** Status 4 (sign-in required) when no account is signed in. */
	public Task<GoogleSignInAccount> silentSignIn() {
		if (GoogleSignIn.getLastSignedInAccount(null) == null) {
			return Tasks.forException(new ApiException(4));
		}
		// Unlike Play services, this signs in again as the account last set, so changing
		// setAccount silently switches accounts.
		return Tasks.forResult(GoogleSignIn.signIn(options.serverClientId));
	}

	/** The intent of the sign-in page; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signOut();
		return Tasks.forResult(null);
	}
}

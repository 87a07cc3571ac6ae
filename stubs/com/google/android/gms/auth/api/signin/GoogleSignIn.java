// Stands in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn), which can't reach
// Google: the sign-in page signs in as the account a run or test sets with setAccount, else the user is
// taken to have cancelled (status 12501). The signed-in account is kept until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	private GoogleSignIn() { }

	private static String[] account;
	private static GoogleSignInAccount signedIn;

	/** The Google account (id, email, display name) the sign-in page signs in as; a null id makes it cancel. */
	public static synchronized void setAccount(String id, String email, String displayName) {
		account = id == null ? null : new String[] { id, email, displayName };
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
		// This is kept only in memory, so it is lost on restart, while Play services remembers the
		// last sign-in across runs.
		return signedIn;
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	/** The sign-in page's answer to the intent of getSignInIntent: the set account, or cancelled. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		// The stub signs in here, when the result is read, rather than on a sign-in page.
		GoogleSignInAccount result = signIn(data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
		return result != null ? Tasks.forResult(result) : Tasks.<GoogleSignInAccount>forException(new ApiException(12501));
	}

	/** Signs in as the set account, with a new server auth code when a server client id asks for one. */
	static synchronized GoogleSignInAccount signIn(String serverClientId) {
		if (account == null) {
			return null;
		}
		signedIn = new GoogleSignInAccount(account[0], account[1], account[2],
				serverClientId == null ? null : "4/" + java.util.UUID.randomUUID());
		return signedIn;
	}

	static synchronized void signOut() {
		signedIn = null;
	}
}

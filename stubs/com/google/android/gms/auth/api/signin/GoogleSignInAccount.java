// Stands in for Google sign-in's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
	private final String id;
	private final String email;
	private final String displayName;
	private final String serverAuthCode;

	GoogleSignInAccount(String id, String email, String displayName, String serverAuthCode) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.serverAuthCode = serverAuthCode;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}

	public Account getAccount() {
		// Without an email, Play services returns null here, where this stub falls back to the id.
		return new Account(email != null ? email : id, "com.google");
	}
}

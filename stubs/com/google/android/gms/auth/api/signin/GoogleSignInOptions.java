// Stands in for Google sign-in's options (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// only the server client id a server auth code is asked for matters to the stand-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

	final String serverClientId;

	private GoogleSignInOptions(String serverClientId) {
		this.serverClientId = serverClientId;
	}

	public static final class Builder {
		private String serverClientId;

		public Builder(GoogleSignInOptions base) {
			this.serverClientId = base.serverClientId;
		}

		/**
		 * These calls record nothing here, while in Play services they add scopes to the options.
		 */
		public Builder requestId() {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(serverClientId);
		}
	}
}

// Stands in for Play Games' players client (com.google.android.gms.games.PlayersClient): each Google
// account gets one player id the first time it is asked for, kept for the run.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PlayersClient {
	private static final Map<String, String> playerIds = new HashMap<>();
	private final GoogleSignInAccount account;

	PlayersClient(GoogleSignInAccount account) {
		this.account = account;
	}

	/** Status 4 (sign-in required) without an account. */
	public Task<String> getCurrentPlayerId() {
		if (account == null) {
			return Tasks.forException(new ApiException(4));
		}
		synchronized (playerIds) {
			String id = playerIds.get(account.getId());
			if (id == null) {
				// A fresh random id each run, where Play Games keeps an account's player id fixed.
				id = "g" + Math.abs(new Random().nextLong() % 100000000000000L);
				playerIds.put(account.getId(), id);
			}
			return Tasks.forResult(id);
		}
	}
}

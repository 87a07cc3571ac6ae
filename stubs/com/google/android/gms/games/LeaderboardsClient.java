// Stands in for Play Games' leaderboards client (com.google.android.gms.games.LeaderboardsClient; own,
// smaller API shape): each Google account's best score per leaderboard is kept in memory for the run.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private static final Map<String, Long> bestScores = new HashMap<>();
	private final String accountId;

	LeaderboardsClient(GoogleSignInAccount account) {
		this.accountId = account.getId();
	}

	/** Keeps the score when it beats the account's best on that leaderboard. */
	public void submitScore(String leaderboardId, long score) {
		synchronized (bestScores) {
			Long best = bestScores.get(accountId + "/" + leaderboardId);
			// Higher always wins and there is one all-time best, while Play Games can rank lower
			// scores first and keeps daily and weekly bests.
			if (best == null || score > best) bestScores.put(accountId + "/" + leaderboardId, score);
		}
	}

	/** The account's best score on the leaderboard; fails when it has none. */
	public Task<Long> loadCurrentPlayerScore(String leaderboardId) {
		synchronized (bestScores) {
			Long best = bestScores.get(accountId + "/" + leaderboardId);
			return best != null ? Tasks.forResult(best) : Tasks.<Long>forException(new IllegalStateException("no score"));
		}
	}

	/** The intent of the Play Games screen of one leaderboard. */
	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
	}
}

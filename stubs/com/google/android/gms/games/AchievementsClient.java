// Stands in for Play Games' achievements client (com.google.android.gms.games.AchievementsClient; own,
// smaller API shape): each Google account's achievements are kept in memory for the run. An achievement
// shows up once first unlocked or stepped; steps only grow, as in Play Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
	public static class Achievement {
		public static final int STATE_UNLOCKED = 0;
		public static final int STATE_REVEALED = 1;
		private final String id;
		private int state = STATE_REVEALED;
		private int currentSteps;

		Achievement(String id) {
			this.id = id;
		}

		public String getAchievementId() { return id; }
		public int getState() { return state; }
		public int getCurrentSteps() { return currentSteps; }
	}

	private static final Map<String, Map<String, Achievement>> byAccount = new HashMap<>();
	private final Map<String, Achievement> achievements;

	AchievementsClient(GoogleSignInAccount account) {
		synchronized (byAccount) {
			if (!byAccount.containsKey(account.getId())) byAccount.put(account.getId(), new LinkedHashMap<String, Achievement>());
			achievements = byAccount.get(account.getId());
		}
	}

	private Achievement get(String id) {
		// Unknown ids are created on demand, while Play Games knows only the achievements set up
		// for the game.
		if (!achievements.containsKey(id)) achievements.put(id, new Achievement(id));
		return achievements.get(id);
	}

	public void unlock(String id) {
		get(id).state = Achievement.STATE_UNLOCKED;
	}

	/**
	 * With no total, steps never cap or unlock the achievement, which Play Games does when the
	 * total is reached.
	 */
	public void increment(String id, int numSteps) {
		get(id).currentSteps += Math.max(0, numSteps);
	}

	public void setSteps(String id, int numSteps) {
		Achievement a = get(id);
		a.currentSteps = Math.max(a.currentSteps, numSteps);
	}

	/** The intent of the Play Games achievements screen. */
	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}

	public Task<List<Achievement>> load(boolean forceReload) {
		return Tasks.forResult((List<Achievement>) new ArrayList<>(achievements.values()));
	}
}

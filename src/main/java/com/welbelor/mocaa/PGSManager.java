package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

/**
 * Facade over the Play Games Services sign-in, achievement and leaderboard managers.
 */
public class PGSManager {
	private PgsSignInManager mSignIn = new PgsSignInManager();
	private AchievementManager mAchievements = new AchievementManager();
	private LeaderboardManager mLeaderboard = new LeaderboardManager();
	
	/** Returns the achievement manager object. */
	public AchievementManager getAchievements() { return mAchievements; }
	/** Returns the leaderboard manager object. */
	public LeaderboardManager getLeaderboard() { return mLeaderboard; }
	/** Returns the PGS sign-in manager object. */
	public PgsSignInManager getSignIn() { return mSignIn; }
	
	/** Initializes the PGS Manager object. */
	public PGSManager initialize(Activity act, String pgsClientId) {
		// Sign-in is set up first because the achievement and leaderboard managers are both handed
		// mSignIn when they initialize.
		mSignIn.initialize(act, pgsClientId);
		mAchievements.initialize(act, mSignIn);
		mLeaderboard.initialize(act, mSignIn);
		return this;
	}
	
	/**
	 * Forwards the onActivityResult() call to the game service managers.
	 */
	public PGSManager onActivityResult(Activity act, int request, int response, Intent data) {
		// Every result goes to all three managers, sign-in first, whatever the request code.
		mSignIn.onActivityResult(act, request, response, data);
		mAchievements.onActivityResult(act, request, response, data);
		mLeaderboard.onActivityResult(act, request, response, data);
		return this;
	}

}

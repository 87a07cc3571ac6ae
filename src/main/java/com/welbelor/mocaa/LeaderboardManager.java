/*
 * Gives access to Play Games leaderboards once initialize has stored the activity and the sign-in
 * manager. Each action first goes through client(), which reports the connection state to the
 * listener and returns a client only when connected. While disconnected, neither a score nor the
 * screen request is sent. The screen is started for result so that onActivityResult can react to a
 * sign-out made there.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Leaderboards of the player signed in through the PgsSignInManager handed to initialize. While it
 * is not connected nothing is sent and a listener gets 100602.
 */
public class LeaderboardManager {

    /** Request code of the leaderboard screen. */
    static final int RC_LEADERBOARD = 9004;

    private Activity activity;
    private PgsSignInManager signIn;

    /**
     * Must run before any other call, because client() and onActivityResult use signIn.
     */
    public LeaderboardManager initialize(Activity activity, PgsSignInManager signIn) {
        this.activity = activity;
        this.signIn = signIn;
        return this;
    }

    /** A sign-out on the leaderboard screen resets the sign-in state. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_LEADERBOARD && resultCode == AchievementManager.RESULT_RECONNECT_REQUIRED) {
            signIn.checkSignedOutOnUI();
        }
    }

    /**
     * The listener is answered here, before the store call. Code 1 only means the player was
     * connected, not that the score or screen succeeded.
     */
    private LeaderboardsClient client(MocaaListener.ApiListener listener) {
        boolean connected = signIn.isConnected();
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(connected ? 1 : 100602));
        }
        // A client is built for each call from the current account.
        return connected ? Games.getLeaderboardsClient(activity, signIn.getAccount()) : null;
    }

    public void submitScore(String leaderboardId, long score, MocaaListener.ApiListener listener) {
        LeaderboardsClient client = client(listener);
        if (client != null) client.submitScore(leaderboardId, score);
    }

    public void show(final Activity activity, String leaderboardId, MocaaListener.ApiListener listener) {
        LeaderboardsClient client = client(listener);
        if (client != null) {
            client.getLeaderboardIntent(leaderboardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    // Uses the activity passed to show, not the one stored by initialize.
                    activity.startActivityForResult(intent, RC_LEADERBOARD);
                }
            });
        }
    }
}

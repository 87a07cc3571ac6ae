/*
 * Wraps the Games achievements client of the player that PgsSignInManager has connected.
 * initialize must be called first, because every other method reads signIn and activity. The
 * single-achievement calls and show report to their listener before acting. The listener learns
 * only whether a player was connected (1 or 100602), not whether the Games call itself worked.
 * load reports its own outcome after the Games task completes.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Achievements of the player signed in through the PgsSignInManager handed to initialize. While it
 * is not connected nothing is sent and a listener gets 100602.
 */
public class AchievementManager {

    /** Request code of the achievements screen. */
    static final int RC_ACHIEVEMENTS = 9003;
    /** The Games screens' result when the player signed out there (RESULT_RECONNECT_REQUIRED). */
    static final int RESULT_RECONNECT_REQUIRED = 10001;

    /**
     * These fields are null until initialize runs.
     */
    private Activity activity;
    private PgsSignInManager signIn;

    public AchievementManager initialize(Activity activity, PgsSignInManager signIn) {
        this.activity = activity;
        this.signIn = signIn;
        return this;
    }

    /** A sign-out on the achievements screen resets the sign-in state. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_ACHIEVEMENTS && resultCode == RESULT_RECONNECT_REQUIRED) {
            // This only runs when the host activity forwards its onActivityResult here.
            signIn.checkSignedOutOnUI();
        }
    }

    /** The client of the connected player, or null (the listener then gets 100602). */
    private AchievementsClient client(MocaaListener.ApiListener listener) {
        boolean connected = signIn.isConnected();
        if (listener != null) {
            // The result is sent before any Games call is made. A null listener is skipped.
            listener.onResult(MocaaApiResult.resultFromErrorCode(connected ? 1 : 100602));
        }
        return connected ? Games.getAchievementsClient(activity, signIn.getAccount()) : null;
    }

    public void unlock(String id, MocaaListener.ApiListener listener) {
        AchievementsClient client = client(listener);
        // The unlock is sent without waiting for an answer, so a failure after this point reaches
        // no one.
        if (client != null) client.unlock(id);
    }

    public void incrementSteps(String id, int steps, MocaaListener.ApiListener listener) {
        AchievementsClient client = client(listener);
        if (client != null) client.increment(id, steps);
    }

    public void setSteps(String id, int steps, MocaaListener.ApiListener listener) {
        AchievementsClient client = client(listener);
        if (client != null) client.setSteps(id, steps);
    }

    public void show(final Activity activity, MocaaListener.ApiListener listener) {
        AchievementsClient client = client(listener);
        if (client != null) {
            // The screen opens only when the intent is fetched. A failed fetch does nothing
            // further.
            client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    // The screen is started from the activity passed in, so its result arrives in
                    // that activity's onActivityResult.
                    activity.startActivityForResult(intent, RC_ACHIEVEMENTS);
                }
            });
        }
    }

    /** Gives [{achievement_id, unlocked, current_steps}]. */
    public void load(Activity activity, final MocaaListener.LoadAchievementsListener listener) {
        // A null listener means client() reports nothing early. load gives its single answer
        // itself.
        AchievementsClient client = client(null);
        if (client == null) {
            listener.onResult(MocaaResult.resultFromErrorCode(100602), null);
            return;
        }
        // load(false) lets the Games client answer from cached data instead of forcing a reload.
        client.load(false).addOnCompleteListener(new OnCompleteListener<List<AchievementsClient.Achievement>>() {
            @Override
            public void onComplete(Task<List<AchievementsClient.Achievement>> task) {
                try {
                    JSONArray achievements = new JSONArray();
                    // getResult throws when the task failed. The catch below turns that into an
                    // error result with a null list.
                    for (AchievementsClient.Achievement a : task.getResult()) {
                        // An unlocked achievement with 5 steps gives {"achievement_id": id,
                        // "unlocked": true, "current_steps": 5}.
                        achievements.put(new JSONObject().put("achievement_id", a.getAchievementId())
                                .put("unlocked", a.getState() == AchievementsClient.Achievement.STATE_UNLOCKED)
                                .put("current_steps", a.getCurrentSteps()));
                    }
                    listener.onResult(MocaaResult.Success, achievements);
                } catch (Exception e) {
                    listener.onResult(MocaaResult.resultFromException(e), null);
                }
            }
        });
    }
}

/*
 * Drives Play Games Services through MocaaSDK: sign-in and sign-out with their server records,
 * achievements, leaderboards, and the cases of no client id, no signed-in player, a cancelled
 * sign-in and a sign-out made on the games screen. Before each test a new Google account with a
 * unique id is set after dropping any earlier sign-in, so server records from different tests
 * never share a key. signIn answers the sign-in page by feeding the started activity's own intent
 * back into MocaaSDK.onActivityResult, and the later Play Games calls depend on that signed-in
 * state.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.CoreEndpoints;

/** Play Games sign-in records, achievements and leaderboards. */
public class PlayGamesTest extends SdkTestBase {

    /**
     * Account id for the current test, expected back as partner_user_id and inside the server
     * record key.
     */
    private String user;

    @Before
    public void googleAccount() {
        // System.nanoTime in base 36 gives each test its own id: "pg" followed by a short
        // lowercase string.
        user = "pg" + Long.toString(System.nanoTime(), 36);
        // Signing out first clears any account an earlier test left signed in before the new one
        // is set.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleSignIn.setAccount(user, user + "@mail.example", "Player " + user);
    }

    /** signInPgs, answering Google's sign-in page with its own intent as the page would. */
    private MocaaApiResult signIn() {
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.signInPgs(activity, got::set);
        // Either the listener answers at once or a sign-in activity is started; waiting for
        // whichever comes first covers both.
        awaitTrue(() -> got.get() != null || shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The page's result is fed back only when a page was started, with its own request code so
        // the SDK matches it to this sign-in.
        if (page != null) {
            MocaaSDK.onActivityResult(activity, page.requestCode, Activity.RESULT_OK, page.intent);
        }
        return await(got);
    }

    private GetPlayGameServiceType serviceType() {
        // The config holds whether Play Games is in use, not in use, or cancelled by the user.
        return MocaaSDK.getSdk().getConfig().getPlayGameServiceType();
    }

    @Test
    public void signInAndOutKeepServerRecords() throws Exception {
        startSdk();
        MocaaApiResult in = signIn();
        assertTrue(in.toResultDescription(), in.isSuccess());
        assertEquals(user, in.getResponse().getString("partner_user_id"));
        assertFalse(in.getResponse().getString("player_id").isEmpty());
        assertEquals(GetPlayGameServiceType.Using, serviceType());
        assertTrue(MocaaSDK.isPgsConnected());
        // The server sign-in record is sent separately from the listener's answer, so it is polled
        // for.
        awaitTrue(() -> countRequests("/game/google-play-game-service-sign-in") == 1);

        AtomicReference<MocaaApiResult> out = new AtomicReference<>();
        MocaaSDK.signOutPgs(activity, out::set);
        assertTrue(await(out).isSuccess());
        assertEquals(GetPlayGameServiceType.NotUsing, serviceType());
        assertFalse(MocaaSDK.isPgsConnected());
        awaitTrue(() -> countRequests("/game/google-play-game-service-sign-out") == 1);
    }

    @Test
    public void signInRecordCarriesTheAppIdOfTheResponse() throws Exception {
        startSdk();
        String appId = signIn().getResponse().getString("app_id");
        awaitTrue(() -> countRequests("/game/google-play-game-service-sign-in") == 1);
        // The records map is read by reflection from a static field; its keys join service id, app
        // id and user with slashes.
        Map<?, ?> records = ReflectionHelpers.getStaticField(Class.forName("stubserver.BillingEndpoints"), "pgsRecords");
        assertTrue(records.containsKey("SVC032/" + appId + "/" + user));
    }

    @Test
    public void plainSignInWithoutAnAppIdAnswersTheAccount() throws Exception {
        // Built directly with a null second argument, this manager answers sign-in with the Google
        // account itself, email included.
        PgsSignInManager plain = new PgsSignInManager().initialize(activity, null);
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        plain.signIn(activity, got::set);
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        plain.onActivityResult(activity, page.requestCode, Activity.RESULT_OK, page.intent);
        assertEquals(user + "@mail.example", await(got).getResponse().getString("email"));
    }

    @Test
    public void achievementsAndLeaderboards() throws Exception {
        startSdk();
        signIn();
        // These achievement calls take no listener; the load below shows their combined effect.
        MocaaSDK.unlockAchievement("first_win");
        MocaaSDK.incrementAchievement("win_10", 3);
        MocaaSDK.setAchievementSteps("win_10", 2);
        AtomicReference<JSONArray> loaded = new AtomicReference<>();
        MocaaSDK.loadAchievements(activity, (result, achievements) -> loaded.set(achievements));
        JSONArray achievements = await(loaded);
        assertEquals(2, achievements.length());
        assertTrue(achievements.getJSONObject(0).getBoolean("unlocked"));
        // win_10 was incremented by 3 and then set to 2; the set does not lower the count, so 3
        // remains.
        assertEquals("steps never go back", 3, achievements.getJSONObject(1).getInt("current_steps"));

        MocaaSDK.showAchievements(activity);
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The achievements screen is started for a result and identified by its intent action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());

        // Of the two submitted scores the higher is kept: 120 then 80 leaves 120.
        MocaaSDK.submitScore("weekly", 120);
        MocaaSDK.submitScore("weekly", 80);
        assertEquals(Long.valueOf(120), Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .loadCurrentPlayerScore("weekly").getResult());
        MocaaSDK.showLeaderboard(activity, "weekly");
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("weekly", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        MocaaSDK.signOutPgs(activity, null);
    }

    @Test
    public void withoutClientIdPlayGamesDoNothing() {
        // Without the google_play_game_service section there is no client id, so every Play Games
        // call returns without calling its listener or starting a screen.
        CoreEndpoints.service("SVC032").remove("google_play_game_service");
        startSdk();
        AtomicReference<Object> any = new AtomicReference<>();
        MocaaSDK.signInPgs(activity, any::set);
        MocaaSDK.unlockAchievement("first_win");
        MocaaSDK.loadAchievements(activity, (result, achievements) -> any.set(result));
        MocaaSDK.showAchievements(activity);
        idleFor(300);
        assertNull(any.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(MocaaSDK.isPgsConnected());
    }

    @Test
    public void achievementsNeedASignedInPlayer() {
        startSdk();
        AtomicReference<MocaaResult> got = new AtomicReference<>();
        MocaaSDK.loadAchievements(activity, (result, achievements) -> got.set(result));
        // Loading achievements before sign-in fails with 100602, reported through the listener.
        assertEquals(100602, await(got).getResultCode());
    }

    @Test
    public void cancelledSignInMarksTheServiceTypeAndSendsNoRecord() {
        // With no account set, sign-in ends with 100601, the service type becomes UserCanceled,
        // and no server record is sent.
        GoogleSignIn.setAccount(null, null, null);
        startSdk();
        assertEquals(100601, signIn().getResultCode());
        assertEquals(GetPlayGameServiceType.UserCanceled, serviceType());
        assertFalse(MocaaSDK.isPgsConnected());
        assertEquals(0, countRequests("/game/google-play-game-service-sign-in"));
    }

    @Test
    public void signOutOnTheGamesScreenEndsTheServerRecord() {
        startSdk();
        signIn();
        MocaaSDK.showAchievements(activity);
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Signing out of Google and returning RESULT_RECONNECT_REQUIRED from the games screen is
        // how a sign-out made there reaches the SDK; it switches to NotUsing and sends the server
        // sign-out record.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        MocaaSDK.onActivityResult(activity, code, AchievementManager.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(GetPlayGameServiceType.NotUsing, serviceType());
        awaitTrue(() -> countRequests("/game/google-play-game-service-sign-out") == 1);
    }
}

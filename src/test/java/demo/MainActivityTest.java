/*
 * Robolectric tests that run MainActivity through its start-up and lifecycle against the local
 * ApiServer. Start-up runs in this order: the splash, the game engine load, the update check, the
 * permission request and then the SDK init. Further tests cover pause, resume and push forwarding
 * to the game, a missing network, a required update, an update server error and a refused
 * permission. setUp resets the static flags that record start-up progress and registers the
 * dangerous permissions, and every test calls launch before the helpers, which read controller and
 * activity. drive advances looper time, await only waits real time for HTTP answers, and answer
 * plays the system permission screen.
 */
package demo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.jalderio.h5.MocaaNoticePermition;
import com.jalderio.h5.PermissionUtils;
import com.jalderio.h5.SdkConst;
import com.jalderio.h5.SdkMgr;
import com.jalderio.h5.UpdateApkUtils;
import com.welbelor.mocaa.MocaaSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;

import layaair.game.Market.GameEngine;
import stubserver.ApiServer;
import stubserver.UpdateEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's start-up and lifecycle with the stand-ins and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application Robolectric creates for the test; permissions are granted and broadcasts
     * sent through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set only by launch, so the helpers that use them need a launch first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Started before any launch so that the update check and SDK calls made during start-up
        // have a server; requests() later lists what it answered.
        ApiServer.start();
        // These statics record start-up progress and can keep values from an earlier test in the
        // same JVM, so each test starts with no splash, no permission or update outcome, and no
        // SdkMgr call.
        MainActivity.mSplashDialog = null;
        PermissionUtils.isPermissionOk = false;
        PermissionUtils.isSetting = false;
        MocaaNoticePermition.isMocaaNoticeInit = false;
        UpdateApkUtils.isUpdateGameOk = false;
        SdkMgr.m_firstOnCall = false;
        // The tests read the newest entries of these lists, so they must start empty.
        GameEngine.scripts.clear();
        Adjust.events.clear();
        // The platform's dangerous permissions this app declares (Robolectric's table lacks them).
        for (String name : new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS"}) {
            // Registered as dangerous so they count as runtime permissions, which start ungranted
            // and must be asked for; the first test expects CAMERA in the request and INTERNET out
            // of it.
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }

    @After
    public void tearDown() {
        // Puts game 10001 back to version 1.0.0 code 1 after
        // requiredUpdateKeepsTheDialogAndOpensTheStore raises it; otherwise later tests would meet
        // the update dialog.
        UpdateEndpoints.release("10001", "1.0.0", 1);
    }

    private void launch() throws InterruptedException {
        // setup() runs create, start, postCreate, resume and makes the activity visible, so
        // start-up has begun when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling the looper cannot shorten a wall-clock wait, so every launch costs over a second
        // of real time.
        Thread.sleep(1100); // MainActivity's step 1 waits 1 s of wall-clock time
    }

    /** Runs the looper in 500 ms steps (with a little real time for HTTP) for at most ms. */
    private void drive(long ms, java.util.function.BooleanSupplier until) throws InterruptedException {
        // The condition is checked before each pass, and ms is covered in 500 ms passes; for
        // example, drive(3500, ...) makes 7 passes and drive(60000, ...) at most 120 passes, about
        // 4.8 s of real sleep.
        for (long t = 0; t < ms && !until.getAsBoolean(); t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // idleFor runs only what is posted to the main looper; the short real sleep lets HTTP
            // threads finish and post their answers between passes.
            Thread.sleep(40);
        }
    }

    /** Waits up to 10 s of wall-clock time (for HTTP answers), running what they post, no looper time. */
    private static void await(java.util.function.BooleanSupplier until) throws InterruptedException {
        // At most 200 passes of 50 ms, about 10 s; idle() runs only tasks already due, so timed
        // steps such as the splash do not move while waiting; on timeout it returns quietly and
        // the caller's assertion fails instead.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShadowActivity.PermissionsRequest waitForPermissionRequest() throws InterruptedException {
        // Allows up to 60 s of looper time; the callers pass the result on to answer, which needs
        // a request to have come.
        drive(60000, () -> shadowOf(activity).getLastRequestedPermission() != null);
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers as the system's permission screen does: it pauses the activity while it is up. */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // The pause before the result and the resume after it give the activity the same callbacks
        // as when the system screen covers it and closes; the refused-permission test relies on
        // such a resume to check permissions again.
        controller.pause();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting only on success keeps the app's own permission checks in line with the
            // results passed below; a denial leaves them ungranted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Every requested permission gets the same answer: four permissions give {0, 0, 0, 0} when
        // granted and {-1, -1, -1, -1} when denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }

    private void startUp() throws InterruptedException {
        launch();
        answer(waitForPermissionRequest(), PackageManager.PERMISSION_GRANTED);
        // Returns once SdkMgr.m_firstOnCall turns true or 60 s of looper time have passed; callers
        // then assert the step reached over.
        drive(60000, () -> SdkMgr.m_firstOnCall);
    }

    @Test
    public void startUpRunsSdkEngineUpdateCheckAndSplashThenInit() throws InterruptedException {
        launch();
        assertTrue(MainActivity.mSplashDialog.isShowing());
        // After 500 ms of looper time, await waits for the update check's HTTP answer without
        // moving the clock, and 3500 ms more bring looper time to about 4000 ms, under the
        // splash's 5000 ms.
        drive(500, () -> false);
        await(() -> UpdateApkUtils.isUpdateGameOk);
        drive(3500, () -> false);
        // the game has loaded and the update check passed, but the splash keeps its 5 seconds
        assertTrue(UpdateApkUtils.isUpdateGameOk);
        assertEquals(SdkConst.Url, GameEngine.current.options.get("gameUrl"));
        assertEquals("false", GameEngine.current.options.get("localize"));
        assertTrue(MainActivity.mSplashDialog.isShowing());

        // Driving further lets the splash time run out; the request is expected only after the
        // splash has closed.
        ShadowActivity.PermissionsRequest request = waitForPermissionRequest();
        assertFalse(MainActivity.mSplashDialog.isShowing());
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.CAMERA"));
        assertFalse(Arrays.asList(request.requestedPermissions).contains("android.permission.INTERNET"));
        answer(request, PackageManager.PERMISSION_GRANTED);
        drive(60000, () -> SdkMgr.m_firstOnCall);

        assertEquals(MainActivity.enStep.over, activity.m_step);
        assertTrue(MocaaSDK.isInitialized());
        // ApiServer records each request as "METHOD host path", the form matched here and in the
        // push test.
        assertTrue(ApiServer.requests().contains("GET update.acme.example /krEnp/gameVersion"));
        assertTrue(GameEngine.scripts.contains("SdkMgr.OnCall(\"init\",null)"));
        // Both tokens must have been tracked during start-up, in any order.
        assertTrue(Adjust.events.containsAll(Arrays.asList("5bo6t4", "qybtid")));
    }

    @Test
    public void lifecyclePausesEngineAndListenersAndReachesTheGame() throws InterruptedException {
        startUp();
        // Level 40 on a scale of 200 is 40 * 100 / 200 = 20 percent, the "20" the game is expected
        // to receive after resume.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200);

        controller.pause();
        assertEquals("paused", GameEngine.current.state);
        assertEquals("SdkMgr.OnCall(\"pushPause\",null)", last());
        // While paused the broadcast must add no script, so the last one stays pushPause; idle()
        // is what delivers the broadcast to registered receivers.
        app.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SdkMgr.OnCall(\"pushPause\",null)", last());

        controller.resume();
        assertEquals("running", GameEngine.current.state);
        assertEquals("SdkMgr.OnCall(\"pushResume\",null)", last());
        app.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SdkMgr.OnCall(\"pushBattery\",\"20\")", last());

        // a push notification's intent reaches the SDK, which logs the open with the server
        Bundle push = new Bundle();
        push.putInt("push_no", 7);
        // newIntent delivers onNewIntent with the push bundle under the SDK's extra key; the
        // outcome can only be seen as the server request that follows.
        controller.newIntent(new Intent().putExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE", push));
        await(() -> ApiServer.requests().contains("POST kr-mapi.acme.example /v2/push/open"));
        assertTrue(ApiServer.requests().contains("POST kr-mapi.acme.example /v2/push/open"));

        // Held before destroy so that the assertion reads this engine's state whatever current
        // refers to afterwards.
        GameEngine engine = GameEngine.current;
        controller.pause().stop().destroy();
        assertEquals("destroyed", engine.state);
        // The token tracked on destroy must be the newest event.
        assertEquals("sixt9f", Adjust.events.get(Adjust.events.size() - 1));
    }

    private static String last() {
        // Throws IndexOutOfBoundsException when no script has been recorded.
        return GameEngine.scripts.get(GameEngine.scripts.size() - 1);
    }

    @Test
    public void storedRegionPicksTheGlobalHosts() throws InterruptedException {
        // Stored before launch so that start-up reads it; it is set back to KR once start-up has
        // finished.
        ClientSetting.saveMocaaRegion(app, "GLOBAL");
        startUp();
        ClientSetting.saveMocaaRegion(app, "KR");
        boolean global = false;
        for (String r : ApiServer.requests()) {
            // The spaces around the host match only the host field of the "METHOD host path" form.
            global |= r.contains(" global-mapi.acme.example ");
        }
        assertTrue(global);
        assertEquals(MainActivity.enStep.over, activity.m_step);
    }

    @Test
    public void noNetworkAsksForSettingsAndNoEndsTheProcess() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Applied before launch so that start-up sees no network; the finally block restores the
        // earlier network even when an assertion fails.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        try {
            launch();
            drive(3000, () -> false);
            // Three seconds of looper time must not move start-up past enStep1 without a network.
            assertEquals(MainActivity.enStep.enStep1, activity.m_step);
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
            assertEquals(MainActivity.CHECK_NET, settings.requestCode);

            // back from the settings, still without network: asked again; "no" ends the process
            shadowOf(activity).receiveResult(settings.intent, 0, null);
            android.app.AlertDialog again = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            // A new dialog instance, not the first one shown again.
            assertTrue(again != dialog && again.isShowing());
            again.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // ShadowProcess only records killProcess, so the test JVM goes on and the step can
            // still be read.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            assertEquals(MainActivity.enStep.enStep1, activity.m_step);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(connected);
        }
    }

    @Test
    public void requiredUpdateKeepsTheDialogAndOpensTheStore() throws InterruptedException {
        // The server now reports version 1.1.0 code 2 for game 10001, newer than the 1.0.0 code 1
        // that tearDown restores.
        UpdateEndpoints.release("10001", "1.1.0", 2);
        launch();
        drive(500, () -> false);
        // Waits for the support-library AlertDialog, which sets the update dialog apart from the
        // framework dialogs used elsewhere.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(com.welbelor.mocaa.R.string.dtsh5_update_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so Back cannot dismiss it and get past the update.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.welbelor.mocaa", store.getDataString());
        // The dialog stays up after the store opens, so the game cannot go on.
        assertTrue(dialog.isShowing());

        // The permission flow still runs, but the update flag stays false and the step stays at
        // enStep2.
        answer(waitForPermissionRequest(), PackageManager.PERMISSION_GRANTED);
        drive(5000, () -> false);
        assertFalse(UpdateApkUtils.isUpdateGameOk);
        assertEquals(MainActivity.enStep.enStep2, activity.m_step);
    }

    @Test
    public void updateServerErrorPageLetsStartUpGoOn() throws InterruptedException {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Atlas.Pid", "99999"); // a game the server does not know: 404
        launch();
        drive(500, () -> false);
        await(() -> UpdateApkUtils.isUpdateGameOk);
        assertTrue(UpdateApkUtils.isUpdateGameOk);
        // An error page counts as no update: the flag is set and no update dialog appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void refusedPermissionOffersSettingsAndChecksAgainOnReturn() throws InterruptedException {
        launch();
        answer(waitForPermissionRequest(), PackageManager.PERMISSION_DENIED);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The user must choose a button; Back cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welbelor.mocaa", settings.getDataString());
        // Set when the settings page is opened; the resume after returning uses it to check
        // permissions again.
        assertTrue(PermissionUtils.isSetting);
        drive(2000, () -> false);
        // Two seconds on the settings page without a grant must not reach the SDK init.
        assertFalse(SdkMgr.m_firstOnCall);

        // allowed in the settings page, then back
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Leaving and coming back from the settings page; the resume sets isPermissionOk, checked
        // below.
        controller.pause().resume();
        assertTrue(PermissionUtils.isPermissionOk);
        drive(60000, () -> SdkMgr.m_firstOnCall);
        assertEquals(MainActivity.enStep.over, activity.m_step);
    }
}

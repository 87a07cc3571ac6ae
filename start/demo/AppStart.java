/*
 * A command-line entry that runs the nested Run class through JUnitCore and exits with status 0
 * only if it passed. Run first starts ApiServer and registers the dangerous permissions, then
 * launches MainActivity and advances the main looper in 500 ms steps with a short real sleep for
 * HTTP threads. After each step it prints any newly shown dialogs and grants any new permission
 * request as a user would. It stops when SdkMgr.m_firstOnCall turns true or after 120 steps, that
 * is 60 s of looper time. It then prints the SDK start arguments, the splash, engine view and
 * options, the step, the scripts and events, and every request the server answered.
 */
package demo;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.jalderio.h5.PermissionUtils;
import com.jalderio.h5.SdkMgr;
import com.welbelor.orange.OrangeSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import layaair.game.Market.GameEngine;
import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): runs demo.MainActivity under Robolectric with the stand-ins and the
 * server stand-in, drives its looper through start-up as a user who grants the permissions
 * would, and prints what the app showed and did.
 */
public class AppStart {
    public static void main(String[] args) {
        // Run goes through RobolectricTestRunner because Android classes only work inside its
        // sandbox, so main cannot call them directly.
        Result result = new JUnitCore().run(Run.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            ApiServer.start();
            // The platform's dangerous permissions this app declares (Robolectric's table lacks them).
            for (String name : new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS"}) {
                PermissionInfo info = new PermissionInfo();
                info.name = name;
                info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
            }
            say("launching demo.MainActivity");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            // getShownDialogs keeps every dialog shown so far; this count marks how many are
            // already printed, so each pass prints only new ones.
            int shownDialogs = 0;
            // getLastRequestedPermission returns the same request on every call until a new one
            // comes, so comparing by identity keeps a request from being answered twice.
            ShadowActivity.PermissionsRequest answered = null;
            // 500 ms of looper time per step, with a little real time for the HTTP threads.
            for (int step = 0; step < 120 && !SdkMgr.m_firstOnCall; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                for (; shownDialogs < dialogs.size(); shownDialogs++) {
                    say("t=" + step * 500 + "ms dialog shown: " + describe(dialogs.get(shownDialogs)));
                }
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    say("t=" + step * 500 + "ms permissions asked: " + String.join(", ", request.requestedPermissions) + " (granted)");
                    // Granted before the result so that the app's own checks agree with the result
                    // passed.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    controller.pause(); // the system's permission screen covers the activity
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    controller.resume();
                }
            }
            // The first child of the content frame is the view the activity set; it is null when
            // none was set.
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            say("OrangeSDK started with: " + OrangeSDK.startedWith);
            say("splash showing: " + (MainActivity.mSplashDialog != null && MainActivity.mSplashDialog.isShowing()));
            say("engine view: " + (content == null ? "none" : content.getClass().getName())
                    + ", engine options " + (GameEngine.current == null ? "{}" : GameEngine.current.options));
            say("step: " + activity.m_step + ", SdkMgr.Init reached: " + SdkMgr.m_firstOnCall);
            // A pause and a resume add the pause and resume calls to the scripts printed next.
            controller.pause().resume();
            say("scripts the game received: " + GameEngine.scripts);
            say("Adjust events: " + Adjust.events);
            say("requests the server answered:");
            for (String r : ApiServer.requests()) {
                say("  " + r);
            }
        }

        static String describe(Dialog dialog) {
            View message = dialog.findViewById(android.R.id.message);
            // The text is added only when the dialog has a TextView with the standard message id;
            // otherwise only the class name is printed.
            String text = message instanceof TextView ? " \"" + ((TextView) message).getText() + "\"" : "";
            return dialog.getClass().getName() + text;
        }

        static void say(String line) {
            // The prefix sets these lines apart from the log output of the run.
            System.out.println("[start] " + line);
        }
    }
}

/*
 * Exercises push handling from receipt to tap: an FCM data message takes a wake lock and queues a
 * job, the job posts the notification, and the tap's intent given to MocaaSDK.onNewIntent logs the
 * open, clears the badge and passes any deep link to the listener. It also covers device, tag and
 * push-setting calls, local pushes scheduled through AlarmManager, pushes stored in preferences,
 * and custom notification layouts. runJob does JobScheduler's part by calling
 * FcmJobIntentService.onHandleWork directly with the push bundle under "push_info".
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Push notifications, device calls, local push and deep links. */
public class PushTest extends SdkTestBase {

    /** JobIntentService keeps its JobScheduler in a static cache, which would outlive this test's. */
    @Before
    public void forgetJobSchedulers() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /**
     * Turns a callback call into a direct result: the lambda receives a listener that stores the
     * answer, which await then yields.
     */
    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> request) {
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        request.accept(got::set);
        return await(got);
    }

    /** Runs the job FcmService or the alarm queued, as JobScheduler would, and returns the posted notification. */
    private Notification runJob(Bundle push) {
        // A new service for each run, and all earlier notifications cancelled first, so exactly
        // one posted notification is expected; a second would fail the size check.
        FcmJobIntentService service = Robolectric.buildService(FcmJobIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        service.onHandleWork(new Intent().putExtra("push_info", push));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        // Arguments are read as key, value pairs, so their count must be even.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    private static Intent tapIntent(Notification n) {
        // The intent saved in the notification's PendingIntent is what a tap would deliver to the
        // app.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private boolean jobQueued() {
        // Checks for a pending job with id 1 in the activity's JobScheduler.
        return shadowOf((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1) != null;
    }

    @Test
    public void dataPushIsPostedAndItsTapLogsTheOpenClearsTheBadgeAndHandsOnTheDeepLink() {
        startSdk();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Event");
        data.put("message", "Double XP");
        data.put("push_no", "42");
        data.put("game_account_no", "7");
        data.put("deep_link", "wmp://deeplink#shop/item");
        // Receiving the message takes a wake lock and queues the job but posts nothing itself,
        // which is why runJob follows.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("sender", data, null));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // PUSH_WAKE_UP_DURATION_TIME 3000
        assertTrue(jobQueued());

        Bundle push = new Bundle();
        // The job receives the same fields as a Bundle.
        for (Map.Entry<String, String> e : data.entrySet()) push.putString(e.getKey(), e.getValue());
        Notification n = runJob(push);
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double XP", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapIntent(n);
        // A tap opens the app's main activity.
        assertEquals("demo.MainActivity", tap.getComponent().getClassName());

        AtomicReference<String> link = new AtomicReference<>();
        MocaaSDK.setDeepLinkListener(activity, (accountNo, deepLink) -> link.set(accountNo + " " + deepLink));
        // Old broadcasts are cleared so the first one after the tap is the badge update.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        MocaaApiResult open = call(l -> MocaaSDK.onNewIntent(activity, tap, l));
        assertEquals(1, open.getServerReturnCode());
        assertEquals(1, open.getResponse().optInt("open_count"));
        assertEquals("7 shop/item", await(link));
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void deviceTagAndPushSettingCallsReachTheServer() throws Exception {
        startSdk();
        // Tags accumulate per device: registering pvp then raid lists both, and deleting pvp
        // leaves raid.
        assertEquals(1, call(l -> MocaaSDK.registDevice(activity, l)).getServerReturnCode());
        assertEquals(7, call(l -> MocaaSDK.updateDevice(activity, 7, "vip", l)).getResponse().getInt("game_account_no"));
        call(l -> MocaaSDK.registTag(activity, "pvp", l));
        assertEquals("[\"pvp\",\"raid\"]", call(l -> MocaaSDK.registTag(activity, "raid", l)).getResponse().getJSONArray("tags").toString());
        assertEquals("[\"raid\"]", call(l -> MocaaSDK.deleteTag(activity, "pvp", l)).getResponse().getJSONArray("tags").toString());

        // The third flag maps to is_night_push.
        assertTrue(call(l -> MocaaSDK.setPushNotification(activity, true, false, true, false, l)).getResponse().getBoolean("is_night_push"));
        assertEquals(1, call(l -> MocaaSDK.updatePushNotification(activity, "user-7", l)).getServerReturnCode());
        // After this all-off change, getPushNotification for user-7 still reports push and night
        // push on and ad push off, the values that were set when updatePushNotification ran.
        call(l -> MocaaSDK.setPushNotification(activity, false, false, false, false, l));
        JSONObject kept = call(l -> MocaaSDK.getPushNotification(activity, "user-7", l)).getResponse();
        assertTrue(kept.getBoolean("is_push") && kept.getBoolean("is_night_push") && !kept.getBoolean("is_ad_push"));
        MocaaSDK.getPushNotification(activity, "user-7", null); // no listener: the answer is dropped
        // The listener-less request still reaches the server, making two such requests; the pause
        // lets it finish before the device is deleted.
        awaitTrue(() -> countRequests("/push/get-push-notification") == 2);
        idleFor(200);

        assertEquals(1, call(l -> MocaaSDK.deleteDevice(activity, l)).getServerReturnCode());
        // After deleteDevice the device is gone, so tag calls come back with server code 404.
        assertEquals(404, call(l -> MocaaSDK.registTag(activity, "pvp", l)).getServerReturnCode());
    }

    @Test
    public void localPushIsSetListedCancelledAndPostedWhenDue() throws Exception {
        startSdk();
        // The caller picks the local push id, which is echoed back as push_id; the delay is in
        // seconds, so 60 schedules an alarm about a minute ahead, checked below as more than 55000
        // ms.
        assertEquals("daily", call(l -> MocaaSDK.setLocalPushNotification(activity, "daily", "Reward", "Come back", 60, "", l)).getResponse().getString("push_id"));
        call(l -> MocaaSDK.setLocalPushNotification(activity, "weekly", "Boss", "Raid opens", 600, "", l));
        assertEquals(2, call(l -> MocaaSDK.getLocalPushIds(activity, l)).getResponse().getJSONArray("push_ids").length());
        // Cancelling removes both the id and its alarm, leaving one scheduled alarm.
        call(l -> MocaaSDK.cancelLocalPushNotification(activity, "weekly", l));
        assertEquals("[\"daily\"]", call(l -> MocaaSDK.getLocalPushIds(activity, l)).getResponse().getJSONArray("push_ids").toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        assertTrue(due.triggerAtTime - System.currentTimeMillis() > 55000);
        due.operation.send(); // as AlarmManager does when it is due
        awaitTrue(this::jobQueued); // LocalPushReceiver queued the push

        // The alarm's saved intent carries the push bundle under push_info; running the job with
        // it posts the Reward notification.
        Notification n = runJob(shadowOf(due.operation).getSavedIntent().getBundleExtra("push_info"));
        assertEquals("Reward", n.extras.getString(Notification.EXTRA_TITLE));
        // Opening it only drops its id: no listener call, no open log.
        AtomicReference<MocaaApiResult> got = new AtomicReference<>();
        MocaaSDK.onNewIntent(activity, tapIntent(n), got::set);
        assertEquals(0, call(l -> MocaaSDK.getLocalPushIds(activity, l)).getResponse().getJSONArray("push_ids").length());
        assertNull(got.get());
        assertEquals(0, countRequests("/push/open"));
    }

    @Test
    public void pushIntentWithNothingInItGives100503() {
        startSdk();
        // An intent with no push bundle, and nothing stored in the preferences, gives result code
        // 100503.
        assertEquals(100503, call(l -> MocaaSDK.onNewIntent(activity, new Intent(), l)).getResultCode());
    }

    @Test
    public void pushStoredInThePreferencesIsHandledOnce() {
        startSdk();
        // When the intent carries no push, onNewIntent handles a push_no stored in the activity's
        // preferences and removes it, so the second call finds nothing and gives 100503.
        activity.getPreferences(0).edit().putInt("push_no", 9).putInt("game_account_no", 3).commit();
        assertEquals(9, call(l -> MocaaSDK.onNewIntent(activity, new Intent(), l)).getResponse().optInt("push_no"));
        assertEquals(100503, call(l -> MocaaSDK.onNewIntent(activity, new Intent(), l)).getResultCode());
    }

    @Test
    public void deepLinkWaitsForAListenerAndIsDeliveredOnce() {
        startSdk();
        Bundle push = new Bundle();
        push.putInt("push_no", 5);
        push.putInt("game_account_no", 2);
        push.putString("deep_link", "news/5");
        // The push carries a deep link while no deep-link listener is set, so the link is held
        // until one is.
        call(l -> MocaaSDK.onNewIntent(activity, new Intent().putExtra(MocaaConst.kPUSH_NOTIFICATION_EXTRA_BUNDLE, push), l));

        AtomicReference<String> first = new AtomicReference<>();
        MocaaSDK.setDeepLinkListener(activity, (accountNo, deepLink) -> first.set(accountNo + " " + deepLink));
        assertEquals("2 news/5", await(first));
        AtomicReference<String> second = new AtomicReference<>();
        // The held link went to the first listener and was cleared, so a later listener gets
        // nothing.
        MocaaSDK.setDeepLinkListener(activity, (accountNo, deepLink) -> second.set(deepLink));
        idleFor(200);
        assertNull(second.get());
    }

    @Test
    public void customLayoutIsUsedOnlyWhenItsLayoutExists() {
        startSdk();
        // DEFAULT_CUSTOM_PUSH_LAYOUT names the layout used when custom_resource_id is "-",
        // resolved to the layout id looked up below.
        MocaaSDK.getSdk().getConfig().getPreferences().edit().putString("DEFAULT_CUSTOM_PUSH_LAYOUT", "dialog_sdk_msg").commit();
        int layout = activity.getResources().getIdentifier("dialog_sdk_msg", "layout", activity.getPackageName());
        Notification custom = runJob(bundle("title", "A", "message", "B", "custom_resource_id", "-"));
        assertEquals(layout, custom.contentView.getLayoutId());

        // A custom_resource_id naming no layout gives the standard notification, which still
        // carries the title.
        Notification standard = runJob(bundle("title", "A", "message", "B", "custom_resource_id", "no_such_layout"));
        assertTrue(standard.contentView == null || standard.contentView.getLayoutId() != layout);
        assertEquals("A", standard.extras.getString(Notification.EXTRA_TITLE));
    }
}

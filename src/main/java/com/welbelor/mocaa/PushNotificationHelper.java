/*
 * Process-wide singleton that turns push data into a parameter map and posts finished
 * notifications. parseParams reads the bundle's strings and resolves the small icon and the sound
 * URI. It fetches any icon or image bitmap over the network and wraps the tap data in a
 * PendingIntent that reopens the launch activity. Both methods draw ids from one synchronized
 * counter, so notifications and tap intents do not overwrite one another.
 */
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a push bundle (the string data of an FCM data push or of a local push) into the params
 * FcmJobIntentService builds its notification from, and posts it.
 */
public class PushNotificationHelper {
    private static final PushNotificationHelper instance = new PushNotificationHelper();
    /** Notification and request ids; seeded by the clock so a new process does not reuse them. */
    private int lastId = (int) (System.currentTimeMillis() / 1000);

    public static PushNotificationHelper getInstance() {
        return instance;
    }

    /**
     * Push keys: title, message, grade (importance, default 3), custom_resource_id, sound (a raw
     * resource name), icon and image (URLs), channel, and for the tap push_no, game_account_no,
     * deep_link and push_id (set only by local pushes). A number that does not parse throws.
     */
    Map<String, Object> parseParams(Context context, Bundle push) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("title", push.getString("title", ""));
        params.put("message", push.getString("message", ""));
        params.put("grade", Integer.parseInt(push.getString("grade", "3")));
        params.put("custom_resource_id", push.getString("custom_resource_id", ""));

        int smallIcon = context.getApplicationInfo().icon;
        // An app without its own icon (id 0) falls back to the platform's default app icon.
        params.put("small_icon_id", 0 != smallIcon ? smallIcon : android.R.drawable.sym_def_app_icon);

        String sound = push.getString("sound");
        params.put("sound", TextUtils.isEmpty(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        for (String key : new String[]{"icon", "image"}) {
            if (!TextUtils.isEmpty(push.getString(key))) {
                // The URL is opened on the calling thread and the bitmap decoded in full, so this
                // method blocks while it downloads; a failed fetch throws out of parseParams.
                InputStream in = new URL(push.getString(key)).openStream();
                params.put(key, BitmapFactory.decodeStream(in));
                in.close();
            }
        }
        if (!TextUtils.isEmpty(push.getString("channel")))
            params.put("channel", push.getString("channel"));

        // What MocaaSDKImp.handlePushIntent reads when the notification is tapped.
        Bundle tap = new Bundle();
        // An absent id becomes 0, and an absent push_id becomes an empty string.
        tap.putInt("push_no", Integer.parseInt(push.getString("push_no", "0")));
        tap.putInt("game_account_no", Integer.parseInt(push.getString("game_account_no", "0")));
        tap.putString("push_id", push.getString("push_id", ""));
        if (push.containsKey("deep_link"))
            tap.putString("deep_link", push.getString("deep_link"));

        // SINGLE_TOP with CLEAR_TOP brings an already running launch activity to the front with
        // the tap bundle instead of stacking a new copy.
        Intent open = new Intent(context, getMainActivityClass(context))
                .putExtra(MocaaConst.kPUSH_NOTIFICATION_EXTRA_BUNDLE, tap)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fresh request code for each notification keeps FLAG_UPDATE_CURRENT from replacing the
        // extras of an earlier notification's intent.
        params.put("intent", PendingIntent.getActivity(context, nextId(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return params;
    }

    /**
     * The activity that launches the app.
     */
    Class<?> getMainActivityClass(Context context) throws PackageManager.NameNotFoundException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // No launch intent, or one without a component, is reported as NameNotFoundException
        // carrying the package name.
        if (null == launch || null == launch.getComponent())
            throw new PackageManager.NameNotFoundException(context.getPackageName());
        String name = launch.getComponent().getClassName();
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new PackageManager.NameNotFoundException(name);
        }
    }

    void sendNotification(Context context, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nextId(), notification);
    }

    private synchronized int nextId() {
        // Pre-increment, so the first id is the seed plus one; synchronized keeps two threads from
        // getting the same id.
        return ++lastId;
    }
}

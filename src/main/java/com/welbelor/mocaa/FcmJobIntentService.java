/*
 * Builds and posts a system notification for one push payload, as queued background work.
 * onHandleWork takes the payload bundle from the push_info extra and has PushNotificationHelper
 * parse it into a map. It then builds the notification from that map and hands it back to the
 * helper to post. The builder picks a channel name and, on Android 8.0 and later, creates that
 * channel when it is missing. It then makes either a standard text or picture notification, or one
 * using a custom layout named in the payload or in the SDK preferences.
 */
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.Map;

public class FcmJobIntentService extends JobIntentService {
    private static final String TAG = MocaaLog.LogTag.MocaaPush.toString();

    /**
     * Reads fixed keys from the parsed map: grade, custom_resource_id, title, message,
     * small_icon_id, sound, intent, and the optional icon and image. The casts need those exact
     * types; a missing or mistyped value throws, and onHandleWork then logs it and posts nothing.
     */
    private Notification createNotification(@NonNull Map<String, Object> aParams) throws  Exception {
        String vChannelName = getChannelName(aParams);
        NotificationManager vManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // grade is used directly as the channel importance on Android 8.0 and later, and minus 3
        // as the priority on older versions.
        int vImportance = (int)aParams.get("grade");

        int vAPI_LEVEL = Build.VERSION.SDK_INT;
        NotificationCompat.Builder vBuilder;

        if( Build.VERSION_CODES.O <= vAPI_LEVEL)
        {
            // An existing channel is left as it is, so a different grade or vibration setting does
            // not reach a channel already created under this name.
            if(null == vManager.getNotificationChannel(vChannelName))
            {
                NotificationChannel vChannel = new NotificationChannel(vChannelName, vChannelName, vImportance);
                vChannel.setLightColor(Color.GREEN);
                vChannel.enableVibration(true);
                vChannel.setVibrationPattern(new long[]{500, 100, 500, 100});
                vManager.createNotificationChannel(vChannel);
            }
        }

        int vCustomLayoutID = 0;
        // True means a custom layout was resolved, either from the payload or from the default
        // preference.
        boolean vUseCustomLayout = false;
        String vCUSTOM_RESOURCE_ID = (String)aParams.get("custom_resource_id");

        // A custom_resource_id of "-" selects the default layout name stored in preferences. An
        // empty name, or one with no matching layout resource (getIdentifier returns 0), keeps the
        // standard notification.
        if (!"-".equals(vCUSTOM_RESOURCE_ID)) {
            if (0 < vCUSTOM_RESOURCE_ID.length()) {
                vCustomLayoutID = getResources().getIdentifier(vCUSTOM_RESOURCE_ID, "layout", getApplicationContext().getPackageName());
                if(0 < vCustomLayoutID)
                {
                    vUseCustomLayout = true;
                }
            }
        } else {       	// 디폴트 커스텀 레이아웃 사용
            vCUSTOM_RESOURCE_ID = MocaaSDK.getSdk().getConfig().getPreferences().getString("DEFAULT_CUSTOM_PUSH_LAYOUT", "");

            if (0 < vCUSTOM_RESOURCE_ID.length()) {
                vCustomLayoutID = getResources().getIdentifier(vCUSTOM_RESOURCE_ID, "layout", getApplicationContext().getPackageName());
                if(0 < vCustomLayoutID)
                {
                    vUseCustomLayout = true;
                }
            }
        }

        if (false == vUseCustomLayout) {
            // Standard path: the message is shown both as the content text and as the expanded big
            // text.
            vBuilder = new NotificationCompat.Builder(this, vChannelName).setContentTitle((String)aParams.get("title"))
                    .setContentText((String)aParams.get("message"))
                    .setSmallIcon((int)aParams.get("small_icon_id"))
                    .setSound((Uri)aParams.get("sound"))  // This sets the sound to play
                    .setContentIntent((PendingIntent)aParams.get("intent"))
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText((String)aParams.get("message")))
                    .setTicker((String)aParams.get("title"))
                    .setAutoCancel(true);


            if (null != aParams.get("icon"))
                vBuilder.setLargeIcon((Bitmap)aParams.get("icon"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Maps importance onto the older priority scale: importance 3 (default) gives
                // priority 0, 4 (high) gives 1, and 2 (low) gives -1.
                vBuilder.setPriority(vImportance-3);
            }

            // With an image, the picture style replaces the big text style, and the message
            // becomes its summary line.
            if(null != aParams.get("image"))  // 대표 이미지가 있으면 삽입.
                return new NotificationCompat.BigPictureStyle(vBuilder).bigPicture((Bitmap) aParams.get("image"))
                        .setBigContentTitle((String) aParams.get("title"))
                        .setSummaryText((String) aParams.get("message"))
                        .build();
            else
                return vBuilder.build();
        } else {
            // The custom layout must contain views with the ids custom_title and custom_contents,
            // which receive the title and the message.
            int vCustomTitleViewID = getResources().getIdentifier("custom_title", "id", getApplicationContext().getPackageName());
            int vCustomContentsViewID = getResources().getIdentifier("custom_contents", "id", getApplicationContext().getPackageName());

            RemoteViews vRemoteView = new RemoteViews(getApplicationContext().getPackageName(), vCustomLayoutID);
            vRemoteView.setTextViewText(vCustomTitleViewID, (String)aParams.get("title"));
            vRemoteView.setTextViewText(vCustomContentsViewID, (String)aParams.get("message"));

            // The custom path sets no content title, text, large icon or image, so the title and
            // message appear only through the layout.
            vBuilder = new NotificationCompat.Builder(this, vChannelName).setSmallIcon((int)aParams.get("small_icon_id"))
                    .setSound((Uri)aParams.get("sound"))               // This sets the sound to play
                    .setContentIntent((PendingIntent)aParams.get("intent"))
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(vRemoteView)
                    .setTicker((String)aParams.get("title"))
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vBuilder.setPriority(vImportance-3);
            }

            return vBuilder.build();
        }
    }

    /**
     * The name comes from the payload's channel value, then the application label, then the label
     * of the main activity class PushNotificationHelper reports. If all are empty, or the activity
     * lookup throws NameNotFoundException, the name is "default".
     */
    private String getChannelName(@NonNull Map<String, Object> aParams) {
        String vLabel = "";
        try {
            if(aParams.containsKey("channel"))
                vLabel = aParams.get("channel").toString();

            if(TextUtils.isEmpty(vLabel)) {
                vLabel = getApplicationInfo().loadLabel(getPackageManager()).toString();

                if (TextUtils.isEmpty(vLabel)) {
                    Class<?> vMainCls = PushNotificationHelper.getInstance().getMainActivityClass(this);
                    ComponentName vComponentName = new ComponentName(this, vMainCls);
                    vLabel = getPackageManager().getActivityInfo(vComponentName, PackageManager.GET_META_DATA).
                            loadLabel(getPackageManager()).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (TextUtils.isEmpty(vLabel)) return "default";
        return vLabel;
    }

    @Override
    protected void onHandleWork(@NonNull final Intent aIntent) {
        // push_info is the bundle FcmService puts on the job intent, one string entry per data key
        // of the message.
        final Bundle vPushBundle = aIntent.getBundleExtra("push_info");
        final PushNotificationHelper vHelper = PushNotificationHelper.getInstance();
        final FcmJobIntentService vService = this;
        // The task runs on this thread, so the job ends only once the notification is posted. Any
        // exception is only logged, so a bad payload posts nothing.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MocaaLog.logDebug(TAG, "FcmJobIntentService.onStartJob");
                    Map<String, Object> vPushParams = vHelper.parseParams(vService, vPushBundle);

                    Notification vNotification = createNotification(vPushParams);
                    vHelper.sendNotification(vService, vNotification);
                } catch (Exception e) {
                    MocaaLog.logError(TAG, e);
                }
                return null;
            }
        }.executeOnExecutor(Runnable::run);
    }
}

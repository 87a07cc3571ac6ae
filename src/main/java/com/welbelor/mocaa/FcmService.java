/*
 * Receives Firebase Cloud Messaging callbacks for the SDK. A message with data can wake the screen
 * for a stored number of milliseconds, copies the data into a bundle and queues
 * FcmJobIntentService to build the notification. The registration token is kept in static fields:
 * onNewToken sets it, acquireToken can fetch it once on demand, and token() reads it with the
 * fetched value as a fallback.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FcmService extends FirebaseMessagingService {
	private static final String TAG = MocaaLog.LogTag.MocaaPush.toString();
	/**
	 * Token from onNewToken; token() fills it from PASSIVE_TOKEN while it is still empty.
	 */
	private static String TOKEN = "";
    /**
     * Token fetched by acquireToken; once it is non-empty, no further fetch is made.
     */
    private static String PASSIVE_TOKEN = "";
    private PowerManager.WakeLock mCpuWakeLock;
    private static Timer mTimer;

    public FcmService() {
		MocaaLog.logDebug(TAG, "constructor call");
	}

    private void acquireCpuWakeLock(int aDurationTime) {
    	// Durations below 1 ms skip the lock, and a lock already held is neither extended nor
    	// replaced.
    	if(null != mCpuWakeLock || 1 > aDurationTime) return;

    	MocaaLog.logDebug(TAG, "enter WakeLock: " + aDurationTime);
     	
		// These flags turn the screen on and bright instead of only keeping the CPU running;
		// ON_AFTER_RELEASE keeps the screen on briefly after release.
		mCpuWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MocaaSDK:push message");
		mCpuWakeLock.acquire();

		// One timer shared by every service instance, reused for later messages.
		if (null == mTimer) {
			mTimer = new Timer();
		}

		// The delay is in milliseconds: with a stored 3000, the timer thread releases the lock
		// about three seconds later through the instance that took it.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MocaaLog.logDebug(TAG, "run WakeLock");
				FcmService.this.releaseCpuLock();
			}
		}, aDurationTime);
    }

    public static void acquireToken() {
        if(false == PASSIVE_TOKEN.isEmpty()) return;

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        PASSIVE_TOKEN = instanceIdResult.getToken();
                        MocaaLog.logDebug(TAG, "acquire token: " + PASSIVE_TOKEN);
                    }
                });
    }

    private void releaseCpuLock() {
    	if (null == mCpuWakeLock) return;
    	mCpuWakeLock.release();
    	mCpuWakeLock = null;
    	MocaaLog.logDebug(TAG, "release WakeLock");
    }

    private void schedule(final Map<String, String> aParams) {
        int vPushWakeUpDurationTime = 0;
        try {
            SharedPreferences vPrefs = getSharedPreferences("WZPush", Context.MODE_PRIVATE);
            // A missing or unreadable value stays 0, which means no wake lock.
            vPushWakeUpDurationTime = vPrefs.getInt("WakeUpDurationTime", 0);
        } catch (Exception ignored) {
        }

        // 푸쉬 거치 전, 화면을 AWAKE.
        acquireCpuWakeLock(vPushWakeUpDurationTime);

        final Bundle vPushBundle = new Bundle();
        for (Map.Entry<String, String> aEntry : aParams.entrySet())
            vPushBundle.putString(aEntry.getKey(), aEntry.getValue());

        Intent vJobIntent = new Intent();
        vJobIntent.putExtra("push_info", vPushBundle);
        // Job id 1 is used for every message, so all payloads go to the same job.
        FcmJobIntentService.enqueueWork(getApplicationContext(), FcmJobIntentService.class, 1, vJobIntent);
    }

    @Override
    public void onNewToken(String aToken) {
        TOKEN = aToken;
        MocaaLog.logDebug(TAG, "generated fcm token: " + TOKEN);
    }

    @Override
    public void onMessageReceived(RemoteMessage aMessage) {
        String vFrom = aMessage.getFrom();
        MocaaLog.logDebug(TAG, "received message: from " + vFrom);

        Map<String, String> vData = aMessage.getData();
        // Only data messages lead to a notification here; a notification payload is only logged.
        if(0 < vData.size()) {
            MocaaLog.logDebug(TAG, "receive data: " + vData.toString());
            schedule(vData);
        }

        RemoteMessage.Notification vNotification = aMessage.getNotification();
        if(null != vNotification ) {
            MocaaLog.logDebug(TAG, "receive notification: " + vNotification.getBody());
        }
    }

    /**
     * Stores the duration that schedule reads. commit writes synchronously, and a null context is
     * ignored.
     */
    static void setPushWakeUpDurationTime(Context aContext, int aDurationTime) {
    	if(null == aContext)
    		return;
    	
        try {
            SharedPreferences vPrefs = aContext.getSharedPreferences("WZPush", Context.MODE_PRIVATE);
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putInt("WakeUpDurationTime", aDurationTime);
            vEditor.commit();
        } catch (Exception ignored) {
        }
    }

    public static String token() {
        // Example: with no onNewToken call yet and a fetched token T, the first call copies T into
        // TOKEN, and later calls return it.
        if(TOKEN.isEmpty() && false == PASSIVE_TOKEN.isEmpty()) {
            TOKEN = PASSIVE_TOKEN;
        }
        return TOKEN;
    }
}

/*
 * Handles both server push registration and alarm-based local pushes. registDevice fetches the FCM
 * token, keeps it as the registration id, posts it through a regist-device request and maps the
 * outcome for the listener. A local push is an AlarmManager alarm with a broadcast PendingIntent
 * whose data URI carries the push id. A private preferences file maps each pending id to its due
 * time: set adds an entry, cancel and removeLocalPushId delete it, and the id list reads the
 * file's keys. Every local push call answers at once with a return_code 1 result.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the FCM token with the server and keeps the local push notifications: each is an
 * alarm that LocalPushReceiver turns into a push, and its id stays listed until it is cancelled
 * or its notification is opened.
 */
class PushManager {
	private static final String TAG = MocaaLog.LogTag.MocaaPush.toString();
	private static final String LOCAL_PUSH_PREFS = "WZLocalPush";

	private final Context context;
	private String registrationId = "";

	PushManager(Activity activity) {
		this.context = activity.getApplicationContext();
	}

	/**
	 * Sends the FCM token to regist-device. No token gives 100501, a server refusal 100502 and a
	 * transport failure its own code; the token is handed on only with success.
	 */
	void registDevice(Activity activity, final MocaaListener.PushRegistListener listener) {
		// acquireToken runs only when the cached token is empty, and the token is read again after
		// it, so a token available by then is used in this same call.
		if (FcmService.token().isEmpty()) {
			FcmService.acquireToken();
		}
		final String token = FcmService.token();
		if (token.isEmpty()) {
			listener.onResult(MocaaResult.resultFromError(100501, "no push token"), "");
			return;
		}
		// The registration id is set before the server answers, so it stays set even when
		// registration fails; only release clears it.
		registrationId = token;
		DeviceRequestFactory.makeRegistDeviceRequest(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				MocaaLog.logDebug(TAG, "regist device: " + result.toResultDescription());
				if (!result.isSuccess()) {
					listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), "");
				} else if (1 != result.getServerReturnCode()) {
					listener.onResult(MocaaResult.resultFromError(100502, result.getResponse().toString()), "");
				} else {
					listener.onResult(MocaaResult.Success, token);
				}
			}
		}).request();
	}

	String getRegistrationId() {
		return registrationId;
	}

	/**
	 * Forgets the registration. Local push alarms stay set.
	 */
	void release(Activity activity) {
		registrationId = "";
	}

	/**
	 * Sets local push pushId to show title and message afterSeconds from now, with the custom
	 * layout customResourceId ("" for the standard one, "-" for the default). The same id
	 * replaces an earlier one.
	 */
	void setLocalPushNotification(Activity activity, String pushId, String title, String message, int afterSeconds, String customResourceId, MocaaListener.ApiListener listener) {
		Bundle push = new Bundle();
		push.putString("push_id", pushId);
		push.putString("title", title);
		push.putString("message", message);
		push.putString("custom_resource_id", customResourceId);
		Intent intent = alarmIntent(pushId).putExtra("push_info", push);

		// The multiplication is done in long, so large delays do not overflow int: 3600 seconds
		// gives now plus 3,600,000 ms.
		long when = System.currentTimeMillis() + afterSeconds * 1000L;
		// Request code 0 is shared by all local pushes; the id in the intent data keeps their
		// PendingIntents apart, and FLAG_UPDATE_CURRENT puts the new extras on an existing one for
		// the same id.
		alarmManager().set(AlarmManager.RTC_WAKEUP, when, PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// commit writes synchronously, so a list requested right after already holds the id;
		// setting an id again only replaces its time.
		localPushes().edit().putLong(pushId, when).commit();
		answer(listener, "push_id", pushId);
	}

	void cancelLocalPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
		// Built with the same intent data as when the push was set, so it matches that push's
		// alarm and cancels it; an unknown id cancels nothing.
		alarmManager().cancel(PendingIntent.getBroadcast(context, 0, alarmIntent(pushId),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		removeLocalPushId(pushId);
		answer(listener, "push_id", pushId);
	}

	/**
	 * Answers push_ids: the local pushes set and neither cancelled nor opened.
	 */
	void localPushIDList(Activity activity, MocaaListener.ApiListener listener) {
		answer(listener, "push_ids", new JSONArray(localPushes().getAll().keySet()));
	}

	void removeLocalPushId(String pushId) {
		// An empty or null id leaves the list untouched.
		if (!TextUtils.isEmpty(pushId)) {
			localPushes().edit().remove(pushId).commit();
		}
	}

	private Intent alarmIntent(String pushId) {
		// The data tells the alarms of different ids apart.
		return new Intent(context, LocalPushReceiver.class).setData(Uri.parse("mocaa-local-push:" + Uri.encode(pushId)));
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private SharedPreferences localPushes() {
		return context.getSharedPreferences(LOCAL_PUSH_PREFS, Context.MODE_PRIVATE);
	}

	private static void answer(MocaaListener.ApiListener listener, String key, Object value) {
		if (listener == null) return;
		Map<String, Object> response = new HashMap<>();
		response.put("return_code", 1);
		response.put(key, value);
		listener.onResult(new MocaaApiResult(1, new JSONObject(response), null));
	}
}

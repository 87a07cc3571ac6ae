/*
 * Forwards a due local-push alarm to FcmJobIntentService, copying only the push_info bundle into a
 * fresh intent.
 */
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a due local push (PushManager.setLocalPushNotification) and hands its
 * push_info bundle, push_id included, to FcmJobIntentService as FcmService does with a data push.
 */
public class LocalPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent vJobIntent = new Intent();
		vJobIntent.putExtra("push_info", intent.getBundleExtra("push_info"));
		// Enqueues the work under job id 1 with the application context, so it continues after
		// this short onReceive returns.
		FcmJobIntentService.enqueueWork(context.getApplicationContext(), FcmJobIntentService.class, 1, vJobIntent);
	}
}

/*
 * Turns each battery broadcast's level and scale extras into a whole percent and passes it to the
 * game as the pushBattery event.
 */
package com.jalderio.h5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Hands the battery level (percent) to the game on every ACTION_BATTERY_CHANGED.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (-1) or a zero scale sends nothing. Level 37 of scale 50 gives 37 * 100
        // / 50 = 74.
        if (level >= 0 && scale > 0) {
            SdkMgr.Call("pushBattery", level * 100 / scale);
        }
    }
}

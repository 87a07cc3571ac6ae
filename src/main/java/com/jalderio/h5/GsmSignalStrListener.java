/*
 * Turns every signal-strength change into a level from 0 to 4 and passes it to the game as the
 * pushSignal event.
 */
package com.jalderio.h5;

import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Hands the signal strength (level 0-4) to the game whenever it changes.
 */
public class GsmSignalStrListener extends PhoneStateListener {
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        int level;
        // From API 23 the platform works out the level itself. Older versions map the raw GSM
        // value here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            level = signalStrength.getLevel();
        } else {
            // GSM asu (0-31, 99 unknown) to the platform's 0-4 levels.
            int asu = signalStrength.getGsmSignalStrength();
            // For example, asu 10 is above 2 and below 12 but at least 8, so it gives 3. Asu 99
            // and asu 0 both give 0.
            level = asu <= 2 || asu == 99 ? 0 : asu >= 12 ? 4 : asu >= 8 ? 3 : asu >= 5 ? 2 : 1;
        }
        SdkMgr.Call("pushSignal", level);
    }
}

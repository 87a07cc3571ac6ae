package com.welbelor.orange;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the maker's other SDK (OrangeSDK, not served): init records and logs what it was
 * started with.
 */
public class OrangeSDK {
    /** The name init was last called with, or null. */
    public static String startedWith;

    public static void init(Activity activity, String name) {
        startedWith = name;
        Log.i("OrangeSDK", "init " + name + " for " + activity.getPackageName());
    }
}

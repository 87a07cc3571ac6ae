package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust attribution SDK (an ad service, not served; own, smaller API shape):
 * trackEvent takes the event token and logs it.
 */
public class Adjust {
    /** Event tokens tracked in this run, oldest first. */
    public static final List<String> events = new ArrayList<>();

    /**
     * Only records and logs the token; the Adjust SDK sends tracked events to its servers.
     */
    public static void trackEvent(String eventToken) {
        events.add(eventToken);
        Log.i("Adjust", "event " + eventToken);
    }
}

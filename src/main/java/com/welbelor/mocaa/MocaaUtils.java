/*
 * Collects three unrelated helpers used across the SDK: exception serialization to JSON,
 * dp-to-pixel conversion and the launcher badge broadcast. They hold no state and need no
 * initialized SDK.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Small helpers shared by the SDK and its web views.
 */
public class MocaaUtils {
    private MocaaUtils() { }

    /**
     * The exception as JSON: {"exception": class, "message": text, "stack": [frames...]}, plus the
     * keys of extra when given.
     */
    public static JSONObject exceptionToJson(Exception e, JSONObject extra) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("exception", e.getClass().getName());
        // The message goes through JsonValues.wrap because getLocalizedMessage may return null.
        json.put("message", JsonValues.wrap(e.getLocalizedMessage()));
        JSONArray stack = new JSONArray();
        for (StackTraceElement frame : e.getStackTrace()) {
            stack.put(frame.toString());
        }
        json.put("stack", stack);
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Extra keys are copied after the built-in ones, so an extra "message" or "stack"
                // key replaces that entry.
                json.put(key, extra.get(key));
            }
        }
        return json;
    }

    /** dp converted to pixels for the screen's density. */
    public static float dpToPixel(Context context, float dp) {
        // With density 2.0, 16 dp gives 32.0 pixels; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the launcher badge of the activity to count through the badge broadcast that
     * launchers with badges listen for; 0 clears it.
     */
    public static void updateBadge(Context context, String activityClassName, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", activityClassName);
        // A plain broadcast with no reply, so nothing tells the caller whether any launcher
        // received it.
        context.sendBroadcast(intent);
    }
}

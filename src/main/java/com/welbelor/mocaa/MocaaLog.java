/*
 * Gates Logcat output on one flag set at initialization and forwards SDK-side errors to the server
 * as platform logs. Debug lines depend on that flag, while warnings, errors and exception lines
 * are always written. String.valueOf turns a null message into the text "null" rather than
 * failing.
 */
package com.welbelor.mocaa;

import android.util.Log;

/**
 * The SDK's log. Debug lines are written only for non-live servers; warnings and errors always.
 * The tag enums are plain names, usable before initialize.
 */
public class MocaaLog {
    public enum LogCategory { CONTENT }

    public enum LogTag { MocaaPGS, MocaaAPI, MocaaAuth, MocaaPush, MocaaAgreement, MocaaInAppBrowser, MocaaOverlayManager }

    public enum LogType { EXCEPTION }

    /**
     * Stays false until initialize runs, so debug lines logged before that are dropped.
     */
    private static boolean debug = false;

    private MocaaLog() { }

    /** True (a non-live server) turns the debug lines on. */
    static void initialize(boolean enableDebug) {
        debug = enableDebug;
    }

    public static void logDebug(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logError(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void logException(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs locally and, once the SDK is initialized, sends the message as a platform log with the
     * category as primary and the type as secondary code.
     */
    static void writePlatformLog(String message, LogType type, LogCategory category) {
        // The local line is always written, even before initialization; a CONTENT category with
        // the EXCEPTION type gives the tag "CONTENT" and the text "EXCEPTION: message".
        logError(category.toString(), type + ": " + message);
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        // Without a ready SDK and config the message is only logged locally; when it is sent, no
        // activity or listener goes with it.
        if (sdk != null && sdk.isInitialized() && sdk.getConfig() != null) {
            sdk.sendPlatformLogByString(null, message, category.toString(), type.toString(), null);
        }
    }
}

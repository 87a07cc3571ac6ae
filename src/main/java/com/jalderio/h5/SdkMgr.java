/*
 * Lets the app shell and the game's script talk through the engine. Call turns an event name and
 * an argument into a script call that ConchJNI runs. Init is the point after which lifecycle
 * events reach the game. Con must be set before GetMetaData, GetPackageName or setBillingStore are
 * used, because they read the package and manager through it. The version helpers take their own
 * Context instead.
 */
package com.jalderio.h5;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;

import demo.ClientSetting;
import layaair.game.browser.ConchJNI;

/**
 * The bridge between the app shell and the game: hands named events to the game's script, ends
 * start-up (Init) and answers the small app facts the helpers need (meta-data, version, package).
 */
public class SdkMgr {
    public static final String TAG = "SdkMgr";
    /** The running MainActivity, set in its onCreate. */
    public static Activity Con;
    public static SdkMgr Mgr;
    /**
     * True once Init has handed start-up to the game; MainActivity passes pushPause/pushResume to
     * the game only then.
     */
    public static boolean m_firstOnCall;

    /** Hands a named event with an optional argument to the game as SdkMgr.OnCall(name, arg). */
    public static void Call(String name, Object arg) {
        // The argument always reaches the script as a quoted string, and a null argument reaches
        // it as a bare null. For example, Call("pushBattery", 74) runs
        // SdkMgr.OnCall("pushBattery","74").
        String value = arg == null ? "null" : JSONObject.quote(String.valueOf(arg));
        ConchJNI.RunJS("SdkMgr.OnCall(" + JSONObject.quote(name) + "," + value + ")");
    }

    public static void Logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    /** Sets the SDK's billing store from the app's store type (ClientSetting.STORE_TYPE). */
    public static void setBillingStore() {
        // The store's result is only logged. The caller learns nothing about success or failure.
        MocaaSDK.setBillingStore(Con, ClientSetting.STORE_TYPE, new MocaaListener.SetBillingStoreListener() {
            @Override
            public void onResult(MocaaResult result) {
                Logd("setBillingStore " + ClientSetting.STORE_TYPE + ": " + result.toResultDescription());
            }
        });
    }

    /** The engine's download threads: one per core, between 2 and 4. */
    public static int getDownloadThreadNum() {
        // With 8 cores, min(4, 8) = 4 and max(2, 4) = 4. With 1 core, min gives 1 and max raises
        // it to 2.
        return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    /** Ends start-up: from now on lifecycle events reach the game, which is told to start. */
    public static void Init() {
        // The flag is set before the init event is sent, so events that follow init are passed on.
        m_firstOnCall = true;
        Call("init", null);
    }

    public static void SendAdjustEvent(String token) {
        Adjust.trackEvent(token);
    }

    /** A value of the application's manifest meta-data as text, or null when absent. */
    public static String GetMetaData(String key) {
        try {
            // GET_META_DATA is needed. Without it, metaData is null and every key would read as
            // absent.
            ApplicationInfo ai = Con.getPackageManager().getApplicationInfo(Con.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            // Values that are not text, such as integers in the meta-data, come back as their
            // string form.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // When the package lookup fails, the version name is "" and the version code is 0.
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String GetPackageName() {
        // This throws if called before MainActivity has set Con.
        return Con.getPackageName();
    }
}

/*
 * Collects device facts for request bodies: a UUID made once per install and kept in the SDK's
 * SharedPreferences, a best-effort IP address, and locale, timezone, model and OS values read
 * fresh on each call. The UUID is created on first read and cached in a static field, so code
 * without an activity can still reach it.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the SDK reports about the device. The UUID is made once per install and kept in the SDK's
 * preferences; initialize caches it for getCachedUUID.
 */
class MocaaDevice {
    private static final String kUUID = "UUID";
    private static String cachedUUID = null;

    private MocaaDevice() { }

    static void initialize(Activity activity) {
        cachedUUID = getUUID(activity);
    }

    /**
     * Synchronized so that two first-run callers cannot both find no value and store different
     * UUIDs.
     */
    static synchronized String getUUID(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(SdkConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(kUUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences see the value
            // at once, so the next call returns the same UUID.
            prefs.edit().putString(kUUID, uuid).apply();
        }
        cachedUUID = uuid;
        return uuid;
    }

    /** The UUID read by initialize, or null before it. */
    static String getCachedUUID() {
        return cachedUUID;
    }

    /** The Wi-Fi address, else the first IPv4 address of a network interface, else "0.0.0.0". */
    static String getClientIp(Activity activity) {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getIpAddress gives 0 when Wi-Fi has no address, and control then falls through to
            // the interface scan.
            int ip = (wifi != null && wifi.getConnectionInfo() != null) ? wifi.getConnectionInfo().getIpAddress() : 0;
            if (ip != 0) {
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        } catch (SecurityException ignored) {
            // no ACCESS_WIFI_STATE: fall back to the interfaces
        }
        try {
            // Takes the first non-loopback IPv4 address in enumeration order, which may belong to
            // a mobile or VPN interface. Any exception here, including one from a null
            // enumeration, ends the scan.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "0.0.0.0";
    }

    static String getLanguageCode() { return Locale.getDefault().getLanguage(); }

    static String getCountryCode() { return Locale.getDefault().getCountry(); }

    static String getOSType() { return "android"; }

    static String getTimezone() { return TimeZone.getDefault().getID(); }

    static String getModelName() { return Build.MODEL; }

    static String getOSVersion() { return Build.VERSION.RELEASE; }

    /** No advertising-id service is linked into this build, so there is none to report. */
    static String getAdvertisingId() { return ""; }
}

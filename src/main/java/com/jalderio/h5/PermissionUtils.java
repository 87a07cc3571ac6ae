/*
 * Works out which manifest permissions the platform rates dangerous and asks only for those still
 * missing. A denial opens a dialog that cannot be cancelled and leads to the app's settings page.
 * Every path that could end in a grant comes back to FCheckPermission, which sets isPermissionOk
 * from the real grant state rather than from the reported results.
 */
package com.jalderio.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks the dangerous permissions the manifest declares. isPermissionOk is set once all
 * are granted; a refusal offers the app's settings page and sets isSetting, so MainActivity
 * checks again when the user comes back.
 */
public class PermissionUtils {
    /**
     * The request code ties onRequestPermissionsResult to the request sent by FCheckPermission.
     */
    static final int REQUEST_CODE = 1001;
    public static boolean isSetting;
    public static boolean isPermissionOk;

    /**
     * When the manifest declares no dangerous permissions, the list is empty and isPermissionOk
     * becomes true without any request.
     */
    public static void FCheckPermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : dangerousPermissions(activity)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // The flag is set before the request goes out. It stays false until a later check finds
        // nothing missing.
        isPermissionOk = missing.isEmpty();
        if (!isPermissionOk) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results of other requests in the same activity are ignored here.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A single denial is enough to show the settings dialog. An empty grantResults array skips
        // the loop, so the check runs again and asks once more.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                offerSettings(activity);
                return;
            }
        }
        // The state is checked again instead of trusting the results. The flag is set only by what
        // the platform now reports as granted.
        FCheckPermission(activity);
    }

    /** The only way on is the settings page; onResume checks again afterwards. */
    static void offerSettings(final Activity activity) {
        // The message and button text are string resource ids looked up by name. A missing name
        // gives id 0.
        new AlertDialog.Builder(activity)
                .setMessage(Util.GetStringByName("dtsh5_permission_msg", activity))
                .setPositiveButton(Util.GetStringByName("dtsh5_permission_settings", activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before leaving the app, so returning from settings can
                        // be recognised as the end of this detour.
                        isSetting = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** The manifest's uses-permission entries that this platform rates dangerous. */
    static List<String> dangerousPermissions(Activity activity) {
        List<String> result = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        try {
            // GET_PERMISSIONS is needed. Without it, requestedPermissions is not filled in.
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return result;
            }
            for (String permission : info.requestedPermissions) {
                try {
                    PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                    // Only the base protection bits are compared, so a dangerous permission that
                    // also carries extra flag bits still matches.
                    if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        result.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not known on this platform version (e.g. POST_NOTIFICATIONS before API 33).
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        return result;
    }
}

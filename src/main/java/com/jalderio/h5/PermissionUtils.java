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
    static final int REQUEST_CODE = 1001;
    public static boolean isSetting;
    public static boolean isPermissionOk;

    public static void FCheckPermission(Activity a) {
        List<String> missing = new ArrayList<>();
        for (String permission : dangerousPermissions(a)) {
            if (ContextCompat.checkSelfPermission(a, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        isPermissionOk = missing.isEmpty();
        if (!isPermissionOk) {
            ActivityCompat.requestPermissions(a, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static void onRequestPermissionsResult(Activity a, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                offerSettings(a);
                return;
            }
        }
        FCheckPermission(a);
    }

    /** The only way on is the settings page; onResume checks again afterwards. */
    static void offerSettings(final Activity a) {
        new AlertDialog.Builder(a)
                .setMessage(Util.GetStringByName("dtsh5_permission_msg", a))
                .setPositiveButton(Util.GetStringByName("dtsh5_permission_settings", a), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isSetting = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", a.getPackageName(), null));
                        a.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** The manifest's uses-permission entries that this platform rates dangerous. */
    static List<String> dangerousPermissions(Activity a) {
        List<String> result = new ArrayList<>();
        PackageManager pm = a.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return result;
            }
            for (String permission : info.requestedPermissions) {
                try {
                    PermissionInfo pi = pm.getPermissionInfo(permission, 0);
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

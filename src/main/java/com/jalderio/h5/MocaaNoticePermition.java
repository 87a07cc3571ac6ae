/*
 * Reads notice permission flags saved as booleans in the private "setting" preferences and shows a
 * date-stamped notice dialog. InitNoticPermission loads the flags and hands them to
 * InitMocaaNotice, which sets isMocaaNoticeInit and sends the "qybtid" event through SdkMgr
 * without using the flags. The button in ShowAlert can lead to the same call through setAllAlow,
 * so isMocaaNoticeInit is the state both paths share.
 */
package com.jalderio.h5;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MocaaNoticePermition {
    static final String preferencesName = "setting";
    static final String gameAllowKey = "gameallow";
    static final String nightAllowKey = "nightallow";
    static final String pushAllowKey = "pushallow";
    static final String mocaaKey = "mocaa";
    public static boolean isMocaaNoticeInit;

    static AlertDialog maindialog;

    public static boolean getNoticeGameAllow(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key reads as false, so before anything is stored this reports the game notice
        // as not allowed.
        boolean result = preferences.getBoolean(gameAllowKey, false);
        SdkMgr.Logd("getNoticeGameAllow:" + result);
        return result;
    }
    public static boolean getNoticeNightAllow(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        boolean result = preferences.getBoolean(nightAllowKey, false);
        SdkMgr.Logd("getNoticeGameAllow:" + result);
        return result;
    }
    public static void InitNoticPermission(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        boolean isPushNoticeAllow = preferences.getBoolean(pushAllowKey, false);
        boolean isGameNoticeAllow = preferences.getBoolean(gameAllowKey, false);
        boolean isNightNoticeAllow = preferences.getBoolean(nightAllowKey, false);
        preferences.getBoolean(mocaaKey, false);
        InitMocaaNotice(activity, isPushNoticeAllow, isGameNoticeAllow, isNightNoticeAllow);
    }

    static String getDateString() {
        Date date = new Date(System.currentTimeMillis());
        // Yields a zero-padded year.month.day string in the device's default time zone, which
        // ShowAlert puts in place of the YYYY.MM.DD placeholder.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        return simpleDateFormat.format(date);
    }

    static void setAllAlow(Activity activity) {
        // Push and game notices are passed as allowed, night notices as not allowed.
        InitMocaaNotice(activity, true, true, false);
    }

    static void InitMocaaNotice(Activity activity, boolean isPushNoticeAllow, boolean isGameNoticeAllow, boolean isNightNoticeAllow) {
        isMocaaNoticeInit = true;
        SdkMgr.SendAdjustEvent("qybtid");
    }


    static void ShowAlert(final Activity activity, int message, int button, final boolean isAllAllow) {
        View view = LayoutInflater.from(activity).inflate(Util.GetLayoutIdByName("dialog_sdk_msg", activity), null);
        TextView messageText = (TextView) view.findViewById(Util.GetIdByName("text01", activity));
        // replaceAll reads the placeholder as a regular expression, whose dots match any
        // character, and replaces every match in the string resource.
        messageText.setText(activity.getResources().getString(message).replaceAll("YYYY.MM.DD", getDateString()));
        Button btn = (Button) view.findViewById(Util.GetIdByName("btn01", activity));

        btn.setText(button);

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        // With cancel turned off, back presses and outside touches do not close the dialog; only
        // the button below does.
        dialog.setCancelable(false);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed first; the all-allow path then runs only when the caller
                // asked for it.
                if (isAllAllow) {
                    setAllAlow(activity);
                }
            }
        });
    }
}

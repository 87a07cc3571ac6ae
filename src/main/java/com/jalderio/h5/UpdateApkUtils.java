/*
 * Asks a server whether the installed build is current and, if not, shows a dialog that cannot be
 * closed and sends the user to the Play Store. checkUpdateGame builds a GET URL from
 * SdkConst.authUrl, the Atlas.Pid meta-data and the app's version name and code, then sends it
 * asynchronously with 20-second timeouts. The reply is handled on an OkHttp worker thread, so the
 * dialog is posted to the UI thread of MainActivity.ma, and isUpdateGameOk carries the outcome to
 * other code.
 */
package com.jalderio.h5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import demo.MainActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 起動時にサーバーへゲームのバージョンを問い合わせ、最新でなければストアへ誘導する
 */
public class UpdateApkUtils {

    /**
     * Stays false while the update dialog is up. It is set true only on a network failure, an
     * error status or a "-1" reply, so startup continues only in those cases.
     */
    public static boolean isUpdateGameOk;

    public static void checkUpdateGame(final Context context) {
        String gameVerUrl = SdkConst.authUrl;
        String pid = SdkMgr.GetMetaData("Atlas.Pid");

        // The path is appended to authUrl with no separator added, and the three values fill the
        // %s slots in order: pid, version name, version code.
        gameVerUrl = String.format(gameVerUrl + "krEnp/gameVersion?pid=%s&clientver=%s&clientcode=%s",pid,SdkMgr.getAppVersionName(context),SdkMgr.getAppVersionCode(context));
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(20L, TimeUnit.SECONDS)
                .connectTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
                .build();
        SdkMgr.Logd("gameverurl:"+gameVerUrl);
        Request request = new Request.Builder()
                .url(gameVerUrl)
                .get()
                .build();

        // enqueue returns at once, so isUpdateGameOk has not yet been changed by this request when
        // checkUpdateGame returns.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //通信失敗でも繋ぐ
                isUpdateGameOk = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only for a success status; any body other than exactly "-1",
                // including an empty one or "-1" with a trailing newline, leads to the update
                // dialog, and isUpdateGameOk stays unchanged.
                SdkMgr.Logd("onresponse");
                //-1だったら最新、エラー応答でも繋ぐ
                if (response.isSuccessful() && !response.body().string().equals("-1")) {
                    MainActivity.ma.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(Util.GetStringByName("dtsh5_remind_title", context))
                                    .setMessage(Util.GetStringByName("dtsh5_update_msg", context))
                                    .setPositiveButton(Util.GetStringByName("dtsh5_notice_btnok", context), null)
                                    .setCancelable(false).
                                            create();
                            // The button's click listener is set once the dialog shows, replacing
                            // the dialog's default handling, so a tap opens the store without
                            // closing the dialog; with cancel off, nothing here ever closes it.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            launchAppStore();
                                        }
                                    });
                                }
                            });
                            alertDialog.show();
                        }
                    });
                } else {
                    isUpdateGameOk = true;
                }
            }
        });

    }

    public static void launchAppStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + SdkMgr.GetPackageName());
            Intent openStore = new Intent(Intent.ACTION_VIEW,uri);
            // Restricting the intent to the Play Store app makes startActivity throw when that app
            // is missing; the catch below then only logs.
            openStore.setPackage("com.android.vending");
            // Opens the store in its own task rather than on top of this app's activity stack.
            openStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.ma.startActivity(openStore);
        } catch (Exception e) {
            SdkMgr.Logd("跳转失败的处理");
        }
    }
}

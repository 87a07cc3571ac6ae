/*
 * Full-screen splash that plays a bundled video, then shows a still image, and closes only after
 * two separate signals have both arrived. A 5000 ms timer sets issplashed, and loadingfinish sets
 * isLoaded. Each of them calls dismissSplash, which acts only on the second of the two, whichever
 * comes last. On closing, it starts the permission check and the notice setup against
 * MainActivity.ma. Layout, view, style and raw resources are all looked up by name through Util.
 */
package demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalderio.h5.CustomizeVideo;
import com.jalderio.h5.MocaaNoticePermition;
import com.jalderio.h5.PermissionUtils;
import com.jalderio.h5.SdkMgr;
import com.jalderio.h5.Util;

public class SplashDialog extends Dialog {
    View splashView;
    /**
     * Set by loadingfinish. Together with issplashed, it gates dismissSplash.
     */
    boolean isLoaded = false;
    boolean issplashed = false;

    public SplashDialog(Context context) {
        super(context, Util.GetStyleByName("Splash", context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        splashView = LayoutInflater.from(getContext()).inflate(Util.GetLayoutIdByName("dtsh5_splash_page", getContext()), null);
        this.setContentView(splashView);

        final CustomizeVideo videoPlayer = (CustomizeVideo)findViewById(Util.GetIdByName("vidioplayer", getContext()));

        // Builds an android.resource URI from the app's package name and the raw resource id found
        // for gp_splash.
        Uri videoInfo=Uri.parse("android.resource://" +
                        getContext().getApplicationContext().getPackageName() + "/" +
                        Util.GetRawByName("gp_splash",getContext()));
        videoPlayer.playVideo(videoInfo);

        // When the video ends, the still image is shown and the video is hidden.
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageView splashimg = (ImageView)findViewById(Util.GetIdByName("splashimg",getContext()));
                splashimg.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.INVISIBLE);
            }
        });
        // Draws the video surface above the window's other content. The completion listener hides
        // the video so the image underneath shows.
        videoPlayer.setZOrderOnTop(true);

        // Sets the minimum display time. The splash stays for at least 5000 ms after creation,
        // even if loading finishes earlier.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashfinish();
            }
        }, 5000);
    }


    void dismissSplash() {
        // Both flags must be set, so the first of the two callers returns without doing anything.
        if( isLoaded && issplashed ) {
            dismiss();
            splashView.destroyDrawingCache();
            SdkMgr.SendAdjustEvent("5bo6t4");

            //우선 권한체크
            PermissionUtils.FCheckPermission(MainActivity.ma);
            // Notice setup runs only if the permission check has left permissions granted and
            // setup has not run yet. MainActivity.onResume repeats the same check later.
            if (PermissionUtils.isPermissionOk == true && MocaaNoticePermition.isMocaaNoticeInit == false) {
                MocaaNoticePermition.InitNoticPermission(MainActivity.ma);
            }
        }
    }

    public void loadingfinish() {
        isLoaded = true;
        dismissSplash();
    }

    void splashfinish() {
        issplashed = true;
        dismissSplash();
    }

    void showSplash(Activity mainActivity) {
        this.show();
    }
}

package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayManager {

    private static final String TAG = com.welbelor.mocaa.MocaaLog.LogTag.MocaaOverlayManager.toString();

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a chooser
     * result from a permission result.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int REQUEST_PERMISSION_STORAGE = 101;
    private Activity mActivity = null;
    private MocaaListener.PopupListener mListener = null;

    /**
     * Lowest value the seek bar listener allows, so the web view never fades below 51/255, about
     * 20% opacity.
     */
    private final int ALPHA_MIN = 51;
    /**
     * Starting seek bar value; the alpha calculation divides by 255, so this starts the web view
     * fully opaque.
     */
    private final int ALPHA_INIT = 255;
    /**
     * Root of the overlay layout; it is found by id or inflated in loadUrl, and remove() only
     * hides it, so later calls reuse it.
     */
    private View mFragment = null;
    /**
     * Strip kept at the top of the window whose height follows the display cutout's safe inset in
     * portrait.
     */
    private View mFragmentNotch = null;
    private OverlayWebView mWebView = null;
    /**
     * File-input callback waiting for a result; it is set in onShowFileChooser and answered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * file: URI of the temp file the camera app was told to write to; it is used when the chooser
     * returns with no data.
     */
    private String mCameraPhotoPath;
    ProgressBar mProgressBar;

    /**
     * Removes all WebView cookies before a page loads, so each overlay starts a new session. On
     * Lollipop and later, removal is asynchronous and the flush runs in its callback, after the
     * store is emptied. Older versions use the blocking removeAllCookie and a CookieSyncManager
     * sync. Any exception is only logged.
     */
    private void clearCookies(){
        try{
            final CookieManager cookieManager = CookieManager.getInstance();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().flush();
                        }
                    }
                });
            }else{
                // createInstance returns the existing manager if there is one; getInstance throws before it is created.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mActivity);
                cookieManager.removeAllCookie();

                cookieSyncMngr.sync();
            }
        }catch(Exception e){
            MocaaLog.logError(TAG, "Exception : " + e);
        }
    }
    /**
     * Serves file inputs in the page by opening the image chooser, first asking for storage and
     * camera permissions through PermissionsActivity when they are missing.
     */
    private class InAppWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one chooser can be pending: an older callback is answered with null before it
            // is replaced, which releases its input.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // On Marshmallow and later all three permissions must be granted; if any is missing,
            // PermissionsActivity runs, and onActivityResult opens the chooser only on RESULT_OK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                Intent requestPermission = new Intent(mActivity, PermissionsActivity.class);
                mActivity.startActivityForResult(requestPermission, REQUEST_PERMISSION_STORAGE );
            } else {
                ImageChooser();
            }

            // Returning true tells WebView the callback will be answered later, from
            // onActivityResult.
            return true;
        }
    }

    /**
     * Creates an empty file in the public Pictures directory. Its name is JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp and an underscore, then the random part that createTempFile adds
     * before .jpg. Throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Starts a system chooser whose main entry picks an image with ACTION_GET_CONTENT. A camera
     * capture is offered as an extra entry when its output file could be created. The result comes
     * back to onActivityResult under REQUEST_SELECT_FILE.
     */
    public void ImageChooser() {
        // create Intent to take a picture and return control to the calling application
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                MocaaLog.logError(TAG, ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored with a file: scheme so onActivityResult can parse it straight into a Uri.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // Without an output file, the camera entry is left out of the chooser.
                takePictureIntent = null;
            }
        }

        // create Intent to choose file from browser
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        // The camera intent goes into EXTRA_INITIAL_INTENTS and is listed next to the apps that
        // handle the content intent; an empty array leaves only those apps.
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        mActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
    }

    private class InAppWebViewClient extends WebViewClient
    {
        /**
         * Command URLs the page navigates to; for CreateShortCut, the text after # is a JSON
         * object.
         */
        private final static String kCLOSE_PREFIX = "wmp://Close#";
        private final static String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
        private final static String kCREATE_SHORT_CUT_PREFIX = "wmp://CreateShortCut#";

        private void hideProgress()
        {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }

        private void showProgress()
        {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }

        private String preUrl = "";
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            hideProgress();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);

            super.onPageStarted(view, url, favicon);
            showProgress();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Hiding the bar here keeps a failed load from leaving the spinner on screen.
            hideProgress();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);

            String decodedUrl = null;
            String paramUrl = null;
            try {
                // The prefixes match in any case; the shortcut parameters keep the case they were sent in.
                paramUrl = URLDecoder.decode(url, "utf-8");
                decodedUrl = paramUrl.toLowerCase();
            } catch (Exception e) {
                MocaaLog.logError(TAG, "exception : " + e.getMessage());
                // A URL that cannot be decoded is returned as not handled, so WebView loads it
                // normally.
                return false;
            }

            // A timeout and a close command both hide the overlay through remove() and cancel the
            // navigation.
            if (decodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase()) ||
                    decodedUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {

                remove();
                return true;
            }else if (decodedUrl.startsWith(kCREATE_SHORT_CUT_PREFIX.toLowerCase())) {
                // Cut from paramUrl, not decodedUrl, so the JSON keeps its case. The index is
                // correct because lowercasing the prefix does not change its length.
                final String param = paramUrl.substring(kCREATE_SHORT_CUT_PREFIX.length());

                try {
                    // Bad JSON or a missing key throws JSONException, which is logged, and the
                    // link is still consumed below.
                    JSONObject json = new JSONObject(param);

                    final String appName = json.getString("app_name");
                    final String iconFullPath = json.getString("icon_full_path");
                    final String linkUrl = json.getString("link_url");

                    // Before Oreo, the launcher INSTALL_SHORTCUT broadcast is used; from Oreo on,
                    // a ShortcutManager pin request is used. Both run on a new thread because
                    // makeBitmap downloads the icon over the network, which Android does not allow
                    // on the main thread.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                        new Thread(){
                            @Override
                            public void run() {
                                // 바로가기의 동작 intent 생성
                                Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));

                                // 바로가기 추가를 위한 intent 설정
                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                                Bitmap bitmap = makeBitmap(iconFullPath);
                                // A failed download gives null, and the shortcut is then sent
                                // without an icon extra.
                                if (bitmap != null)
                                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                                // A duplicate value of false asks the launcher not to add a second
                                // shortcut with the same name.
                                intent.putExtra("duplicate", false);
                                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                // 브로드케스트로 전송
                                mActivity.sendBroadcast(intent);
                            }
                        }.start();

                    }else{
                        final ShortcutManager shortcutManager = mActivity.getSystemService(ShortcutManager.class);

                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        intent.setAction(Intent.ACTION_VIEW);

                        new Thread() {
                            @Override
                            public void run() {
                                // The IDs of pinned shortcuts are collected to compare with the ID
                                // built from appName; for example, app_name "Shop" gives
                                // "Shop_shortcut".
                                List<ShortcutInfo> shortcutInfoLst = shortcutManager.getPinnedShortcuts();
                                ArrayList<String> existConfIds = new ArrayList<>();
                                for (ShortcutInfo sc : shortcutInfoLst) {
                                    existConfIds.add(sc.getId());

                                }
                                // A shortcut already pinned under this name is not requested again.
                                if (!existConfIds.contains(appName + "_shortcut")) {
                                    // If the launcher cannot pin shortcuts, nothing is requested
                                    // and nothing is reported.
                                    if (shortcutManager.isRequestPinShortcutSupported()) {
                                        Bitmap bitmap = makeBitmap(iconFullPath);

                                        ShortcutInfo.Builder pinShortcutBuilder =
                                                new ShortcutInfo.Builder(mActivity, appName + "_shortcut")
                                                        .setShortLabel(appName)
                                                        .setLongLabel(appName)
                                                        .setIntent(intent);
                                        if (bitmap != null)
                                            pinShortcutBuilder.setIcon(Icon.createWithBitmap(bitmap));
                                        ShortcutInfo pinShortcutInfo = pinShortcutBuilder.build();

                                        // This intent comes back through the PendingIntent
                                        // broadcast when the user accepts the pin; FLAG_IMMUTABLE
                                        // keeps its contents fixed.
                                        Intent pinnedShortcutCallbackIntent =
                                                shortcutManager.createShortcutResultIntent(pinShortcutInfo);

                                        PendingIntent successCallback = PendingIntent.getBroadcast(mActivity, /* request code */ 0,
                                                pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

                                        shortcutManager.requestPinShortcut(pinShortcutInfo,
                                                successCallback.getIntentSender());
                                    }
                                }
                            }
                        }.start();
                    }
                }catch(JSONException e) {
                    MocaaLog.logError(TAG, "exception : " + e.getMessage());
                }

                // Returning true cancels navigation to the wmp link, whether or not the shortcut
                // work succeeded.
                return true;
            }
            // Any other URL gets WebViewClient's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Downloads iconPath and decodes it into a Bitmap. A bad URL, a non-HTTP scheme (the cast
     * fails), a network error or undecodable data all give null. It must run off the main thread,
     * and the connection is always disconnected in finally.
     */
    private Bitmap makeBitmap(String iconPath) {
        Bitmap bitmap = null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(iconPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } finally {
            //Connection Close
            if (conn != null) conn.disconnect();
        }

        return bitmap;
    }

    /**
     * Takes the top edge of the window's visible display frame as the status bar height.
     */
    public int getStatusBarHeight() {
        Rect rectangle= new Rect();
        Window window= mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        return rectangle.top;
    }

    /**
     * Must be called before loadUrl or remove, since both use the stored activity; returns this so
     * calls can be chained.
     */
    public OverlayManager init(Activity activity, MocaaListener.PopupListener listener)
    {
        this.mActivity = activity;
        mListener = listener;

        return this;
    }

    /**
     * Clears cookies, then shows the overlay with url loaded using the headers from
     * MocaaSDK.getWebViewHeader(). If a fragmentLayout view is already in the root view, it is
     * reused and brought to the front. Otherwise both layouts are inflated, wired up and added. An
     * empty or null url shows the overlay without loading anything. Exceptions are logged, and the
     * overlay stays in whatever state it had reached.
     */
    public void loadUrl(final String url)
    {
        try {

            ///
            /// session 정리
            ///
            clearCookies();

            final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
            final ViewGroup rootView = (ViewGroup) decorView.getRootView();
            // Looking the overlay up by id lets a second call reuse the views added by the first
            // call instead of stacking another copy.
            mFragment = rootView.findViewById(R.id.fragmentLayout);
            mFragmentNotch = rootView.findViewById(R.id.fragmentNotch);

            if( mFragment != null ) {

                mWebView = (OverlayWebView)mFragment.findViewById(R.id.web);

                if( !TextUtils.isEmpty(url) ) {
                    mWebView.loadUrl(url, MocaaSDK.getWebViewHeader() );
                }

                mFragment.setVisibility(View.VISIBLE);
                mFragment.bringToFront();

            }else {

                // Inflated with attachToRoot false so the layout params come from rootView; both
                // views are added only at the end, after wiring.
                mFragmentNotch = mActivity.getLayoutInflater().inflate(R.layout.fragment_notch, rootView, false);


                mFragment = mActivity.getLayoutInflater().inflate(R.layout.fragment_overlay, rootView, false);
                mWebView = (OverlayWebView) mFragment.findViewById(R.id.web);
                mFragment.setAlpha(1.0f);
                // A clickable overlay consumes touches, so they do not reach the activity
                // underneath while the page is fully opaque.
                mFragment.setClickable(true);

                mWebView.setTouchEnable(true);

                mWebView.setWebViewClient(new InAppWebViewClient());
                mWebView.setWebChromeClient(new InAppWebChromeClient());
                if( !TextUtils.isEmpty(url) ) {
                    mWebView.loadUrl(url,MocaaSDK.getWebViewHeader());
                }

                mProgressBar = (ProgressBar)mFragment.findViewById(R.id.proWebLoading);
                mProgressBar.setVisibility(View.GONE);

                SeekBar seek = (SeekBar)mFragment.findViewById(R.id.seek);
                // Starting at 255 matches the full alpha and the touch-enabled state set just
                // above.
                seek.setProgress(ALPHA_INIT);
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Values below ALPHA_MIN are pushed back up and written back to the bar,
                        // so the thumb cannot stay below the floor.
                        progress = Math.max(ALPHA_MIN, progress);
                        seekBar.setProgress(progress);

                        // The page gets touches only at the bar's maximum. When dimmed, the
                        // overlay stops consuming touches and OverlayWebView hands them to its
                        // parent, so the app behind the see-through page can be used.
                        boolean touchable = (progress >= seekBar.getMax() ) ? true : false;
                        mFragment.setClickable(touchable);
                        mWebView.setTouchEnable(touchable);

                        // For example, progress 51 gives alpha 0.2 and 255 gives 1.0; only the web
                        // view fades, while the seek bar and close button keep their alpha.
                        float alpha = (float)progress / 255.0f;
                        mWebView.setAlpha(alpha);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                Button close = (Button)mFragment.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        remove();
                    }
                });
                // Runs on every layout pass, so rotation or a cutout change moves the overlay
                // below the top safe area each time.
                mFragment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
                        final ViewGroup rootView = (ViewGroup) decorView.getRootView();

                        if( mFragment != null ) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                                // On P and later, the top offset is the cutout's safe inset; with
                                // no cutout it stays 0.
                                DisplayCutout cutout = rootView.getRootWindowInsets().getDisplayCutout();
                                Configuration config = mFragment.getResources().getConfiguration();
                                // In landscape, the overlay starts at the very top and the notch
                                // strip is hidden.
                                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    mFragment.setTop(0);
                                    mFragmentNotch.setVisibility(View.GONE);
                                } else {
                                    int newHeight = 0;
                                    int statusHeight = 0;
                                    if (cutout != null) {
                                        statusHeight = cutout.getSafeInsetTop();

                                        newHeight = statusHeight;
                                    }

                                    // For example, a safe inset of 80 px moves the overlay's top
                                    // to 80 and makes the notch strip 80 px tall at the top,
                                    // covering the cut-out area.
                                    mFragment.setTop(newHeight);

                                    mFragmentNotch.setVisibility(View.VISIBLE);

                                    mFragmentNotch.setTop(0);
                                    ViewGroup.LayoutParams newParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            newHeight);
                                    mFragmentNotch.setLayoutParams(newParam);
                                }
                            }else{
                                // Before P, the visible-frame top is used and the notch strip is
                                // left as inflated.
                                mFragment.setTop(getStatusBarHeight());
                            }
                        }
                    }
                });

                // The notch strip is added after the overlay, so it is drawn above it.
                rootView.addView(mFragment);
                rootView.addView(mFragmentNotch);
            }
        }catch (Exception e){
            MocaaLog.logError(TAG, e.toString());
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. A chooser result becomes at most
     * one Uri: the picked content's data string, or the camera file when the returned intent is
     * null.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_SELECT_FILE) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        // The camera wrote to the EXTRA_OUTPUT file, so its saved path is what the
                        // page receives.
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // A cancelled or empty result sends null, which the page treats as no file chosen;
            // clearing the field lets the next onShowFileChooser start fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Permissions were granted, so the chooser opens now, and the pending callback
                // stays set until its result arrives.
                ImageChooser();
            } else if (mFilePathCallback != null) {
                // Refused: the page is told that no file was chosen, so its file inputs work again.
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }

    /**
     * Hides the overlay by making it INVISIBLE, not by removing it, so loadUrl can show it again;
     * mListener.onClosed fires only when a shown overlay was hidden. runOnUiThread runs the work
     * at once only when called on the UI thread, so only such a call can return true.
     */
    public boolean remove()
    {
        final List<Boolean> affected = new ArrayList<>();
        if( mActivity != null ) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
                    final ViewGroup rootView = (ViewGroup) decorView.getRootView();
                    if (mFragment != null && mFragment.isShown()) {
                        mFragment.setVisibility(View.INVISIBLE);
                        affected.add(true);

                        if (mListener != null)
                            mListener.onClosed();
                    }
                }
            });
        }

        return (affected.isEmpty() == false);
    }
}

package com.welbelor.mocaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.URLDecoder;

import org.json.JSONObject;

public class AgreementDialog {
    /**
     * Values for agreementResult; AGREEMENT_ALLOW is also passed as the code for the immediate
     * success report when no dialog is needed.
     */
    public static final int AGREEMENT_DENY = 0;
    public static final int AGREEMENT_ALLOW = 1;
    public static final int AGREEMENT_ERROR = 2;
    private static final String logTag = MocaaLog.LogTag.MocaaAgreement.toString();
    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    /**
     * These three are static, so every instance shares them and they keep their values between
     * calls. agreementResult starts at 0, equal to AGREEMENT_DENY, so a dismissal that did not set
     * it reports the deny outcome on first use.
     */
    private static int agreementResult;
    private static boolean agreed;
    private static boolean nightMode;
    private MocaaListener.ApiListener listener;

    /**
     * Returns the default display's width in pixels; getScreenHeight does the same for height, and
     * setLayoutDialog compares the two to decide between landscape and portrait.
     */
    public static int getScreenWidth(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    public static int getScreenHeight(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    private class AgreementWebViewClient extends WebViewClient {
        private String previousUrl = "";

        /**
         * Reads the lang query parameter from the intercepted URL, looks up the policy URLs for
         * that language, and opens the entry named by key in an external viewer through
         * ACTION_VIEW; the dialog stays open.
         */
        public void OpenFullTextAgreement(String url, String key) {
            String langCode = Uri.parse(url).getQueryParameter("lang");
            JSONObject policyJson = MocaaSDK.getPolicyUrl(langCode);
            String policyUrl = policyJson.optString(key);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
            activity.startActivity(browserIntent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(logTag, "[star] pre url : " + previousUrl);
            MocaaLog.logDebug(logTag, "[star]     url : " + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(logTag, "[over] pre url : " + previousUrl);
            MocaaLog.logDebug(logTag, "[over]     url : " + url);

            String decodeUrl = null;
            try {
                decodeUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
            }
            catch (Exception e) {
                MocaaLog.logError(logTag, "exception : " + e.getMessage());
                return false;
            }

            if (decodeUrl.startsWith("wmp://Agreement?".toLowerCase())) {
                Uri uri = Uri.parse(decodeUrl);

                //agree parameter
                agreed = uri.getQueryParameter("agree").equals("true");

                //night parameter
                nightMode = uri.getQueryParameter("night").equals("true");

                //close dialog
                agreementResult = AGREEMENT_ALLOW;
                dialog.dismiss();
            } else if (decodeUrl.startsWith("wmp://UseAgreement?".toLowerCase())) {
                OpenFullTextAgreement(decodeUrl, "servicePolicy");
            } else if (decodeUrl.startsWith("wmp://PrivacyAgreement?".toLowerCase())) {
                OpenFullTextAgreement(decodeUrl, "privacyPolicy");
            } else if (decodeUrl.startsWith("wmp://Close#".toLowerCase())) {
                agreementResult = AGREEMENT_DENY;
                dialog.dismiss();
            }
            else {
                // Any other URL goes to the default handling, which returns false so the WebView
                // loads it normally.
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            agreementResult = AGREEMENT_ERROR;
            dialog.dismiss();
        }

    }



    /**
     * Stores the activity and listener in fields for the inner callbacks. An empty agreement URL
     * is reported at once as code 1, with no server call and no dialog. The server check uses the
     * serviceCode passed in, while the page URL uses the config's service code.
     */
    public void check(Activity activity, String serviceCode, String pushToken, String language, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;

        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        final String agreementUrl = sdk.getAgreementUrl();
        if (TextUtils.isEmpty(agreementUrl)) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(1));
            return ;
        }

        final SdkConfig config = sdk.getConfig();
        final String configServiceCode = config.getServiceCode();
        final String country = config.getMapiLocation();
        final String deviceLang = MocaaDevice.getLanguageCode();
        final String sdkLang = sdk.getLanguageCode();

        AccountRequestFactory.makeCheckExistGameAccountRequest(activity, serviceCode, pushToken, language, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // A failed request and a non-1 server return code are both forwarded to the caller
                // unchanged.
                if( result.getResultCode() != 1) {
                    listener.onResult(result);
                }
                else if( result.getServerReturnCode() != 1 ) {
                    listener.onResult(result);
                }
                else {
                    boolean isExistAccount = result.getResponse().optBoolean("exist_account");
                    boolean isExistPushToken = result.getResponse().optBoolean("exist_push_token");

                    // optBoolean yields false for a missing key, so a response lacking either flag
                    // still shows the dialog.
                    if( isExistAccount && isExistPushToken ) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(AGREEMENT_ALLOW));
                    }
                    else {
                        dialog = new Dialog(activity);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_agreement);
                        dialog.setCancelable(false);

                        // The dialog is resized on every root layout change, such as rotation.
                        // The listener is removed when the dialog is dismissed.
                        final View rootView = activity.getWindow().getDecorView().getRootView();
                        final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                setLayoutDialog(activity);
                            }
                        };
                        rootView.addOnLayoutChangeListener(layoutListener);
                        // Sized once here because the layout listener fires only on later layout
                        // changes.
                        setLayoutDialog(activity);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        webView = (WebView) dialog.findViewById(R.id.webview);
                        // Clears the cache, including disk files, so the agreement page is fetched
                        // fresh each time.
                        webView.clearCache(true);
                        webView.setWebViewClient(new AgreementWebViewClient());
                        webView.setBackgroundColor(Color.TRANSPARENT);

                        // The values are appended without encoding; for example, an account that
                        // does not exist, region KR, device language ko and SDK language en give
                        // "?service_code=<code>&exist=false&region=KR&lang=ko&default_lang=en"
                        // after the agreement URL.
                        String url = agreementUrl + String.format("?service_code=%s&exist=%s&region=%s&lang=%s&default_lang=%s", configServiceCode, isExistAccount, country, deviceLang, sdkLang);
                        webView.loadUrl(url);
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                        webSettings.setSupportMultipleWindows(true);
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);

                        dialog.show();
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // The layout listener is removed first so the closed dialog is no
                                // longer resized on rotation.
                                rootView.removeOnLayoutChangeListener(layoutListener);
                                if( agreementResult == AGREEMENT_DENY ){
                                    //아니오 회신
                                    listener.onResult(MocaaApiResult.resultFromErrorCode(100209));
                                }
                                else if( agreementResult == AGREEMENT_ERROR ) {
                                    //custom error 회신
                                    listener.onResult(MocaaApiResult.resultFromErrorCode(-1));
                                }
                                else {
                                    //push enabled 결과 회신
                                    MocaaSDK.setPushNotification(activity, agreed, false, nightMode, false, new MocaaListener.ApiListener() {
                                        @Override
                                        public void onResult(MocaaApiResult result) {
                                            // The dialog and WebView references are cleared only
                                            // in this allow path, after the push setting replies.
                                            dialog = null;
                                            webView = null;

                                            // The push reply is reduced to three codes: 90401 for
                                            // a failed request, 1 when the server returns 1, and
                                            // 90403 for any other server return code.
                                            if (result.getResultCode() != 1) {
                                                listener.onResult(MocaaApiResult.resultFromErrorCode(90401));
                                            } else if (result.getServerReturnCode() == 1) {
                                                listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                                            } else {
                                                listener.onResult(MocaaApiResult.resultFromErrorCode(90403));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }).request();

    }

    /*
     * 디바이스 회전에 따른 팝업 사이즈 변경
     */
    public void setLayoutDialog(Activity activity) {
        // Does nothing before a dialog exists. Landscape uses 80% of the width and 90% of the
        // height; portrait, including a square screen, uses 90% by 70%. For example, 2400×1080
        // gives 1920×972 and 1080×2400 gives 972×1680, with fractions truncated by the int cast.
        if (dialog != null) {
            double horizontal = 0.9;
            double vertical = 0.9;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if (getScreenWidth(activity) > getScreenHeight(activity)) {
                horizontal = 0.8;
            } else {
                vertical = 0.7;
            }

            params.width = (int) (getScreenWidth(activity) * horizontal);
            params.height = (int) (getScreenHeight(activity) * vertical);
            dialog.getWindow().setAttributes(params);
        }
    }
}

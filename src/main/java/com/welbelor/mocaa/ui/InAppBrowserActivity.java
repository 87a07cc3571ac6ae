/*
 * Shows a web page in a full-screen WebView and reports the outcome back to the caller through the
 * activity result or SDK callbacks. onCreate clears all cookies and then calls initData, setupView
 * and loadUrl, in that order. initData reads the launching intent's extras and the URL's query
 * parameters. setupView binds the views and picks one of four WebViewClient subclasses by activity
 * type. Each client watches for custom-scheme URLs that end the session, for example with a login
 * code, an agreement flag, a coupon code or a close request. File uploads run from
 * onShowFileChooser through an optional permission request to ImageChooser, and end in
 * onActivityResult.
 */
package com.welbelor.mocaa.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.client.LoginProviderType;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The launching intent supplies its options under the kKEY_ and kBANNER_ keys. Bundle getters
 * return false for a missing boolean and 0 for a missing int, so an intent with no activity type
 * opens as kACTIVITY_TYPE_VIEW.
 */
public class InAppBrowserActivity extends Activity {
	private static final String TAG					= MocaaLog.LogTag.MocaaInAppBrowser.toString();

	public static final String		kKEY_URL					        = "kKEY_URL";
	public static final String		kKEY_USE_DO_NOT_OPEN_AGAIN			= "kKEY_USE_DO_NOT_OPEN_AGAIN";
	public static final String		kKEY_USE_DO_NOT_OPEN_TODAY			= "kKEY_USE_DO_NOT_OPEN_TODAY";
	public static final String		kKEY_USE_USE_SCROLL_TOP			= "kKEY_USE_USE_SCROLL_TOP";
	public static final String		kKEY_USE_BOTTOM_FRAME				= "kKEY_USE_BOTTOM_FRAME";
	public static final String		kKEY_USE_TOP_FRAME					= "kKEY_USE_TOP_FRAME";
	public static final String		kKEY_USE_IMAGE_HTML_FRAME			= "kKEY_USE_IMAGE_HTML_FRAME";
	public static final String      kKEY_AUTH_HEADER                    = "kKEY_AUTH_HEADER";
	public static final String      kKEY_PROPERTY                       = "kKEY_PROPERTY";
	public static final String      kKEY_ACTIVITY_TYPE                  = "kKEY_ACTIVITY_TYPE";
	public static final String      kKEY_LOGIN							= "kKEY_LOGIN";
	public static final String		kKEY_LINK_TARGET					= "kKEY_LINK_TARGET";
	public static final String		kKEY_COUPON_NONCE					= "kKEY_COUPON_NONCE";
	public static final String		kKEY_COUPON_RESULT					= "kKEY_COUPON_RESULT";
	/**
	 * Result code set when loadUrl throws. The "exception" extra then holds the exception as JSON
	 * text.
	 */
	public static final int			kRESULT_CODE_EXCEPTION				= 3000;

	/**
	 * createWebViewClient turns these values into the matching client class; any other value
	 * throws IllegalArgumentException.
	 */
	public static final int	kACTIVITY_TYPE_VIEW		= 0;
	public static final int	kACTIVITY_TYPE_LOGIN	= 1;
	public static final int	kACTIVITY_TYPE_COUPON	= 2;
	public final static int kACTIVITY_TYPE_AGREEMENT = 3 ;

	public static final String	kIS_BANNER      = "kIS_BANNER";
	public static final String	kBANNER_ID      = "kBANNER_ID";
	public static final String	kBANNER_CODE    = "kBANNER_CODE";

	/**
	 * REQUEST_SELECT_FILE ties ImageChooser to onActivityResult, and REQUEST_PERMISSION_STORAGE
	 * ties onShowFileChooser to onRequestPermissionsResult.
	 */
	public final static int REQUEST_SELECT_FILE        = 100;
	public final static int REQUEST_PERMISSION_STORAGE = 101;

	/**
	 * Space in dp kept free above and below the WebView when the top or bottom frame is shown;
	 * setupView converts it to pixels.
	 */
	private final static int kMARGIN_TOP_DP		= 44;
	private final static int kMARGIN_BOTTOM_DP	= 44;
	/**
	 * Length of the scroll-to-top animation, in milliseconds.
	 */
	private final static int kDURATION_SCROLL_TOP = 700;

	private String		mContentUrl;
	private boolean		mUseScrollTop;
	private boolean		mUseBottomFrame;
	private boolean		mUseTopFrame;
	private boolean		mUseDoNotOpenAgain;
	private boolean		mUseDoNotOpenToday;
	private boolean     mAuthHeader;
	private int			mActivityType;

	private boolean mIsBanner;
	private int		mBannerId;
	private String	mBannerCode;

    @Override
    public void finish() {
	    // The URL is recorded only when its option was enabled and its box is ticked. The
	    // close-URL handlers tick the boxes before they call finish, so their choices are saved
	    // here too. This override needs the checkboxes that setupView binds.
	    if (this.mUseDoNotOpenAgain && this.mDontOpenNever.isChecked())
		    MocaaDoNotOpenNeverList.getInstance(this).addURL(mContentUrl);
	    if (this.mUseDoNotOpenToday && this.mDontOpenToday.isChecked())
		    MocaaDoNotOpenTodayList.getInstance(this).addURL(mContentUrl);
	    super.finish();
    }

    /**
     * Bound in setupView. The clients and finish read them.
     */
    Button mBtnCloseWindow;
	Button mBtnBack;
	WebView mWebView;
	ProgressBar mProgressBar;
	CheckBox mDontOpenToday;
	CheckBox mDontOpenNever;

	/**
	 * Makes sure the banner "view" log is written once per activity, even though onPageFinished
	 * fires again for redirects and later pages.
	 */
	private boolean mLoadedBannerUrl;

	/**
	 * File path with a "file:" prefix, pointing at the camera output file that ImageChooser
	 * created. onActivityResult uses it when the result intent has no data.
	 */
	private String mCameraPhotoPath;
	private Activity mActivity;
	/**
	 * Login provider key name from the extras; it is an empty string when absent.
	 */
	private String mLogin;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result stays null when the user cancels or neither source yields a URI. WebView
		// reads null as "no file chosen".
		if (requestCode == REQUEST_SELECT_FILE) {
			Uri[] result = null;
			if (resultCode == Activity.RESULT_OK) {
				if( data == null ){
					//If there is not data, then we may have taken a photo
					if (mCameraPhotoPath != null)
						result = new Uri[]{Uri.parse(mCameraPhotoPath)};
				} else {
					// A gallery or document pick returns the chosen item's URI as the data string.
					String dataString = data.getDataString();
					if (dataString != null)
						result = new Uri[]{Uri.parse(dataString)};
				}
			}
			mFilePathCallback.onReceiveValue(result);
			// Cleared after delivery so the next onShowFileChooser starts without a pending
			// callback.
			mFilePathCallback = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the storage request code counts. Grant is judged by the first entry alone, which is
		// READ_EXTERNAL_STORAGE in the array that onShowFileChooser requests.
		boolean accepted = false;
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					accepted = true;
				break;
		}
		if (accepted)
			ImageChooser();
		else if (mFilePathCallback != null) {
			// Refused: the page is told that no file was chosen, so its file inputs work again.
			mFilePathCallback.onReceiveValue(null);
			mFilePathCallback = null;
		}
	}

	/**
	 * Creates an empty file in the public Pictures directory for the camera to write into. The
	 * name is "JPEG_", then a yyyyMMdd_HHmmss stamp, then the unique digits that createTempFile
	 * inserts, then ".jpg". Throws IOException when the directory cannot be written.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	/**
	 * Builds a system chooser with an image GET_CONTENT request as its main intent. When a camera
	 * app exists and the temporary file could be created, a camera capture intent is offered as an
	 * extra option.
	 */
	public void ImageChooser() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(takePictureIntent.resolveActivity(getPackageManager()) != null){
			File file = null;
			try {
				file = createImageFile();
				takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
			} catch (IOException ex) {
				MocaaLog.logError(TAG, ex);
			}

			if (file != null) {
				// The "file:" prefix makes Uri.parse in onActivityResult return a file URI for the
				// photo.
				mCameraPhotoPath = "file:" + file.getAbsolutePath();
				// "output" is the key under which the capture intent receives the URI for the
				// full-size image.
				takePictureIntent.putExtra("output", Uri.fromFile(file));
			} else {
				// Without a target file the camera option is dropped, leaving only the gallery
				// choice.
				takePictureIntent = null;
			}
		}

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");

		Intent[] intentArray;
		// EXTRA_INITIAL_INTENTS gets an empty array when there is no camera option.
		if (takePictureIntent != null)
			intentArray = new Intent[]{takePictureIntent};
		else
			intentArray = new Intent[0];

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

		// The answer arrives in onActivityResult under REQUEST_SELECT_FILE.
		startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
	}


	/**
	 * Pending WebView file callback. onShowFileChooser sets it; onActivityResult or a refused
	 * permission answers it and sets it back to null.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;

	/**
	 * Installed only for the view and coupon activity types.
	 */
	private class InAppWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			final WebView newWebView = new WebView(InAppBrowserActivity.this);
			view.addView(newWebView);

			// WebView loads the popup into the new view only after the transport carries it and
			// the message is sent.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// Returns true even when no app could open the URL, so the child WebView never
					// loads anything itself.
					return true;
				}
			});

			if (InAppBrowserActivity.this.mIsBanner)
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, InAppBrowserActivity.this.mBannerId, InAppBrowserActivity.this.mBannerCode, "link", null);

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// An earlier request that was never answered gets null first, so each callback WebView
			// hands out receives one answer.
			if(mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = filePathCallback;


			// From API 23, permissions are granted at run time. If any of the three is missing,
			// all three are requested, and onRequestPermissionsResult then opens the chooser. On
			// older versions the chooser opens at once.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					(!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))) {
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE);
			} else
				ImageChooser();

			// True tells WebView that mFilePathCallback will be answered later.
			return true;
		}
	}

	/**
	 * Login flow. URLs are decoded before matching. A URL that starts with "<package
	 * name>://mocaa" ends the activity with RESULT_OK and the "code" query value. The client loads
	 * every other URL itself.
	 */
	private class InAppWebLoginClient extends WebViewClient {
		/**
		 * Only written to the debug log; nothing in this class assigns it.
		 */
		private String preUrl = "";

		boolean isFinishUrl(String url) {
			if (url == null)
				return false;

			String finishUrlPrefix      = finishUrlPrefix();
			String finishUrlPrefixUpper = finishUrlPrefix.toUpperCase();

			if (url.startsWith(finishUrlPrefix) || url.startsWith(finishUrlPrefixUpper))
				return true;
			else
				return false;
		}

		String finishUrlPrefix() {
			Context context = getApplicationContext();
			return context.getPackageName() + "://mocaa";
		}

		private void finishWithCode(String url) {
			url.substring(finishUrlPrefix().length());
			Uri uri = Uri.parse(url);
			String code = uri.getQueryParameter("code");

			Intent data = new Intent();
			data.putExtra("code", code);
			setResult(Activity.RESULT_OK, data);
			finish();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {
			String savedUsername = null;
			String savedPassword = null;

			if (handler.useHttpAuthUsernamePassword() && view != null) {
				String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
				// WebView returns the stored pair as username first and password second.
				if (credentials != null && credentials.length == 2) {
					savedUsername = credentials[0];
					savedPassword = credentials[1];
				}
			}

			if (savedUsername != null && savedPassword != null)
				handler.proceed(savedUsername, savedPassword);
			else
				showHttpAuthDialog(view, handler, host, realm);
		}

		/**
		 * HTTP auth 용 dialog 생성
		 */
		private void showHttpAuthDialog(final WebView webview, final HttpAuthHandler handler, final String host, final String realm) {
			// The activity, not the application context, serves as the dialog's context.
			LayoutInflater factory = LayoutInflater.from( mActivity );
			final View textEntryView = factory.inflate(R.layout.activity_wzinappbrowser_basicauth_form, null);

			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			// Not cancelable, so the dialog closes only through OK or Cancel, and each resolves
			// the handler.
			alert.setTitle(realm).setView(textEntryView).setCancelable(false);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String username = ((EditText) textEntryView.findViewById(R.id.txtId)).getText().toString();
					String password = ((EditText) textEntryView.findViewById(R.id.txtPassword)).getText().toString();
					// Stored for this host and realm, so a later challenge finds them in
					// onReceivedHttpAuthRequest and skips the dialog.
					webview.setHttpAuthUsernamePassword(host, realm, username, password);
					handler.proceed(username, password);
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.cancel();
				}
			});

			AlertDialog dialog = alert.create();
			dialog.show();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + url);

			String decodedUrl = null;
			try {
				decodedUrl = URLDecoder.decode(url, "utf-8");
			} catch (Exception e) {

			}
			if (isFinishUrl(decodedUrl)) {
				finishWithCode(decodedUrl);
				return true;
			} else {
				view.loadUrl(url);
				return true;
			}
		}
	}

	private class InAppWebAgreementClient extends WebViewClient {
		private static final String kAGREEMENT_TRUE_PREFIX          = "wmp://Agreement#";

		private String preUrl = "";

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
			MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + urlStr);

			boolean isOverride=false;
			String decodedUrl = null;

			try {
				decodedUrl = URLDecoder.decode(urlStr, "utf-8");
				decodedUrl = decodedUrl.toLowerCase();
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return isOverride;
			}

			if (decodedUrl.startsWith(kAGREEMENT_TRUE_PREFIX.toLowerCase())) {
				Intent data = new Intent();

				if(decodedUrl.toLowerCase().contains("agree=true")) {
					data.putExtra("isAgreement", true);
					setResult(Activity.RESULT_OK, data);

				}
				else {
					data.putExtra("isAgreement", false);
					setResult(Activity.RESULT_CANCELED, data);
				}

				InAppBrowserActivity.this.finish();
				isOverride = true;
			} else {
				// TODO 여기서 처리 어떻게 할것인지 결정할 필요가 있다.
				isOverride = super.shouldOverrideUrlLoading(view, urlStr);
			}

			return isOverride;
		}
	}

	/**
	 * Coupon flow. Session-timeout and close URLs end the activity, and a coupon URL passes its
	 * code to the coupon listener. The client loads every other URL itself.
	 */
	private class InAppWebCouponClient extends WebViewClient {
		private static final String kCOMPLETE_PREFIX		        = "wmp://Coupon#";
		private static final String kSESSION_TIMEOUT_PREFIX         = "wmp://SessionTimeout#";
		private static final String kCLOSE_PREFIX		            = "wmp://Close#";

		private String preUrl = "";

		private void finishWithCode(String url) {
			String code = url.substring(kCOMPLETE_PREFIX.length());

		    HostActivity.raiseCouponListener(code);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
			MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + urlStr);

			String decodedUrl = null;
			String codeUrl = null;
			try {
				decodedUrl = URLDecoder.decode(urlStr, "utf-8");
				// The prefixes match in any case; the coupon code keeps the case it was sent in.
				codeUrl = decodedUrl;
				decodedUrl = decodedUrl.toLowerCase();
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}

			// Checked in this order: session timeout, coupon complete, close, then a plain load.
			if (decodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
				InAppBrowserActivity.this.finish();
				return true;
			} else if (decodedUrl.startsWith(kCOMPLETE_PREFIX.toLowerCase())) {
				finishWithCode(codeUrl);
				return true;
			} else if (decodedUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {
			    // "today=true" and "never=true" enable the matching option and tick its box, so
			    // finish records the URL in that list.
			    if( decodedUrl.toLowerCase().contains("today=true") ) {
				    mUseDoNotOpenToday = true;
				    mDontOpenToday.setChecked(true);
                }
				if( decodedUrl.toLowerCase().contains("never=true") ) {
					mUseDoNotOpenAgain = true;
					mDontOpenNever.setChecked(true);
				}

				InAppBrowserActivity.this.finish();
				return true;
			} else {
				// Loaded in place and remembered in preUrl for the next log line. Returning true
				// stops WebView from loading it twice.
				view.loadUrl(urlStr);
				preUrl = urlStr;
				return true;
			}
		}
	}

	/**
	 * Client for ordinary pages and banners. It handles the session-timeout and close URLs, banner
	 * intent: and market: links, and deep-link URLs; every other URL is left to WebView.
	 */
	private class InAppWebViewClient extends WebViewClient {
		private static final String kSESSION_TIMEOUT_PREFIX         = "wmp://SessionTimeout#";
		private static final String kCLOSE_PREFIX		            = "wmp://Close#";

		private String preUrl = "";

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();

			// Logs the banner "view" event once, at the first finished page.
			if (InAppBrowserActivity.this.mIsBanner && !mLoadedBannerUrl) {
				mLoadedBannerUrl = true;
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, InAppBrowserActivity.this.mBannerId, InAppBrowserActivity.this.mBannerCode, "view", null);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
			MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + urlStr);

			String decodedUrl = null;
			try {
				decodedUrl = URLDecoder.decode(urlStr, "utf-8");
				decodedUrl = decodedUrl.toLowerCase();
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}


			// The checks run on the decoded, lower-cased URL, so prefix case does not matter.
			if (decodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
				finish();
				return true;
			} else if (decodedUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {
				if( decodedUrl.toLowerCase().contains("today=true") ) {
					mUseDoNotOpenToday = true;
					mDontOpenToday.setChecked(true);
				}
				if( decodedUrl.toLowerCase().contains("never=true") ) {
					mUseDoNotOpenAgain = true;
					mDontOpenNever.setChecked(true);
				}
				finish();
				return true;

			} else if (InAppBrowserActivity.this.mIsBanner && urlStr != null && urlStr.startsWith("intent://")) {
				try {
					Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
					restrictToBrowsable(intent);

					PackageManager manager = getPackageManager();
					Intent appIntent = manager.getLaunchIntentForPackage(intent.getPackage());
					if (appIntent != null)
						startActivity(intent);
					else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
						startActivity(marketIntent);
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, InAppBrowserActivity.this.mBannerId, InAppBrowserActivity.this.mBannerCode, "link", null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// True in every case, so WebView never tries to load an intent: URL itself.
				return true;
			} else if (InAppBrowserActivity.this.mIsBanner && urlStr != null && urlStr.startsWith("market://")) {
				try {
					// Parsed with the intent scheme flag so the same restriction applies before
					// launch.
					Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						restrictToBrowsable(intent);
						startActivity(intent);
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, InAppBrowserActivity.this.mBannerId, InAppBrowserActivity.this.mBannerCode, "link", null);
				} catch (URISyntaxException | ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else if (urlStr != null && urlStr.toLowerCase().startsWith("wmp://deeplink#")) {
				try {
					Map<String,Object> params = new HashMap<>();
					params.put("deep_link", URLDecoder.decode(urlStr, "utf-8"));
					MocaaSDK.notifyDeepLink(params);
					finish();
				}
				catch (Exception e) {e.printStackTrace();}

				return true;
			}
			else {
				// The base client returns false, so WebView loads the URL itself.
				return super.shouldOverrideUrlLoading(view, urlStr);
			}
		}
	}

	/**
	 * Limits an intent built from a web page URI to browsable activities.
	 */
	private static void restrictToBrowsable(Intent intent) {
		// A URI-built intent can then reach only activities that declare the BROWSABLE category.
		// Clearing the component and the selector stops the URI from naming an exact target.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			intent.setSelector(null);
	}

	/**
	 * Removes all WebView cookies.
	 */
	private void clearCookies() {
		// Runs at the start of each browser session, so pages start without earlier cookies. Any
		// failure is only logged.
		try {
			CookieManager cookieManager = CookieManager.getInstance();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On API 21 and above, removal runs asynchronously; flush in the callback writes
				// the emptied store to disk.
				cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							CookieManager.getInstance().flush();
					}
				});
			} else {
				// createInstance returns the existing manager if there is one; getInstance throws
				// before it is created.
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
				cookieManager.removeAllCookie();
				cookieSyncMngr.sync();
			}
		} catch (Exception e) {
			MocaaLog.logError(TAG, "Exception : " + e);
		}
	}

	/**
	 * setContentView must come first, because initData and setupView look up views. initData must
	 * run before setupView, which reads the flags and the activity type. loadUrl needs the WebView
	 * that setupView binds.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wzinappbrowser);

		mActivity		= this;

		clearCookies();	// cookie cleanup

		initData();		// initialize input values
		setupView();	// show views
		loadUrl();		// load url
	}

	/**
	 * Reads type, URL, login key, frame options and banner details from the extras. It also
	 * applies two query parameters taken from the content URL.
	 */
	private void initData() {
		Bundle params = getIntent().getExtras();
		mActivityType   = params.getInt(kKEY_ACTIVITY_TYPE);
		mContentUrl     = params.getString(kKEY_URL);
		mLogin          = params.getString(kKEY_LOGIN, "");

		// Two provider keys switch the logo shown in the login layout.
		if( mLogin.equals(LoginProviderType.NINTENDO_DEV.getLoginTypeKeyName()) || mLogin.equals(LoginProviderType.NINTENDO.getLoginTypeKeyName()) )
			((ImageView)findViewById(R.id.layoutLoginLogo)).setImageResource(R.drawable.nintendo);

		Uri uri = Uri.parse(mContentUrl);
		HashMap<String,String> urlMapping = new HashMap<String,String>();
		boolean useClearView = false;
		// Parameter names match in any case. "safetycolor" takes hex digits without '#': for
		// example, safetycolor=FF0000 becomes "#FF0000" and paints the root view red. An
		// unparseable value makes Color.parseColor throw. "clearview" is on only for the exact
		// value "true".
		for(String param : uri.getQueryParameterNames()) {
			switch (param.toLowerCase()) {
				case "safetycolor": getWindow().getDecorView().getRootView().setBackgroundColor(Color.parseColor(String.format("#%s", uri.getQueryParameter(param)))); break;
				case "clearview":   useClearView = uri.getQueryParameter(param).equals("true"); break;
			}
		}

		// Clear view turns off every frame and option, whatever the extras say. The auth header
		// and banner fields are still read from the extras.
		if( useClearView ) {
			mUseTopFrame            = false;
			mUseBottomFrame		    = false;
			mUseDoNotOpenAgain      = false;
			mUseDoNotOpenToday      = false;
			mUseScrollTop           = false;
		}
		else {
			mUseTopFrame			= params.getBoolean(kKEY_USE_TOP_FRAME);
			mUseBottomFrame			= params.getBoolean(kKEY_USE_BOTTOM_FRAME);
			mUseDoNotOpenAgain		= params.getBoolean(kKEY_USE_DO_NOT_OPEN_AGAIN);
			mUseDoNotOpenToday		= params.getBoolean(kKEY_USE_DO_NOT_OPEN_TODAY);
			mUseScrollTop			= params.getBoolean(kKEY_USE_USE_SCROLL_TOP);
		}
		mAuthHeader				= params.getBoolean(kKEY_AUTH_HEADER);

		mIsBanner = params.getBoolean(kIS_BANNER);
		if (mIsBanner) {
			mBannerId = params.getInt(kBANNER_ID);
			mBannerCode = params.getString(kBANNER_CODE);
		}
	}

	/**
	 * Binds views, installs listeners and clients, configures WebSettings, and hides frames and
	 * options that are turned off. It then sets margins so the web content clears whichever frames
	 * are shown.
	 */
	@SuppressWarnings("deprecation")

	private void setupView() {
		mProgressBar = (ProgressBar) findViewById(R.id.proWebLoading);
		mProgressBar.setVisibility(View.GONE);
		mBtnCloseWindow = (Button) findViewById(R.id.btnCloseWindow);
		mBtnCloseWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both close buttons set RESULT_CANCELED. For a banner, the result also carries
				// the banner id and code.
				if( !InAppBrowserActivity.this.mIsBanner )
					setResult(Activity.RESULT_CANCELED);
				else {
					Intent data = new Intent();
					data.putExtra(kBANNER_ID, InAppBrowserActivity.this.mBannerId);
					data.putExtra(kBANNER_CODE, InAppBrowserActivity.this.mBannerCode);
					setResult(Activity.RESULT_CANCELED, data);
				}
				finish();
			}
		});

		Button btnBottomCloseWindow = (Button) findViewById(R.id.btnCloseWindowBottom);
		btnBottomCloseWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !InAppBrowserActivity.this.mIsBanner )
					setResult(Activity.RESULT_CANCELED);
				else {
					Intent data = new Intent();
					data.putExtra(kBANNER_ID, InAppBrowserActivity.this.mBannerId);
					data.putExtra(kBANNER_CODE, InAppBrowserActivity.this.mBannerCode);
					setResult(Activity.RESULT_CANCELED, data);
				}
				finish();
			}
		});

		Button btnScrollTop = (Button) findViewById(R.id.btnScrollTop);
		btnScrollTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTopScroll();
			}
		});

		mBtnBack = (Button)findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the WebView has no history.
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
		});

		mDontOpenToday		= (CheckBox)findViewById(R.id.chkDontOpenToday);
		mDontOpenNever		= (CheckBox)findViewById(R.id.chkDontOpenNaver);
		TextView txtDontOpenToday	    = (TextView)findViewById(R.id.txtDontOpenToday);
		TextView txtDontOpenNever		= (TextView)findViewById(R.id.txtDontOpenNaver);

		mWebView		= (WebView) findViewById(R.id.webContentView);

		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setWebViewClient(createWebViewClient());
		// The login and agreement types get no chrome client, so they handle neither popups nor
		// file choosers.
		if( mActivityType == kACTIVITY_TYPE_VIEW || mActivityType == kACTIVITY_TYPE_COUPON )
			mWebView.setWebChromeClient(new InAppWebChromeClient());

		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true); // view port 사용
		settings.setLoadWithOverviewMode(true); //view port size loading
		// With these two settings, page-opened windows reach InAppWebChromeClient.onCreateWindow.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true); // 이벤트 페이지 정상 동작

		float topHeight		    = 0;
		float bottomHeight	    = 0;

		View topView = findViewById(R.id.layoutTop);
		View bottomView = findViewById(R.id.layoutBottom);
		if (!mUseTopFrame)
			topView.setVisibility(View.GONE);
		else
			topHeight = kMARGIN_TOP_DP;

		if (!mUseBottomFrame)
			bottomView.setVisibility(View.GONE);
		else {
			// A shown bottom frame also hides the scroll-top button, whatever mUseScrollTop says.
			btnScrollTop.setVisibility(View.GONE);
			bottomHeight = kMARGIN_BOTTOM_DP;
		}

		if (!mUseScrollTop)
			btnScrollTop.setVisibility(View.GONE);

		if( !mUseDoNotOpenAgain) {
			mDontOpenNever.setVisibility(View.GONE);
			txtDontOpenNever.setVisibility(View.GONE);
		}
		if( !mUseDoNotOpenToday) {
			mDontOpenToday.setVisibility(View.GONE);
			txtDontOpenToday.setVisibility(View.GONE);
		}

		// The layout params are changed in place. For example, with only the top frame shown, the
		// top margin is 44 dp in pixels and the bottom margin is 0.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		lp.setMargins(0, (int)MocaaUtils.dpToPixel(this, topHeight), 0, (int)MocaaUtils.dpToPixel(this, bottomHeight));
	}

	/**
	 * Picks the client that matches mActivityType; an unknown type throws
	 * IllegalArgumentException.
	 */
	private WebViewClient createWebViewClient() {
		switch(mActivityType) {
			case kACTIVITY_TYPE_VIEW:   return new InAppWebViewClient();
			case kACTIVITY_TYPE_LOGIN:  return new InAppWebLoginClient();
			case kACTIVITY_TYPE_COUPON: return new InAppWebCouponClient();
			case kACTIVITY_TYPE_AGREEMENT: return new InAppWebAgreementClient();
			default: throw new IllegalArgumentException();
		}
	}

	/**
	 * Headers from the SDK are sent only when the auth-header extra is set. If loading throws, the
	 * activity finishes with kRESULT_CODE_EXCEPTION. When JSON conversion of the exception also
	 * fails, the "exception" extra is left out, but the result code is still set.
	 */
	private void loadUrl() {
		try {
			if (mAuthHeader) {
				Map<String, String> headers = MocaaSDK.getWebViewHeader();
				mWebView.loadUrl(mContentUrl, headers);
			} else {
				mWebView.loadUrl(mContentUrl);
			}
		} catch (Exception e) {
			Intent data = new Intent();
			try {
				data.putExtra("exception", MocaaUtils.exceptionToJson(e, null).toString());
			}
			catch(Exception e1) {

			}
			setResult(kRESULT_CODE_EXCEPTION, data);

			finish();
		}
	}

	@SuppressLint("NewApi")
	private void moveTopScroll() {
		// Above API 10, the WebView's scrollX and scrollY properties are animated to 0 together
		// over kDURATION_SCROLL_TOP. Older versions jump straight to the top.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ObjectAnimator scrollXAnim = ObjectAnimator.ofInt(mWebView, "scrollX", 0);
			ObjectAnimator scrollYAnim = ObjectAnimator.ofInt(mWebView, "scrollY", 0);

			AnimatorSet set = new AnimatorSet();
			set.setDuration(kDURATION_SCROLL_TOP);
			set.playTogether(scrollXAnim, scrollYAnim);
			set.start();
		} else
			mWebView.scrollTo(0, 0);
	}

	/**
	 * Acts only when the top frame is shown. INVISIBLE keeps the button's space, so the top bar
	 * layout does not shift.
	 */
	private void refreshBackButton() {
		if (mUseTopFrame)
			mBtnBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The clients call this from page callbacks; the null check covers any call made before
	 * setupView binds the bar.
	 */
	private void showProgress() {
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
	}
}

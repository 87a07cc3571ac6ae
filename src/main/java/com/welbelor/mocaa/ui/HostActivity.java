/*
 * Hosts one SDK screen at a time, chosen by the integer view type in the launch extras. onCreate
 * sets the requested orientation, then hands the extras to a show method that builds an Intent for
 * InAppBrowserActivity and starts it for result under a request code for that type.
 * onActivityResult maps the request code back to a finish routine that calls the matching static
 * listener and ends this activity. The listeners are static, so callers register them through the
 * setters before starting this activity, and onDestroy clears them. Banners can open several
 * browser screens at once, and mBannerCount tracks how many are still open, surviving recreation
 * through the saved state.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.QueryParameterUtil;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
	 * stay distinct.
	 */
	private static final int REQ_VIEWTYPE_ACTIVITY = 9933;
	private static final int REQ_BANNER_ACTIVITY = 9931;
	private static final int REQ_COUPONTYPE_ACTIVITY = 9934;
	private static final int REQ_AGREEMENT_ACTIVITY = 9935;
	
	/**
	 * Extra key holding the view type as an int; when it is absent, getInt gives 0, which matches
	 * no type, so nothing is launched.
	 */
	public static final String kKEY_VIEWTYPE = "kKEY_VIEWTYPE";
	public static final String kKEY_BANNERINFOS = "kKEY_BANNERINFOS";
	/**
	 * Extra key of a String array of banner names; each name is itself the key of a Bundle holding
	 * that banner's data.
	 */
	public static final String kKEY_BANNERNAMES = "kKEY_BANNERNAMES";
	

	public static final int kTYPE_POPUP = 1; // 단순 공지
	public static final int kTYPE_BANNER = 2; // 배너
	public static final int kTYPE_COUPON = 3; // 쿠폰
	public static final int kTYPE_AGREEMENT = 4; // 약관

	// ====================================================================== //
	//                               Properties                               //
	// ====================================================================== //

	private static MocaaListener.PopupListener sPopupListener;
	/**
	 * Static, so they outlive the instance that registered them; the setters replace them, and
	 * onDestroy clears them unless the activity is being recreated.
	 */
	private static MocaaListener.CouponListener sCouponListener;
	private static MocaaListener.AgreementListener sAgreementListener;

	/**
	 * Set from the launch extras in onCreate and checked again in onActivityResult before any
	 * finish routine runs.
	 */
	private int mViewType = 0;
	/**
	 * Number of banner screens started and not yet returned.
	 */
	private int mBannerCount = 0;

	// ====================================================================== //
	//                            Private Logic                               //
	// ====================================================================== //

	private boolean checkDoNotOpenOption(String url) {

		// A URL on either the never-again list or the today list suppresses its screen.
		if (MocaaDoNotOpenNeverList.getInstance(this).containsURL(url)) {
			return true;
		}
		else if (MocaaDoNotOpenTodayList.getInstance(this).containsURL(url)) {
			return true;
		}

		return false;
	}

	private void finishWithCloseEvent() {

		// A listener failure is swallowed so that finish() still runs.
		try {
			if (sPopupListener != null) {
				sPopupListener.onClosed();
			}
		}
		catch (Exception ignored) {
		}

		finish();
	}

	/**
	 * Only the close event is reported here; coupon data reaches the listener through
	 * raiseCouponListener.
	 */
	private void finishWithCouponInfo(int resultCode, Intent intent) {

		if (sCouponListener != null) {
			sCouponListener.onClosed();
		}
		finish();
	}
	
	private void finishWithAgreementInfo(Intent intent) {
		
		// A null result Intent, as when the browser screen ends without returning data, counts as
		// a cancel.
		if (intent == null) {
			
			sAgreementListener.onCancel();
			
			finish();
		}
		else {
			
			// Only an explicit true counts as success; a missing extra defaults to false and is
			// reported as a cancel.
			boolean aResult = intent.getBooleanExtra("isAgreement", false);
			
			if (aResult) {
				
				sAgreementListener.onSuccess();
			}
			else {
				
				sAgreementListener.onCancel();
			}
			
			finish();
		}
	}

	// ====================================================================== //
	//                            Private Logic : Make                        //
	// ====================================================================== //

	private static String makeEncodeUrl(final String url, final HashMap<String, String> properties) {

		String aParams = QueryParameterUtil.getQueryParameter(properties);

		// Picks the separator by whether a query already exists: a URL containing '?' gets '&' and
		// then the parameters, and one without gets '?' and then the parameters.
		return String.format("%s%s%s", url, url.contains("?") ? "&" : "?", aParams);

	}

	// ====================================================================== //
	//                            Private Logic : Popup And Banners           //
	// ====================================================================== //

	private void showSimplePopup(Bundle savedInstanceState) {
		// Despite the parameter name, this is the launch extras bundle passed in from onCreate, as
		// in every show method.
		String url = savedInstanceState.getString("kKEY_URL");

		// A suppressed popup starts no screen and so gets no result, which means the close
		// callback and finish must happen here.
		if (checkDoNotOpenOption(url)) {

			if (sPopupListener != null) {
				sPopupListener.onClosed();
			}

			finish();
		}
		else {

			boolean useTopFrame = savedInstanceState.getBoolean("kKEY_USE_TOP_FRAME");
			boolean useBottomFrame = savedInstanceState.getBoolean("kKEY_USE_BOTTOM_FRAME");
			boolean useDoNotOpenAgain = savedInstanceState.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
			boolean useDoNotOpenToday = savedInstanceState.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
			boolean useScrollTop = savedInstanceState.getBoolean("kKEY_USE_USE_SCROLL_TOP");

			// The property map is optional; without it the URL is used unchanged.
			HashMap<String, String> properties = (HashMap<String, String>) savedInstanceState.get("kKEY_PROPERTY");

			String urlAddingProp;

			if (properties != null) {
				urlAddingProp = makeEncodeUrl(url, properties);
			}
			else {
				urlAddingProp = url;
			}

			Intent intent = new Intent(this, InAppBrowserActivity.class);
			
			intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
			intent.putExtra("kKEY_URL", urlAddingProp);
			intent.putExtra("kKEY_AUTH_HEADER", true);
			intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
			intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
			intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
			intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
			intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
			intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
			
			startActivityForResult(intent, REQ_VIEWTYPE_ACTIVITY);

		}

	}

	private void showBannerPopup(Bundle savedInstanceState) {
		
		String bannerNames[] = savedInstanceState.getStringArray(kKEY_BANNERNAMES);
		// Each banner that is not suppressed gets its own browser screen, all started back to
		// back. Each start raises mBannerCount, so the host finishes only after the last one
		// returns.
		for (String aBannerName : bannerNames) {
			
			Bundle aBannerBundle = savedInstanceState.getBundle(aBannerName);
			MocaaBannerInfo aBannerInfo = new MocaaBannerInfo(aBannerBundle);
			
			String aContent = aBannerInfo.getContent();
			if (checkDoNotOpenOption(aContent)) {
				continue;
			}
			
			boolean isCloseCheckbox = aBannerInfo.getIsCloseCheckbox();
			// Banner type BNT001, compared ignoring case, turns on the image HTML frame.
			boolean isBnt001 = aBannerInfo.getBannerType().equalsIgnoreCase("BNT001");
			
			Intent intent = new Intent(this, InAppBrowserActivity.class);
			intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
			intent.putExtra("kKEY_URL", aContent);
			intent.putExtra("kKEY_AUTH_HEADER", true);
			intent.putExtra("kKEY_USE_TOP_FRAME", false);
			intent.putExtra("kKEY_USE_BOTTOM_FRAME", true);
			intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", isCloseCheckbox);
			intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", true);
			intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
			intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", isBnt001);
			intent.putExtra("kIS_BANNER", true);
			// onActivityResult reads these same keys from the returned Intent to write the close
			// log.
			intent.putExtra("kBANNER_ID", aBannerInfo.getBannerId());
			intent.putExtra("kBANNER_CODE", aBannerInfo.getBannerCode());
			
			mBannerCount++;
			startActivityForResult(intent, REQ_BANNER_ACTIVITY);
		}
		
		// When every banner was suppressed, or the array was empty, nothing was started and no
		// result will arrive, so the host closes now.
		if (mBannerCount <= 0) {
			
			if (sPopupListener != null) {
				sPopupListener.onClosed();
			}
			
			finish();
		}
	}

	private void showCouponPopup(Bundle savedInstanceState) {

		String url = savedInstanceState.getString("kKEY_URL");
		// getInt returns 0 when the nonce extra is missing; the nonce goes both into the URL and
		// into an extra.
		int nonce = savedInstanceState.getInt("kKEY_COUPON_NONCE");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("nonce", Integer.toString(nonce));

		HashMap<String, String> properties = (HashMap<String, String>) savedInstanceState.get("kKEY_PROPERTY");
		if (properties != null) {
			// Caller properties go in after the nonce, so a property named nonce replaces it in
			// the URL, while the extra still carries the original value.
			params.putAll(properties);
		}

		String urlAddingProp = makeEncodeUrl(url, params);

		Intent intent = new Intent(this, InAppBrowserActivity.class);
		
		intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_COUPON);
		intent.putExtra("kKEY_URL", urlAddingProp);
		intent.putExtra("kKEY_AUTH_HEADER", true);
		intent.putExtra("kKEY_USE_TOP_FRAME", true);
		intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
		intent.putExtra("kKEY_USE_USE_SCROLL_TOP", true);
		intent.putExtra("kKEY_COUPON_NONCE", nonce);
		intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

		startActivityForResult(intent, REQ_COUPONTYPE_ACTIVITY);

	}
	
	private void showAgreementPopup(Bundle savedInstanceState) {
		
		String url = savedInstanceState.getString("kKEY_URL");
		
		boolean useTopFrame = savedInstanceState.getBoolean("kKEY_USE_TOP_FRAME");
		boolean useBottomFrame = savedInstanceState.getBoolean("kKEY_USE_BOTTOM_FRAME");
		boolean useDoNotOpenAgain = savedInstanceState.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
		boolean useDoNotOpenToday = savedInstanceState.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
		boolean useScrollTop = savedInstanceState.getBoolean("kKEY_USE_USE_SCROLL_TOP");
		
		Intent intent = new Intent(this, InAppBrowserActivity.class);
		
		intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_AGREEMENT);
		intent.putExtra("kKEY_URL", url);
		// Agreement is the only screen here started with the auth header flag off.
		intent.putExtra("kKEY_AUTH_HEADER", false);
		intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
		intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
		intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
		intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
		
		startActivityForResult(intent, REQ_AGREEMENT_ACTIVITY);
		
	}

	// ====================================================================== //
	//                            Public Logic                                //
	// ====================================================================== //

	public static void setPopupListener(MocaaListener.PopupListener aListener) {
		
		sPopupListener = null;
		// One shared slot per listener kind, so a later registration replaces the earlier one.
		sPopupListener = aListener;
	}

	public static void setCouponListener(MocaaListener.CouponListener aListener) {
		
		sCouponListener = null;
		sCouponListener = aListener;
	}
	
	public static void setAgreementListener(MocaaListener.AgreementListener aListener) {
		
		sAgreementListener = null;
		sAgreementListener = aListener;
	}

	/**
	 * Does nothing without a coupon listener. Malformed JSON still reaches the listener, as a
	 * result built from the exception.
	 */
	static void raiseCouponListener(String aJsonData) {

		if (sCouponListener == null) {
			return;
		}

		try {

			JSONObject aJsonObj = new JSONObject(aJsonData);
			MocaaCouponResult result = MocaaCouponResult.resultFromJSONObject(aJsonObj);
			sCouponListener.onResult(result);
		}
		catch (JSONException e) {
			MocaaCouponResult result = MocaaCouponResult.resultFromException(e);
			sCouponListener.onResult(result);
		}
	}

	// ====================================================================== //
	//                            Override Function                           //
	// ====================================================================== //

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// The default value matches neither case, so the requested orientation is left unchanged.
		String orientation = bundle.getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL");
		
		try 
		{
			switch (orientation) 
			{
				case "WEBVIEW_ORIENTATION_PORTRAIT":
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			        break;
	
				case "WEBVIEW_ORIENTATION_LANDSCAPE":
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			        
			        break;
			}
		}
		catch (IllegalStateException e) 
		{
			// A failure to set the orientation is only logged, and the screen is still shown.
			MocaaLog.logError(MocaaLog.LogTag.MocaaInAppBrowser.toString(), e.getMessage());
		}
		
		mViewType = bundle.getInt(kKEY_VIEWTYPE);

		// A recreated host launches nothing again: its screens are still open and return here.
		// Any other view type launches nothing, and the activity does not finish itself.
		if (savedInstanceState != null) {
			// Restoring the count keeps the banner countdown in onActivityResult correct after
			// recreation.
			mBannerCount = savedInstanceState.getInt("kKEY_BANNER_COUNT");
		}
		else if (kTYPE_POPUP == mViewType) {
			showSimplePopup(bundle);
		}
		else if (kTYPE_BANNER == mViewType) {
			showBannerPopup(bundle);
		}
		else if (kTYPE_COUPON == mViewType) {
			showCouponPopup(bundle);
		}
		else if (kTYPE_AGREEMENT == mViewType) {
			showAgreementPopup(bundle);
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saved so that a recreated host can resume counting its open banner screens.
		outState.putInt("kKEY_BANNER_COUNT", mBannerCount);
	}

	protected void onDestroy() {
		
		super.onDestroy();
		
		// 소멸 시 반드시 Listener Deregister; a host recreated for a configuration change keeps them.
		if (!isChangingConfigurations()) {
			setPopupListener(null);
			setCouponListener(null);
			setAgreementListener(null);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		// 강제 닫기 여부
		boolean isForceClosed = (InAppBrowserActivity.kRESULT_CODE_EXCEPTION == resultCode);
		
		// 쿠폰 창 여부
		boolean isCouponPopup = (REQ_COUPONTYPE_ACTIVITY == requestCode);
		
		try {
			// 쿠폰 창이 아닐 때만. 팝업 리스너가 PopupResultListener인 경우에만
			boolean isPopupResult = (isCouponPopup == false && sPopupListener != null && sPopupListener instanceof MocaaListener.PopupResultListener);
			
			// Only force-closed, non-coupon screens with a result-capable popup listener get an
			// error result, and it is sent before the close handling below.
			if (isForceClosed && isPopupResult) {
				
				MocaaResult result;
				
				// 만일 뷰 액티비티에서 결과를 제대로 만들지 않았다면
				if (!intent.hasExtra("exception")) {
					
					// Both branches use code 100402; only the message differs, and it is an empty
					// JSON object when no exception text came back.
					result = MocaaResult.resultFromError(100402, "{}");
				}
				// 액티비티에서 결과를 제대로 만들었을 경우
				else {
					
					String errorMessage = intent.getStringExtra("exception");
					
					result = MocaaResult.resultFromError(100402, errorMessage);
				}
				
				// 팝업 리스너에 결과를 전달함
				((MocaaListener.PopupResultListener)sPopupListener).onResult(result);
			}
		}
		catch (Exception ignored) { }
		
		if (REQ_VIEWTYPE_ACTIVITY == requestCode) {
			// 단순 팝업 창인 경우
			if (kTYPE_POPUP == mViewType) {
				finishWithCloseEvent();
			}
		}
		else if (REQ_BANNER_ACTIVITY == requestCode) {
			
			// For example, three banners started give a count of 3, and the host finishes on the
			// third return, when the count reaches 0.
			mBannerCount--;
			
			if (intent != null) {
				
				int aBannerId = intent.getIntExtra("kBANNER_ID", 0);
				String aBannerCode = intent.getStringExtra("kBANNER_CODE");
				
				// Appending "" turns a missing code into the string "null" rather than passing
				// null.
				MocaaSDK.writePlatformLogByBannerInfo(this, aBannerId, aBannerCode + "", "close", null);
			}
			
			if (mBannerCount <= 0) {
				finishWithCloseEvent();
			}
		}
		else if (REQ_COUPONTYPE_ACTIVITY == requestCode) {
			
			// The coupon listener only hears onClosed here.
			if (kTYPE_COUPON == mViewType) {

				finishWithCouponInfo(resultCode, intent);
			}
		}
		else if (REQ_AGREEMENT_ACTIVITY == requestCode) {
			
			// Success or cancel is decided in finishWithAgreementInfo from the returned Intent.
			if (kTYPE_AGREEMENT == mViewType) {

				finishWithAgreementInfo(intent);
			}
		}
	}
}

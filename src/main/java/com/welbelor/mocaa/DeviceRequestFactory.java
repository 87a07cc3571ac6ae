/*
 * Builds ApiRequestTask objects for device-level calls without sending them; the caller runs them.
 * Most methods start from the map that device() fills, add their own fields, and go through
 * post(), which turns the map into a JSONObject for an ApiPostTask on the given endpoint.
 * Registering the device and reading push settings are handed to their own task classes instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests about this device's push registration, its tags and its push settings. Every body
 * names the device by service_code, uuid, device_token (the push manager's registration id) and
 * store_type, as DeviceRegistrationTask and PushNotificationTask do.
 */
class DeviceRequestFactory {

	static ApiRequestTask makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new DeviceRegistrationTask(activity, listener);
	}

	static ApiRequestTask makeGetPushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
		return new PushNotificationTask(activity, identityKey, listener);
	}

	/**
	 * Ties the device to a game account; params is what regist-device sent as "".
	 */
	static ApiRequestTask makeUpdateDeviceRequest(Activity activity, int gameAccountNo, String params, MocaaListener.ApiListener listener) {
		// Each call builds a fresh map, so fields added here never carry into another request.
		Map<String, Object> body = device(activity);
		// The account number goes in as a JSON number, unlike the wrapped strings.
		body.put("game_account_no", gameAccountNo);
		body.put("params", JsonValues.wrap(params));
		return post(ApiUrls.ApiEndpoint.UPDATE_DEVICE, body, listener);
	}

	static ApiRequestTask makeDeleteDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
		return post(ApiUrls.ApiEndpoint.DELETE_DEVICE, device(activity), listener);
	}

	/**
	 * Logs that the push numbered pushNo was opened. The listener may be null.
	 */
	static ApiRequestTask makeOpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
		Map<String, Object> body = device(activity);
		body.put("push_no", pushNo);
		return post(ApiUrls.ApiEndpoint.OPEN, body, listener);
	}

	static ApiRequestTask makeRegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
		Map<String, Object> body = device(activity);
		body.put("tag", JsonValues.wrap(tag));
		return post(ApiUrls.ApiEndpoint.REGIST_TAG, body, listener);
	}

	static ApiRequestTask makeDeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
		Map<String, Object> body = device(activity);
		body.put("tag", JsonValues.wrap(tag));
		return post(ApiUrls.ApiEndpoint.DELETE_TAG, body, listener);
	}

	/**
	 * The agreement dialog calls it as (agreed, false, nightMode, false): push, ad push, night
	 * push and night ad push.
	 */
	static ApiRequestTask makeSetPushNotificationRequest(Activity activity, boolean push, boolean adPush, boolean nightPush, boolean nightAdPush, MocaaListener.ApiListener listener) {
		Map<String, Object> body = device(activity);
		// The four flags are sent as JSON booleans. With the agreement dialog's call, is_ad_push
		// and is_night_ad_push are sent as false.
		body.put("is_push", push);
		body.put("is_ad_push", adPush);
		body.put("is_night_push", nightPush);
		body.put("is_night_ad_push", nightAdPush);
		return post(ApiUrls.ApiEndpoint.SET_PUSH_NOTIFICATION, body, listener);
	}

	/**
	 * Keeps this device's push settings under identityKey, the key get-push-notification reads.
	 */
	static ApiRequestTask makeUpdatePushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
		Map<String, Object> body = device(activity);
		body.put("identity_key", JsonValues.wrap(identityKey));
		return post(ApiUrls.ApiEndpoint.UPDATE_PUSH_NOTIFICATION, body, listener);
	}

	/**
	 * Values are read at call time. getUUID creates and stores a UUID if none exists yet. When
	 * getRegistrationId returns null, device_token goes out as JSON null and the key is still
	 * present.
	 */
	private static Map<String, Object> device(Activity activity) {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		Map<String, Object> body = new HashMap<>();
		body.put("service_code", JsonValues.wrap(sdk.getConfig().getServiceCode()));
		body.put("uuid", JsonValues.wrap(MocaaDevice.getUUID(activity)));
		body.put("device_token", JsonValues.wrap(sdk.getPushManager().getRegistrationId()));
		body.put("store_type", JsonValues.wrap(sdk.getConfig().getStoreTypeName()));
		return body;
	}

	private static ApiRequestTask post(ApiUrls.ApiEndpoint endpoint, Map<String, Object> body, MocaaListener.ApiListener listener) {
		// The map is only a builder; the JSONObject made from it is what ApiPostTask sends to the
		// endpoint.
		return new ApiPostTask(endpoint, new JSONObject(body), listener);
	}
}

/*
 * Builds unsent ApiRequestTask objects for the logging endpoints. Session and device logs are
 * assembled here into a JSONObject for ApiPostTask. Game and platform logs are handed to
 * LogRequestTask, whose LogTarget picks the destination. If filling a body throws a JSON error,
 * the error is logged and the request still goes out with the keys set before it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session, device, game and platform logs.
 */
class LogRequestFactory {
    private LogRequestFactory() { }

    /** LOG_SESSION: {service_code, game_account_no, uuid}. Needs no activity (the monitor thread sends it). */
    static ApiRequestTask makeSessionMonitorRequest(MocaaListener.ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(sdk.getConfig().getServiceCode()));
            // Read at call time, so the session log carries the account number the SDK holds when
            // the monitor fires.
            body.put("game_account_no", sdk.getGameAccountNo());
            // Uses the cached UUID because no activity is at hand. Before MocaaDevice.initialize
            // has run, it is null and the key goes out as JSON null.
            body.put("uuid", JsonValues.wrap(MocaaDevice.getCachedUUID()));
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        return new ApiPostTask(ApiUrls.ApiEndpoint.LOG_SESSION, body, listener);
    }

    /** LOG_DEVICE: what the device is, once per initialize. */
    static ApiRequestTask makeDeviceLogRequest(Activity activity, MocaaListener.ApiListener listener) {
        // getUUID reads the preferences and creates a UUID on first run. It also refreshes the
        // cache that the session log reads.
        SdkConfig config = MocaaSDK.getSdk().getConfig();
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(config.getServiceCode()));
            body.put("uuid", JsonValues.wrap(MocaaDevice.getUUID(activity)));
            body.put("os_type", JsonValues.wrap(MocaaDevice.getOSType()));
            body.put("os_version", JsonValues.wrap(MocaaDevice.getOSVersion()));
            body.put("model_name", JsonValues.wrap(MocaaDevice.getModelName()));
            body.put("language_code", JsonValues.wrap(MocaaDevice.getLanguageCode()));
            body.put("country_code", JsonValues.wrap(MocaaDevice.getCountryCode()));
            body.put("timezone", JsonValues.wrap(MocaaDevice.getTimezone()));
            body.put("app_version", JsonValues.wrap(config.getAppVersion()));
            body.put("store_type", JsonValues.wrap(config.getStoreTypeName()));
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        return new ApiPostTask(ApiUrls.ApiEndpoint.LOG_DEVICE, body, listener);
    }

    static ApiRequestTask makeGameLogRequest(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Game, activity, content, primaryCode, secondaryCode, listener);
    }

    /**
     * Two overloads let platform content arrive as a JSONObject or as text. Both pass it to
     * LogRequestTask unchanged.
     */
    static ApiRequestTask makePlatformLogRequest(Activity activity, JSONObject content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, content, primaryCode, secondaryCode, listener);
    }

    static ApiRequestTask makePlatformLogRequest(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, content, primaryCode, secondaryCode, listener);
    }
}

/*
 * Builds, without sending, the request tasks for the service's content endpoints; the caller
 * starts the returned task. Notice and banner requests share one body assembled from the SDK
 * config and the device locale, so both need an initialized SDK with a config.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests for the service's contents: maintenance details, the start-up notice with the config
 * sections, and the banners.
 */
class NoticeRequestFactory {
    private NoticeRequestFactory() { }

    static ApiRequestTask makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new MaintenanceTask(activity, listener);
    }

    /** NOTICE: {service_code, store_type, language_code, country_code, app_version, client_ip}. */
    static ApiRequestTask makeNoticeRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new ApiPostTask(ApiUrls.ApiEndpoint.NOTICE, contentsBody(activity), listener);
    }

    /** BANNER: the same body as the notice. */
    static ApiRequestTask makeBannerRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new ApiPostTask(ApiUrls.ApiEndpoint.BANNER, contentsBody(activity), listener);
    }

    private static JSONObject contentsBody(Activity activity) {
        // getSdk() and its config are used without checks, so calling this before initialize
        // throws a NullPointerException.
        SdkConfig config = MocaaSDK.getSdk().getConfig();
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(config.getServiceCode()));
            body.put("store_type", JsonValues.wrap(config.getStoreTypeName()));
            body.put("language_code", JsonValues.wrap(MocaaDevice.getLanguageCode()));
            body.put("country_code", JsonValues.wrap(MocaaDevice.getCountryCode()));
            body.put("app_version", JsonValues.wrap(config.getAppVersion()));
            body.put("client_ip", JsonValues.wrap(activity != null ? MocaaDevice.getClientIp(activity) : "0.0.0.0"));
        } catch (JSONException e) {
            // A failed put is only logged; the partly built body is still returned and sent.
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        return body;
    }
}

/*
 * Asks the server whether the service is under maintenance and turns the reply into either an API
 * result or an initialize outcome. justCheck posts the request and, for live clients only,
 * rewrites an open maintenance into a 100801 error. check wraps justCheck and maps that result
 * onto the InitializeListener's three arguments.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;

/**
 * The maintenance pre-check: asks MAINTENANCE whether the service is under maintenance. 100801
 * means it is. Only live clients are held to it; alpha and dev builds keep working through a
 * maintenance, so for them the server's answer is passed on as it is.
 */
class MocaaMaintenance {
    static final int UNDER_MAINTENANCE = 100801;

    /**
     * Fixed at construction; it alone decides whether an open maintenance becomes an error.
     */
    private final boolean isLive;

    MocaaMaintenance(boolean isLive) {
        this.isLive = isLive;
    }

    /**
     * For initialize. The listener gets (Success, true, null) when the service is open,
     * (100801, true, message) when it is under maintenance, and for any failure (a transport
     * error, a refused client, an unknown service) the failure's code with (false, null).
     */
    void check(Activity activity, SdkConfig config, final MocaaListener.InitializeListener listener) {
        justCheck(config, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // 100801 must be tested before isSuccess, because justCheck delivers it as an
                // error result; checking isSuccess first would report it as a plain failure with
                // false.
                if (result.getResultCode() == UNDER_MAINTENANCE) {
                    listener.onResult(MocaaResult.resultFromError(UNDER_MAINTENANCE, result.getErrorDescription()), true, result.getErrorDescription());
                } else if (!result.isSuccess()) {
                    listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                } else if (result.getServerReturnCode() != 1) {
                    listener.onResult(MocaaResult.resultFromError(result.getServerReturnCode(), result.getResponse().optString("message")), false, null);
                } else {
                    listener.onResult(MocaaResult.Success, true, null);
                }
            }
        });
    }

    /**
     * Gives 100801 with the maintenance message when a live client meets an open maintenance;
     * every other result as it came.
     */
    void justCheck(SdkConfig config, final MocaaListener.ApiListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(config.getServiceCode()));
            body.put("store_type", JsonValues.wrap(config.getStoreTypeName()));
            // Sent as an empty string rather than left out.
            body.put("params", "");
        } catch (Exception e) {
            // A body that cannot be built fails synchronously with 100103, before any request is
            // made.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
            return;
        }
        new ApiPostTask(ApiUrls.ApiEndpoint.MAINTENANCE, body, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                JSONObject response = result.getResponse();
                // All four conditions must hold. A non-live client with is_open true, or a failed
                // request, passes through unchanged.
                if (isLive && result.isSuccess() && result.getServerReturnCode() == 1 && response.optBoolean("is_open")) {
                    listener.onResult(MocaaApiResult.resultFromError(UNDER_MAINTENANCE, response.optString("message")));
                } else {
                    listener.onResult(result);
                }
            }
        }).request();
    }
}

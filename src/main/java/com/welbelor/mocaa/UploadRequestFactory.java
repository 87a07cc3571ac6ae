/*
 * Builds the POST task that uploads a named data string for the current game account, reading the
 * service code and account number from the SDK singleton.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

class UploadRequestFactory {
    /**
     * The private constructor means only the static factory is used.
     */
    private UploadRequestFactory() { }

    /** UPLOAD_BINARY: {service_code, game_account_no, file_name, data, client_ip}. */
    static ApiRequestTask makeUploadBinaryRequest(Activity activity, String fileName, String data, MocaaListener.ApiListener listener) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        JSONObject body = new JSONObject();
        try {
            body.put("service_code", JsonValues.wrap(sdk.getConfig().getServiceCode()));
            body.put("game_account_no", sdk.getGameAccountNo());
            body.put("file_name", JsonValues.wrap(fileName));
            body.put("data", JsonValues.wrap(data));
            body.put("client_ip", JsonValues.wrap(MocaaDevice.getClientIp(activity)));
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        return new ApiPostTask(ApiUrls.ApiEndpoint.UPLOAD_BINARY, body, listener);
    }
}

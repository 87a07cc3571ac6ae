/*
 * Wraps either a store purchase JSON with code 1, or an error code with an error object, built
 * only through the two factories because the constructor is private. isSuccess checks for code 1,
 * getPurchaseToken reads the purchase's token, and toResultDescription renders whichever part is
 * set.
 */
package com.welbelor.mocaa.result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a store purchase or consume: code 1 with the purchase, or an error code.
 * 100701: the user cancelled or did not pay. 100702: the store or the server refused.
 */
public class MocaaBillingResult {
    public static final int USER_CANCELED = 100701;
    public static final int FAILED = 100702;

    private final int resultCode;
    private final JSONObject purchase;
    private final Object errorObject;

    private MocaaBillingResult(int resultCode, JSONObject purchase, Object errorObject) {
        this.resultCode = resultCode;
        this.purchase = purchase;
        this.errorObject = errorObject;
    }

    /**
     * A store purchase: store_type, product_code, order_code, payload, order_id, purchase_token,
     * and what the server added when it recorded it.
     */
    public static MocaaBillingResult resultFromPurchase(JSONObject purchase) {
        return new MocaaBillingResult(1, purchase, null);
    }

    public static MocaaBillingResult resultFromError(int code, Object errorObject) {
        return new MocaaBillingResult(code, null, errorObject);
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        return resultCode == 1;
    }

    /** The purchase, or null for an error. */
    public JSONObject getPurchase() {
        return purchase;
    }

    /** The store's token of the purchase, the key for consuming it; "" for an error. */
    public String getPurchaseToken() {
        // optString returns "" when purchase_token is missing, so a purchase without that key also
        // yields "" here.
        return purchase != null ? purchase.optString("purchase_token") : "";
    }

    public String toResultDescription() {
        // The code line ends with a newline; for a purchase the text is "ResultCode:1", then
        // "<Purchase>", then the JSON indented by two spaces per level.
        StringBuilder sb = new StringBuilder(String.format("ResultCode:%d\n", resultCode));
        if (purchase != null) {
            // A JSONException from formatting is swallowed, so a description is still returned.
            try {
                sb.append("<Purchase>\n").append(purchase.toString(2)).append("\n");
            } catch (JSONException ignore) {
            }
        }
        if (errorObject != null) {
            sb.append("<Error>\n").append(errorObject.toString());
        }
        return sb.toString();
    }
}

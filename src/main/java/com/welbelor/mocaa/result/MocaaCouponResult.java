/*
 * Carries a coupon page result as a code plus optional JSON, created only through three factories
 * because the constructor is private. The factories give an error code alone, a parsed answer with
 * code 1, or a failed read mapped to 100103. Only code 1 counts as success, and both error
 * factories leave the response null.
 */
package com.welbelor.mocaa.result;

import org.json.JSONObject;

/**
 * What the coupon page answered (the JSON of its "wmp://Coupon#" link), or why there is no
 * answer. Code 1 is success; 100106 means no coupon page is configured.
 */
public class MocaaCouponResult {
	private final int resultCode;
	private final JSONObject response;

	private MocaaCouponResult(int resultCode, JSONObject response) {
		this.resultCode = resultCode;
		this.response = response;
	}

	public static MocaaCouponResult resultFromErrorCode(int code) {
		return new MocaaCouponResult(code, null);
	}

	/** The page's answer, kept as given (the browser lower-cases the link before it gets here). */
	public static MocaaCouponResult resultFromJSONObject(JSONObject json) {
		return new MocaaCouponResult(1, json);
	}

	/** An answer that could not be read: code 100103, as for MocaaResult. */
	public static MocaaCouponResult resultFromException(Exception e) {
		return new MocaaCouponResult(100103, null);
	}

	public int getResultCode() {
		return resultCode;
	}

	public boolean isSuccess() {
		return resultCode == 1;
	}

	/** The coupon page's JSON, or null for an error. */
	public JSONObject getResponse() {
		return response;
	}
}

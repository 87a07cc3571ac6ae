/*
 * Wraps construction of a ProductListTask from an activity and an API result listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ProductQueryFactory {

	public static ProductListTask makeProductQueryRequest(
			Activity activity, MocaaListener.ApiListener listener) {

		return new ProductListTask(activity, listener);
	}
}

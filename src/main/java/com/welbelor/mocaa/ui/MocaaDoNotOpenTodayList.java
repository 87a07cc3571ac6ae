/*
 * Maps each URL to the day it was added, stored as an eight-digit year-month-day string in a
 * private preferences file behind a per-application singleton. addURL stamps the current day.
 * containsURL compares the stamp with today and removes a stale one along the way, so old entries
 * are cleaned up only when they are looked up.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Page URLs the user asked not to see again today, kept per app in SharedPreferences with the
 * local date they were added on. An entry stops counting once the date changes.
 */
class MocaaDoNotOpenTodayList {
	private static final String PREFS = "MocaaDoNotOpenTodayList";

	private static MocaaDoNotOpenTodayList sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	private MocaaDoNotOpenTodayList(Context appContext) {
		mContext = appContext;
		mPrefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static synchronized MocaaDoNotOpenTodayList getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new MocaaDoNotOpenTodayList(appContext);
		}
		return sInstance;
	}

	private static String today() {
		// Locale.US keeps the digits ASCII, and the default time zone decides when the day
		// changes.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/** True only for a URL added today; an entry from an earlier day is dropped. */
	boolean containsURL(String url) {
		if (url == null) {
			return false;
		}
		String day = mPrefs.getString(url, null);
		if (day == null) {
			return false;
		}
		// Any stamp other than today's, whether earlier or later, is treated as stale.
		if (day.equals(today())) {
			return true;
		}
		mPrefs.edit().remove(url).apply();
		return false;
	}

	void addURL(String url) {
		if (url != null) {
			mPrefs.edit().putString(url, today()).apply();
		}
	}
}

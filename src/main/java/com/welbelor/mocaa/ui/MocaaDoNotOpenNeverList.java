/*
 * Stores each URL as a boolean key in a private preferences file and answers membership by reading
 * that key back, all behind a per-application singleton. getInstance must be called first;
 * containsURL and addURL then read and write the same file.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Page URLs the user asked never to see again, kept per app in SharedPreferences. Entries never
 * expire.
 */
class MocaaDoNotOpenNeverList {
	private static final String PREFS = "MocaaDoNotOpenNeverList";

	private static MocaaDoNotOpenNeverList sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	private MocaaDoNotOpenNeverList(Context appContext) {
		mContext = appContext;
		mPrefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application context; a new application (as in a new process) gets a new
	 * one over the same stored list.
	 */
	static synchronized MocaaDoNotOpenNeverList getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The identity comparison rebuilds the instance whenever the application context differs,
		// so a previous context is not kept.
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new MocaaDoNotOpenNeverList(appContext);
		}
		return sInstance;
	}

	/** Matches the URL exactly as it was added. */
	boolean containsURL(String url) {
		return url != null && mPrefs.getBoolean(url, false);
	}

	void addURL(String url) {
		if (url != null) {
			mPrefs.edit().putBoolean(url, true).apply();
		}
	}
}

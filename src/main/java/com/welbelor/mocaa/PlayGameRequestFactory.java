/*
 * Static factories that build the tasks recording a Play Games sign-in or sign-out on the server;
 * each passes its arguments unchanged to the task's constructor and returns the task.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Builds the server records of a Play Games sign-in and sign-out.
 */
public class PlayGameRequestFactory {

	public static PlayGameSignInTask makePlayGameSignInRequest(Activity activity, String appId, String accountId,
			String accessToken, String playerId, String authCode, MocaaListener.ApiListener listener) {
		return new PlayGameSignInTask(activity, appId, accountId, accessToken, playerId, authCode, listener);
	}

	/**
	 * The sign-out record carries only the ids, with no access token or auth code.
	 */
	public static PlayGameSignOutTask makePlayGameSignOutRequest(Activity activity, String appId, String accountId,
			String playerId, MocaaListener.ApiListener listener) {
		return new PlayGameSignOutTask(activity, appId, accountId, playerId, listener);
	}
}

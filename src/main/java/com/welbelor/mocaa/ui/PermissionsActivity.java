/*
 * Requests the three permissions as soon as it is created and finishes with a single result code
 * once the system answers, so the caller sees one outcome for the whole set.
 */
package com.welbelor.mocaa.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for the storage and camera permissions the overlay's file chooser needs, then answers
 * RESULT_OK when all were granted and RESULT_CANCELED otherwise (OverlayManager.onActivityResult).
 */
public class PermissionsActivity extends Activity {
	private static final int REQUEST_PERMISSIONS = 1;
	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request comes back with no results, which counts as refused.
		boolean granted = grantResults.length > 0;
		// One refusal is enough: for results granted, denied, granted, the flag ends false and the
		// answer is RESULT_CANCELED.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}

/*
 * Shows Mocaa API results in a plain alert and manages a single shared blocking progress dialog.
 * The three showApiResult overloads each pass their result's description text to showAlertMessage.
 * startWaitingIndicator and stopWaitingIndicator share the static sDialog, which holds one dialog
 * or none.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaBillingResult;

public class SDKUtils {
    /**
     * Static, so it holds the dialog of whichever activity started the indicator last.
     */
    private static ProgressDialog sDialog;

    public static void showAlertMessage(final Activity activity, final String message) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(message);
        alert.setTitle("Api Result");
        // With a null listener, the Close button only dismisses the alert.
        alert.setPositiveButton("Close", null);
        alert.create().show();
    }

    public static void showApiResult(final Activity activity, final MocaaApiResult apiResult) {
        showAlertMessage(activity, apiResult.toResultDescription());
    }

    public static void showApiResult(final Activity activity, final MocaaAuthResult apiResult) {
        showAlertMessage(activity, apiResult.toResultDescription());
    }

    public static void showApiResult(final Activity activity, final MocaaBillingResult apiResult) {
        showAlertMessage(activity, apiResult.toResultDescription());
    }

    /**
     * The new dialog cannot be cancelled by the user. Only stopWaitingIndicator closes it, or a
     * later start, which first closes the one held in sDialog.
     */
    public static void startWaitingIndicator(final Activity activity) {
        if (null != sDialog) {
            sDialog.cancel();
            sDialog = null;
        }
        sDialog = new ProgressDialog(activity);
        sDialog.setMessage("Please wait...");
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void stopWaitingIndicator() {
        // Calling this when no indicator is open does nothing. Otherwise it cancels the dialog and
        // clears sDialog, so the next start creates a new one.
        if (null == sDialog) {
            return;
        }
        sDialog.cancel();
        sDialog = null;
    }
}

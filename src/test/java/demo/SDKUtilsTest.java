/*
 * Checks that SDKUtils.showApiResult shows a MocaaApiResult's own description in an alert dialog.
 * It also checks that the waiting indicator is one non-cancelable ProgressDialog at a time: a
 * second start closes the first, stop closes the current one, and a stop with none open is
 * allowed.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.welbelor.mocaa.result.MocaaApiResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo's result dialog and waiting indicator. */
@RunWith(RobolectricTestRunner.class)
public class SDKUtilsTest {
    @Test
    public void resultDialogShowsTheDescriptionAndTheIndicatorStopsOnlyItsOwn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The assertion compares with the result's own description, not a fixed text.
        MocaaApiResult result = MocaaApiResult.resultFromErrorCode(100103);
        SDKUtils.showApiResult(activity, result);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(result.toResultDescription(), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        SDKUtils.startWaitingIndicator(activity);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        assertFalse(shadowOf(waiting).isCancelable());
        SDKUtils.startWaitingIndicator(activity);
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(waiting.isShowing()); // a second start closes the first
        SDKUtils.stopWaitingIndicator();
        assertFalse(second.isShowing());
        // A stop with no indicator open must not throw.
        SDKUtils.stopWaitingIndicator();
    }
}

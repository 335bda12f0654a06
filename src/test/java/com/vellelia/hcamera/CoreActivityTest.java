/*
 * Robolectric tests of the confirm and error dialogs and of start-up state. They use two
 * subclasses that record every onConfirmDialogResult call as "requestCode:resultCode" after the
 * real handler has run. Each test begins with StandIn.freshProcess, so the static SharedInfo
 * fields and the backend start reset. Dialogs are answered through StandIn.press, and the recorded
 * list is compared as a whole, so its order matters.
 */
package com.vellelia.hcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vellelia.hcamera.activities.FeedbackActivity;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    /** The real feedback screen, recording the answers that reach it. */
    public static class Feedback extends FeedbackActivity {
        final List<String> answers = new ArrayList<String>();

        @Override
        protected void onConfirmDialogResult(int requestCode, int resultCode) {
            // The real handler runs first, so only calls whose handling returned normally are
            // recorded.
            super.onConfirmDialogResult(requestCode, resultCode);
            answers.add(requestCode + ":" + resultCode);
        }
    }

    public static class Fragments extends CoreFragmentActivity {
        final List<String> answers = new ArrayList<String>();
        int retries;

        /**
         * The empty hooks let the activity be set up without any controller or values, and retry
         * only counts its calls.
         */
        @Override protected void initController() { }
        @Override protected void initValue() { }
        @Override protected void cleanUp() { }
        @Override protected void retry() { retries++; }

        @Override
        protected void onConfirmDialogResult(int requestCode, int resultCode) {
            super.onConfirmDialogResult(requestCode, resultCode);
            answers.add(requestCode + ":" + resultCode);
        }
    }

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    private static void press(int button) {
        // Also checks that pressing the button closed the dialog.
        assertFalse(StandIn.press(button).isShowing());
    }

    /** Every button reports back: positive 111, negative -111, neutral 0. */
    @Test
    public void confirmDialogButtonsReachOnConfirmDialogResult() {
        Feedback act = Robolectric.setupActivity(Feedback.class);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int button : buttons) {
            act.showConfirmDialog("msg", "yes", "no", "later", 7);
            press(button);
        }
        // With this request code a negative answer finishes the activity; the recorded 1:-111
        // shows the code's value is 1.
        act.showConfirmDialog("msg", "yes", "no", null, FeedbackActivity.RC_FEEDBACK_SUCCESS);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
        assertEquals("[7:111, 7:-111, 7:0, 1:-111]", act.answers.toString());

        // A null label hides that button, so negative and neutral become GONE.
        act.showConfirmDialog("msg", "yes", null, null, 8);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /** Offline, checkInternet raises dialog 250; only OK on the error dialog (9) retries. */
    @Test
    public void offlineDialogAndErrorRetry() {
        Fragments act = Robolectric.setupActivity(Fragments.class);
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and none registered, checkInternet sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        act.checkInternet();
        // Positive on the offline dialog is recorded as 250:111 but leaves retries at 0.
        press(DialogInterface.BUTTON_POSITIVE);

        act.showErrorDialog("error");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, act.retries);
        act.showErrorDialog("error");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, act.retries);
        assertEquals("[250:111, 9:-111, 9:111]", act.answers.toString());
    }

    /** Start-up: image loader ready, screen read, a stored MyLife session restored to be checked. */
    @Test
    public void startUpRestoresSession() {
        Context ctx = RuntimeEnvironment.getApplication();
        // These are stored before the activity starts, so its start-up code can copy them into
        // SharedInfo.
        SharedPrefs.setPreference(ctx, "access_token", "tok");
        SharedPrefs.setPreference(ctx, "sso_id", "42");

        Robolectric.setupActivity(Feedback.class);

        // Setting up the activity alone initialises the image loader, measures the screen and
        // restores the token and id, leaving TOKEN_STATUS at 2.
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(SharedInfo.SCREEN_WIDTH > 0);
        assertEquals("tok", SharedInfo.ACCESS_TOKEN);
        assertEquals("42", SharedInfo.SSO_ID);
        assertEquals(2, SharedInfo.TOKEN_STATUS);
    }
}

/*
 * Checks FeedbackActivity's send button in two rounds on one screen. A blank message is refused
 * with an alert and the screen stays open; then a chosen topic with real text is sent, and OK on
 * the success alert closes the screen. Alerts are read through message(), which always takes the
 * latest alert dialog.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Feedback sent to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    private static String message() {
        // String.valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void emptyMessageRefusedThenTopicAndMessageSent() throws Exception {
        StandIn.wifi(true);
        FeedbackActivity act = Robolectric.setupActivity(FeedbackActivity.class);
        EditText text = act.findViewById(R.id.et_feedback_message);
        // Only spaces, so the check must treat whitespace as empty, not just a zero length.
        text.setText("   ");
        act.findViewById(R.id.bt_feedback_send).performClick();
        assertEquals(act.getString(R.string.feedback_empty_string), message());
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(act.isFinishing());

        ((Spinner) act.findViewById(R.id.spinner_feedback_topic)).setSelection(2);
        text.setText("The frames are great");
        act.findViewById(R.id.bt_feedback_send).performClick();
        // The success alert arrives later, so await polls the latest alert's text.
        StandIn.await(() -> message().equals(act.getString(R.string.feedback_send_success)));
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }
}

/*
 * Opens the camera screen seven times in one process and records, for each launch, which dialogs
 * came up ahead of the update prompt. StandIn is told first that version 2.5 exists, so every
 * launch ends with that update dialog, and the loop waits for it before reading the others.
 * Earlier screens are destroyed between launches, so the launch count, not a single screen,
 * decides the ads and the rater. The seventh screen stays open so its update dialog can be
 * accepted and the store intent it starts checked.
 */
package com.vellelia.hcamera.activities;

import static com.vellelia.hcamera.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.vellelia.hcamera.StandIn;
import com.vellelia.trueads.AdsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What each launch of the camera screen brings up. */
@RunWith(RobolectricTestRunner.class)
public class CameraLaunchTest {

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    @Test
    public void updateDialogEveryLaunchAdEveryFifthRaterOnTheSeventh() throws Exception {
        // The second argument is the request body that announces version 2.5.
        StandIn.call("/update", "version=2.5");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.backCamera();

        List<String> shown = new ArrayList<String>();
        CameraPreviewActivity act = null;
        for (int launch = 1; launch <= 7; launch++) {
            // The dialog count before this launch, so only this launch's dialogs are examined.
            int before = ShadowDialog.getShownDialogs().size();
            ActivityController<CameraPreviewActivity> screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
            act = screen.get();
            // Waits until a new dialog has appeared and the latest one is the update alert with
            // exactly this message.
            await(() -> ShadowDialog.getShownDialogs().size() > before
                    && ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && "HCamera 2.5 is available. Update now?".equals(
                            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
            String kinds = "";
            // The sublist ends one before the last, which leaves out the update dialog itself;
            // each other dialog is recorded as "ad" or by its alert title.
            for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size() - 1)) {
                kinds += d instanceof AdsDialog ? "ad " : shadowOf((AlertDialog) d).getTitle() + " ";
            }
            shown.add(kinds + "update");
            // Earlier screens are torn down so the next launch is a new activity, and the seventh
            // is kept in act for the button press.
            if (launch < 7) screen.pause().stop().destroy();
        }
        // Ads show on the fifth launch and the rating prompt on the seventh; every other launch
        // shows only the update.
        assertEquals("[update, update, update, update, ad update, update, Rate HCamera update]", shown.toString());

        // Update opens the store page the stand-in names.
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the update starts an ACTION_VIEW on the app's store page.
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.vellelia.hcamera", store.getDataString());
    }
}

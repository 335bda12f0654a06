/*
 * Drives the contest entry path under Robolectric, handing each screen's started Intent on to the
 * next screen it opens. Each test starts from a fresh process and switches the network with
 * StandIn.wifi before launching. The next helper both asserts which class was started and creates
 * it, so a wrong turn fails at the first wrong screen. A sign-in's result is read back from the
 * username_contest preference, which holds ml or fb followed by the account id.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.Session;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The contest button → AccessBlockingActivity → contest sign-in → the contest screen. */
@RunWith(RobolectricTestRunner.class)
public class ContestEntryTest {

    /** A fresh app process on a device with storage and a back camera. */
    @Before
    public void device() {
        StandIn.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.backCamera();
    }

    @After
    public void unplug() {
        // The back camera registered in device() is cleared here, since ShadowCamera keeps camera
        // info statically and the next test registers it again.
        ShadowCamera.clearCameraInfo();
    }

    /** The launcher starts the app; returns the camera screen it opens. */
    private static CameraPreviewActivity launch() throws Exception {
        // StandIn.launch returns the launcher activity, and its next started Intent opens
        // CameraPreviewActivity; setup() takes that screen through create, start and resume so its
        // buttons can be clicked.
        return Robolectric.buildActivity(CameraPreviewActivity.class,
                shadowOf(StandIn.launch(null)).getNextStartedActivity()).setup().get();
    }

    /** The screen that from started next, created. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent from the shadow's queue, so each started
        // screen can be taken only once; if from started nothing, the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Class names are compared before anything is built, so a wrong screen fails with both
        // names shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void contestButtonSignsInWithMyLifeAndOpensTheContest() throws Exception {
        // Started offline, the app does not know of a launched contest: a dialog, and OK closes.
        StandIn.wifi(false);
        CameraPreviewActivity camera = launch();
        camera.findViewById(R.id.bt_contest).performClick();
        AccessBlockingActivity blocking = next(camera, AccessBlockingActivity.class);
        assertEquals(blocking.getString(R.string.check_contest_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK on the offline dialog must finish the blocking screen and open nothing further.
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(blocking.isFinishing());

        // Online, the contest is launched; without a contest account the sign-in screen opens.
        StandIn.wifi(true);
        // A second launch builds a new camera screen, now with the network on; the offline one is
        // simply left behind.
        camera = launch();
        camera.findViewById(R.id.bt_contest).performClick();
        blocking = next(camera, AccessBlockingActivity.class);
        final LoginContestActivity login = next(blocking, LoginContestActivity.class);
        login.findViewById(R.id.bt_logincontest_mylife).performClick();
        StandIn.signInMyLife(login, "Nok Sai");
        // The sign-in finishes later, so the test waits for login to finish before reading the
        // preference it writes.
        StandIn.await(login::isFinishing);
        assertEquals("ml" + SharedInfo.SSO_ID, SharedPrefs.getPreferenceString(login, "username_contest", ""));
        // Once signed in, login starts the blocking screen again, and this time the blocking
        // screen moves on to the contest screen.
        blocking = next(login, AccessBlockingActivity.class);
        next(blocking, ContestMainFragmentActivity.class);
    }

    /** Facebook sign-in: no user named by the run fails like a cancelled login; the named one is registered. */
    @Test
    public void facebookSignInRegistersTheUserTheRunNames() throws Exception {
        StandIn.wifi(true);
        // A sign-in screen opened earlier to hand its result back leaves this one opening the next screen.
        Robolectric.buildActivity(LoginContestActivity.class, new Intent().putExtra("finished", "finished")).create();
        // This is the screen under test, created after the one built above with the finished
        // extra.
        final LoginContestActivity login = Robolectric.setupActivity(LoginContestActivity.class);
        login.findViewById(R.id.bt_logincontest_facbook).performClick();
        // Idling the main looper lets the queued login attempt run to its end before the session
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(login.isFinishing());

        // A JVM-wide system property, so it stays set for any later test in the same JVM.
        System.setProperty("hcamera.facebook.user", "Ploy Dee");
        login.findViewById(R.id.bt_logincontest_facbook).performClick();
        StandIn.await(login::isFinishing);
        String user = SharedPrefs.getPreferenceString(login, "username_contest", "");
        // Facebook accounts are stored as fb followed by the graph user's id.
        assertEquals("fb" + SharedInfo.graphUser.getId(), user);
        // The profile endpoint is queried with the stored username; the display name shows the
        // account was registered under the Facebook user's name.
        assertTrue(StandIn.call("/profile?username=" + user, null).contains("\"display_name\":\"Ploy Dee\""));
        assertEquals(AccessBlockingActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** A registration that fails (the MyLife picture is gone): a toast, and the screen takes taps again. */
    @Test
    public void failedRegistrationFreesTheScreen() throws Exception {
        LoginContestActivity login = Robolectric.setupActivity(LoginContestActivity.class);
        login.findViewById(R.id.bt_logincontest_mylife).performClick();
        SharedInfo.TOKEN_STATUS = 1; // signed in on MyLife's screen
        // The result for the sign-in screen that login started is fed back with code 200 and a
        // pathpic extra pointing at a server picture path.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 200,
                new Intent().putExtra("pathpic", SharedInfo.SERVER + "/profile/picture/gone"));
        // The toast arrives later, so await polls until one exists.
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.ERROR_CONTEST_IO), ShadowToast.getTextOfLatestToast());
        // The latest dialog must no longer be showing once registration has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

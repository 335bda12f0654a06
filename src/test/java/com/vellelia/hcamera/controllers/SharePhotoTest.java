/*
 * Drives the share flow end to end: openShare writes a JPEG through SavingMedia, opens
 * PhotoEditActivity on it, taps Save & share and builds SharePhotoNewActivity from the intent the
 * editor started. The tests then tap share buttons and read toasts, dialog messages, preferences
 * and StandIn.call answers to see which path a share took. The device state set up in device,
 * wifi, mounted storage, an operator name and a location fix, is shared by all tests, and
 * freshProcess runs before and after each. Taps go through tap, which drains the main looper; work
 * that answers later is waited for with StandIn.await.
 */
package com.vellelia.hcamera.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.activities.LearnMoreActivity;
import com.vellelia.hcamera.activities.PhotoEditActivity;
import com.vellelia.hcamera.activities.SettingsActivity;
import com.vellelia.hcamera.activities.SharePhotoNewActivity;
import com.vellelia.hcamera.utils.SavingMedia;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Save & share → the share screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharePhotoTest {

    /**
     * The application context, used both for preferences and for the system services shadowed in
     * device.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A fresh app process: no MyLife or Facebook session in memory (also for the tests after these). */
    @Before
    @After
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /** A device with wifi, storage, a carrier and a location fix. */
    @Before
    public void device() throws Exception {
        StandIn.wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TrueMove H");
        // These coordinates are what the contest entry later stores as Bangkok, Thailand.
        Location bangkok = new Location(LocationManager.GPS_PROVIDER);
        bangkok.setLatitude(13.74);
        bangkok.setLongitude(100.52);
        bangkok.setTime(System.currentTimeMillis());
        ShadowLocationManager location = shadowOf(ctx.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.simulateLocation(bangkok);
    }

    /** The camera's photo opened in the editor as the camera opens it; the editor's Save & share opens the share screen. */
    private SharePhotoNewActivity openShare() throws Exception {
        // A 640x480 JPEG is written where the app puts new media, so the editor opens a real file.
        File photo = SavingMedia.getOutputMediaFile(1);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, new Intent(ctx, PhotoEditActivity.class)
                .putExtra("image_path", photo.getPath()).putExtra("frame_index", 0).putExtra("ratio", 11)).setup().get();
        // The editor shows a dialog while it loads the photo; waiting until it closes keeps the
        // Save & share tap from landing mid-load.
        StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(editor).clearNextStartedActivities(); // one list for the app: it still holds the start's camera
        tap(editor, R.id.bt_save_share);
        // The share screen is started later than the tap, so the wait holds until an intent is
        // queued.
        StandIn.await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SharePhotoNewActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    }

    private static String latestToast() {
        // Draining the looper first lets a toast posted by the last tap show before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void tap(Activity act, int id) {
        act.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareToFacebookAndEnterTheContest() throws Exception {
        // The subscriber number is set before launch so the start's number lookup finds it.
        StandIn.setSubscriber("66812345678");
        // The app's start asks the stand-in whether a contest runs and reads the line's number.
        StandIn.launch(null);
        // Both preferences are written by the app's start; the wait covers them in either order.
        StandIn.await(() -> SharedPrefs.getPreferenceBoolean(ctx, "isperiod", false)
                && SharedPrefs.getPreferenceString(ctx, "msisdn", "").length() > 0);

        // A stored MyLife token that the server no longer knows: Facebook needs none.
        SharedPrefs.setPreference(ctx, "access_token", "expired");
        // The expired token is stored before the share screen opens, so the screen starts with it.
        final SharePhotoNewActivity share = openShare();
        // The current contest's banner opens the contest page.
        StandIn.await(() -> {
            // The tap is repeated inside the wait because the banner starts the page only once the
            // contest data has arrived.
            tap(share, R.id.iv_current_contest);
            return shadowOf(share).peekNextStartedActivity() != null;
        });
        Intent page = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The opened URL must be the one the contest call returns, compared as its quoted url
        // field.
        assertTrue(StandIn.call("/contest/current", null).contains("\"url\":\"" + page.getDataString() + "\""));
        tap(share, R.id.iv_mylife_learn_more);
        assertEquals(LearnMoreActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

        tap(share, R.id.bt_share);
        // With no network connected the share is refused before the caption is even checked.
        assertEquals("Please connect social setting", latestToast());

        // Facebook sign-in of the user the run names; it also opens a contest account for that user.
        System.setProperty("hcamera.facebook.user", "Fay Lin");
        tap(share, R.id.bt_share_facebook);
        // A contest username starting with fb shows the Facebook sign-in also opened the contest
        // account.
        StandIn.await(() -> SharedPrefs.getPreferenceString(ctx, "username_contest", "").startsWith("fb"));
        tap(share, R.id.bt_share);
        assertEquals("Please enter your caption", latestToast());
        ((EditText) share.findViewById(R.id.edt_caption)).setText("Blue hour");
        // The current dialog is kept so awaitMessage waits for a newer one, not the one already on
        // screen.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(share, R.id.bt_share);
        assertEquals(share.getString(R.string.sharecomplete), awaitMessage(before));
        // This dialog becomes the baseline for the contest share's awaitMessage below.
        final AlertDialog shared = ShadowAlertDialog.getLatestAlertDialog();
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(share.isFinishing());

        // The next photo goes to the contest: the entry is stored with the province of the location.
        // Facebook sharing left on by an earlier screen: one tap turns it off.
        SharedPrefs.setPreference(ctx, SharedInfo.state_facebook, true);
        final SharePhotoNewActivity contest = openShare();
        // The preference set through SharedInfo.state_facebook is true, and one tap must leave
        // facebook_on false.
        tap(contest, R.id.bt_share_facebook);
        assertFalse(SharedPrefs.getPreferenceBoolean(ctx, "facebook_on", true));
        tap(contest, R.id.img_enable_contest);
        ((EditText) contest.findViewById(R.id.edt_caption)).setText("Night market");
        tap(contest, R.id.bt_share);
        assertEquals(contest.getString(R.string.sharecomplete), awaitMessage(shared));
        StandIn.press(DialogInterface.BUTTON_POSITIVE);
        // The screen started after the OK carries isContest, showing this share went to the
        // contest.
        assertTrue(shadowOf(contest).getNextStartedActivity().getBooleanExtra("isContest", false));
        String user = SharedPrefs.getPreferenceString(ctx, "username_contest", "");
        String mine = StandIn.call("/contest/entries/mine%7Chcamera?username=" + user, null);
        // The entry list is passed as the failure message, so a mismatch shows what was stored.
        assertTrue(mine, mine.contains("\"caption\":\"Night market\"") && mine.contains("Bangkok, Thailand"));
        // The new entry must also be listed among the live entries, not only the user's own.
        assertTrue(StandIn.call("/contest/entries/live%7Chcamera", null).contains("\"caption\":\"Night market\""));
    }

    /** MyLife share of a signed-in user: each answer of the stand-in gets its own dialog. */
    @Test
    public void myLifeShareAnswersGetTheirDialogs() throws Exception {
        StandIn.launch(null);
        SharePhotoNewActivity share = openShare();
        tap(share, R.id.bt_share_truelife);
        StandIn.signInMyLife(share, "Mai Chan");
        // The wait also needs the sign-in's dialog closed, so the taps below do not land on it.
        StandIn.await(() -> SharedPrefs.getPreferenceString(ctx, "username_contest", "").startsWith("ml")
                && !ShadowDialog.getLatestDialog().isShowing());
        // The new contest account switched the running contest on; the user leaves it out.
        tap(share, R.id.img_enable_contest);
        ((EditText) share.findViewById(R.id.edt_caption)).setText("Temple");

        // 401 while the carrier knows no number of this line: use the mobile network.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        tap(share, R.id.bt_share);
        // With no subscriber set yet, the share is answered with the turn_on_3g message.
        assertEquals(share.getString(R.string.turn_on_3g), awaitMessage(last));

        // 200 with the line's number, which the app then keeps; a later 401 is "not TrueH".
        StandIn.setSubscriber("66811112222");
        last = ShadowAlertDialog.getLatestAlertDialog();
        tap(share, R.id.bt_share);
        // With a number known the share completes, and the number is kept for the next shares.
        assertEquals(share.getString(R.string.complete_200), awaitMessage(last));
        // An empty subscriber makes the carrier know no number again, and the kept number then
        // yields not_trueh_401_402 instead of turn_on_3g.
        StandIn.setSubscriber("");
        last = ShadowAlertDialog.getLatestAlertDialog();
        tap(share, R.id.bt_share);
        assertEquals(share.getString(R.string.not_trueh_401_402), awaitMessage(last));

        // The photo was deleted meanwhile: the server refuses a share without one.
        new File(share.getIntent().getStringExtra("image_path")).delete();
        last = ShadowAlertDialog.getLatestAlertDialog();
        tap(share, R.id.bt_share);
        assertEquals(share.getString(R.string.bad_request_400), awaitMessage(last));
    }

    /** Signed in, the user leaves MyLife's screen with back before its profile comes: no data, the account opens all the same. */
    @Test
    public void myLifeLeftWithBackStillOpensTheContestAccount() throws Exception {
        StandIn.launch(null);
        SharePhotoNewActivity share = openShare();
        tap(share, R.id.bt_share_truelife);
        // The request is kept so the settings screen's result can be handed back to the share
        // screen.
        ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        WebView page = (WebView) settings.findViewById(R.id.webview);
        // The login answer arrives, then back is pressed at once, before the profile has loaded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://" + StandIn.call("/accounts/login", "username=Mai Chan"));
        settings.onBackPressed();
        // Even a result without profile data must lead the share screen to open the ml contest
        // account.
        shadowOf(share).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        StandIn.await(() -> SharedPrefs.getPreferenceString(ctx, "username_contest", "").startsWith("ml")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The message of the next dialog after before that is not a progress dialog. */
    private static String awaitMessage(final AlertDialog before) throws InterruptedException {
        // ProgressDialog extends AlertDialog and can be the latest one, so it is skipped until a
        // message dialog follows.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

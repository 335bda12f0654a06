/*
 * Drives the about screen of a registered contest user from start to logout in one test, with each
 * block relying on the state the block before it left. A fresh contest account is registered
 * first. The test then checks the screen's text and picture, its email, phone and feedback
 * buttons, and a full round trip through UpdateInfoActivity whose result is handed back to the
 * about screen. Logout comes last. The pixel helper lets the assertions tell which picture an
 * image view is showing.
 */
package com.vellelia.hcamera.activities;

import static com.vellelia.hcamera.StandIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The about screen of a contest user against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * The Robolectric application, used to register the account and later to read the stored
     * contest username after logout.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The centre pixel of the picture an image view shows; 0 while it shows none from a bitmap. */
    static int pixel(ImageView view) {
        // Only a BitmapDrawable exposes a bitmap to sample, so any other drawable counts as no
        // picture.
        Drawable d = view.getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        // The centre is sampled so edge artefacts of scaling or JPEG do not matter, and 0 has
        // alpha 0, so it can never equal an opaque colour such as 0xFF000039.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Before
    public void freshProcess() {
        // Runs before every test so this test's registration and preferences do not meet state
        // left by another test.
        StandIn.freshProcess();
    }

    @Test
    public void aboutScreen() throws Exception {
        StandIn.wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs every AsyncTask inline on the thread that executes it, so task results are
        // delivered without waiting on a worker pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The nanoTime suffix gives each run a username that no earlier registration on the
        // backend already holds.
        String name = "fb" + System.nanoTime();
        RegisterContestParser.registerContest(ctx, name, "Bo", "Chan", SharedInfo.SERVER + "/9/picture?type=large");

        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its loading has begun.
        AboutActivity act = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) act.findViewById(R.id.tv_about_version)).getText().toString());
        TextView displayName = act.findViewById(R.id.tv_info_displayname);
        ImageView picture = act.findViewById(R.id.iv_info_displaypicture);
        // The registration's Facebook picture (the stand-in's avatar for user 9) is the contest picture.
        await(() -> displayName.getText().toString().equals("Bo Chan") && pixel(picture) == 0xFF000039);

        // Email, phone and feedback.
        TextView email = act.findViewById(R.id.tv_email);
        email.performClick();
        // The email row starts a chooser, so the ACTION_SEND it offers is read from the chooser's
        // EXTRA_INTENT rather than from the started intent itself.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The address list must be exactly the one address the row shows.
        assertArrayEquals(new String[] {email.getText().toString()}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        TextView tel = act.findViewById(R.id.tv_tel);
        tel.performClick();
        // The phone row places the call directly with ACTION_CALL on a tel: URI built from the
        // shown number.
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + tel.getText(), call.getDataString());
        act.findViewById(R.id.bt_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Update info: a picture picked, then reset, sends nothing; a new name and a cropped picture
        // from the gallery do, result back to this screen.
        act.findViewById(R.id.bt_update_info).performClick();
        // The update screen is started for a result, and this request intent is kept so the result
        // can later be delivered under it.
        Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
        // Built from the about screen's intent, the update screen must show the current display
        // name in its field.
        UpdateInfoActivity update = Robolectric.buildActivity(UpdateInfoActivity.class, edit).setup().get();
        EditText nameField = update.findViewById(R.id.et_info_displayname);
        assertEquals("Bo Chan", nameField.getText().toString());
        // Two picks: the first is reset before submitting, and the second is kept for the final
        // submit.
        for (int pick = 0; pick < 2; pick++) {
            update.findViewById(R.id.bt_gallery_update).performClick();
            Intent crop = shadowOf(update).getNextStartedActivityForResult().intent;
            // The crop request names the file the crop app should write, and the test plays that
            // app by writing a 300x300 red JPEG there.
            Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                red.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // Returns RESULT_OK with the same output URI, as the crop app would.
            shadowOf(update).receiveResult(crop, android.app.Activity.RESULT_OK,
                    new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
            if (pick == 0) {
                update.findViewById(R.id.bt_reset_info_update).performClick();
                update.findViewById(R.id.bt_submit_info_update).performClick();
                // Idling the main looper runs whatever the submit posted before finishing is
                // checked.
                shadowOf(Looper.getMainLooper()).idle();
                // Once the picked picture is reset and the name is unchanged, there is nothing to
                // send, so the update screen stays open.
                assertFalse(update.isFinishing());
            }
        }
        nameField.setText("Bo at the beach");
        update.findViewById(R.id.bt_submit_info_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a new name and the second cropped picture, the submit completes and the update
        // screen finishes.
        assertTrue(update.isFinishing());
        // The update screen's result code and intent go back to the about screen under the
        // original request, and the about screen must show the new name from it.
        shadowOf(act).receiveResult(edit, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        assertEquals("Bo at the beach", displayName.getText().toString());
        // The profile is read from the backend directly, with no request body.
        String profile = StandIn.call("/profile?username=" + name, null);
        // The profile text doubles as the failure message, so a failed check shows what the
        // backend holds.
        assertTrue(profile, profile.contains("Bo at the beach") && profile.contains("?v=2"));
        // The red channel only has to pass 200, which allows for JPEG rounding of pure red.
        await(() -> Color.red(pixel(picture)) > 200);

        // Logout of everything: the accounts are forgotten and the camera comes back.
        act.findViewById(R.id.bt_logout_all).performClick();
        // Advances the main looper's clock 1300 ms so work the logout posts with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // The default "x" makes a missing key fail the check, so the key has to be present and
        // empty.
        assertEquals("", SharedPrefs.getPreferenceString(ctx, "username_contest", "x"));
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        // A new about screen opened after logout must offer the login button again.
        assertNotNull(Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.bt_info_login));
    }
}

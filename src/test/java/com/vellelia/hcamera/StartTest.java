/*
 * Robolectric run of the app's launch path. A device is set up with storage, a back camera, a
 * media player and wifi, and CheckSystemActivity is started with the launcher intent. launch then
 * follows every activity each screen starts, pausing the previous screen, stopping it, and
 * destroying it if it is finishing. AsyncTasks go through a counting single-thread executor, so
 * settle can wait until all background work and its main-thread results are done. The tests then
 * check the screen reached, the files extracted under media(), the stored preferences and the log,
 * across repeated launches within one test.
 */
package com.vellelia.hcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.activities.CheckSystemActivity;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start command (README "Start"): the launcher's part in Robolectric. It sends MAIN/LAUNCHER to
 * CheckSystemActivity on a device with one back camera, follows the activities started until the
 * first screen settles, prints that screen and writes its PNG to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /** What the device holds: one back camera, a player for any sound, wifi and, unless told otherwise, mounted storage. */
    private static void device(boolean storage) {
        // Removed storage drives the insert-SD path.
        ShadowEnvironment.setExternalStorageState(storage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        StandIn.backCamera();
        // Every media source reports a duration of 300 ms and no preparation delay, so any sound
        // the app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        StandIn.wifi(true);
    }

    /** Runs the AsyncTasks one at a time, as AsyncTask's serial executor does, counting those not done. */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * A single thread gives the serial order. The thread is a daemon, so a task still running
     * never keeps the JVM from exiting. Being static, it is shared by every test and launch.
     */
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });

    /** Idles the main looper until no AsyncTask is left to run; fails after 20 s. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The second idle and recheck are needed because a finished task posts its result to
            // the main looper, and handling that result may submit another task that the first
            // check could not yet see.
            if (pending.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pending.get() == 0) {
                    return;
                }
            }
            // 200 rounds of 100 ms give the 20 s limit.
            Thread.sleep(100);
        }
        throw new AssertionError(pending.get() + " AsyncTasks still to run after 20 s");
    }

    /** Launches the app and follows each started activity; returns the screen it settles on. */
    private static Activity launch() throws Exception {
        // The executor is set on each launch. pending is raised before the task is queued, so
        // settle never misses a task that has not started yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still counts as done and
                    // settle does not wait forever.
                    pending.decrementAndGet();
                }
            });
        });
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CheckSystemActivity.class.getName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(CheckSystemActivity.class, main).setup();
        settle();
        // getNextStartedActivity consumes each intent, so every started activity is followed once;
        // the loop ends on a screen that started nothing.
        for (Intent next; (next = shadowOf(screen.get()).getNextStartedActivity()) != null; settle()) {
            // Pauses the old screen, creates and resumes the new one, then stops the old one, the
            // order the platform uses when one activity starts another.
            ActivityController<? extends Activity> previous = screen.pause();
            // Each started intent must name its component explicitly, or getComponent returns
            // null.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            previous.stop();
            if (previous.get().isFinishing()) {
                // Only finishing screens are destroyed; the others stay stopped, as in a back
                // stack.
                previous.destroy();
            }
        }
        return screen.get();
    }

    private static void writePng(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        // setup has already laid out the decor view, so its width and height are not 0.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Creates target/ if it does not exist yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The launcher reaches the camera screen with the assets set up and the contest known. */
    @Test
    public void launcherReachesTheCameraScreen() throws Exception {
        device(true);
        Activity screen = launch();
        File png = new File("target", "start-screen.png");
        writePng(screen, png);
        System.out.println("Start: reached " + screen.getClass().getName() + " (screenshot " + png + ")");

        assertTrue(screen instanceof CameraPreviewActivity);
        // Stickers and both frame ratios, thumbnails included, must have been extracted into
        // media().
        File media = media();
        assertTrue(new File(media, "stickers/Basic/circle.png").isFile());
        assertTrue(new File(media, "frames/Frame_1x1/Frame_01.png").isFile());
        assertTrue(new File(media, "frames/Frame_4x3/thumb/Frame_02.png").isFile());
        // These are the flags the first launch leaves behind: launched and isperiod set, and
        // isFirstLaunch set to false.
        assertTrue(SharedPrefs.getPreferenceBoolean(ctx, "launched", false));
        assertTrue(SharedPrefs.getPreferenceBoolean(ctx, "isperiod", false));
        assertFalse(SharedPrefs.getPreferenceBoolean(ctx, "isFirstLaunch", true));
        // The frame picker is built: the none frame and the two extracted ones of each ratio.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager_frames)).getAdapter().getCount());
        assertEquals(3, SharedInfo.frameItems11.size());
        assertEquals(3, SharedInfo.frameItems43.size());
    }

    /**
     * A known subscriber's number is stored and sent to the stat log; later launches log the stored
     * number, and set up the assets again only after an update to a higher versionName.
     */
    @Test
    public void knownNumberIsLoggedAndSetupRunsOnFirstLaunchAndUpdate() throws Exception {
        device(true);
        // A gallery app the device has installed is preset for the gallery thumbnail.
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.android.gallery3d";
        shadowOf(ctx.getPackageManager()).installPackage(gallery);
        // The carrier lookup now answers this number, so the first launch finds a known
        // subscriber.
        StandIn.setSubscriber("66812345678");
        launch();
        assertEquals("66812345678", SharedPrefs.getPreferenceString(ctx, "msisdn", ""));
        // The first launch's log shows the number was sent and answered with code 200.
        assertTrue(logged("HCamera:NetworkUtility", "\"code\":200"));
        assertEquals("com.android.gallery3d.app.GalleryActivity", SharedPrefs.getPreferenceString(ctx, "gallery_classname", ""));
        // An extra file in the extracted frames shows whether a later launch sets the assets up
        // again.
        File added = new File(media(), "frames/Frame_1x1/Frame_03.png");
        assertTrue(added.createNewFile());

        // The log is cleared, so the next check only matches lines from the second launch.
        ShadowLog.clear();
        assertTrue(launch() instanceof CameraPreviewActivity);
        // With the same versionName there is no second setup: the extra file survives, and the
        // stored number is logged.
        assertTrue(added.exists());
        assertTrue(logged("FlurryStandIn", "user id 66812345678"));

        // Raising the installed versionName makes the next launch redo the setup. That setup
        // removes the extra file, extracts the frames again and stores the new version.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.1";
        assertTrue(launch() instanceof CameraPreviewActivity);
        assertFalse(added.exists());
        assertTrue(new File(media(), "frames/Frame_1x1/Frame_01.png").isFile());
        assertEquals("1.1", SharedPrefs.getPreferenceString(ctx, "version", ""));
    }

    private File media() {
        // Extracted assets live in an HCamera folder under the app's external Downloads directory.
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "HCamera");
    }

    private static boolean logged(String tag, String text) {
        // True when any message logged under tag contains text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Without external storage: the insert-SD dialog, then the entry screen finishes. */
    @Test
    public void withoutStorageAsksForTheCardAndFinishes() throws Exception {
        device(false);
        Activity screen = launch();
        // Nothing was started, so launch returns the entry screen itself, still showing its
        // dialog.
        assertTrue(screen instanceof CheckSystemActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(R.string.insert_sdcard), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        StandIn.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Confirming finishes the entry screen without starting any other activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

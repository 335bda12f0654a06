/*
 * Tests the camera screen against a shadowed camera, DeviceCamera, which returns real 640x480
 * JPEGs in a fixed colour order so each saved photo can be traced to its shot. A test first
 * describes the device with device(), gets the camera screen's intent by launching
 * CheckSystemActivity through start(), and builds the screen with open(). Every shot follows the
 * same order: press the shutter, call focused() to deliver a successful autofocus, then settle()
 * so saving and thumbnail work complete. DeviceCamera's static shot counter and busy flag are
 * shared by all tests; device() resets the counter and unplugCameras() clears the flag and the
 * camera list after each test.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/** The camera screen, reached from the app's start on a device with a camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewActivityTest.DeviceCamera.class)
public class CameraPreviewActivityTest {

    /**
     * The device's camera: Robolectric's, taking real 640x480 JPEGs, with flash, zoom 0..30 and focus
     * areas, which, as on a device, take effect when the parameters are set.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Shot n is filled with COLOURS[n % 3]: the first is blue, the second green, the third
         * red, then blue again.
         */
        static final int[] COLOURS = {Color.BLUE, Color.GREEN, Color.RED};
        /**
         * Counts pictures taken since device() last reset it, and also picks each shot's colour.
         */
        static int shots;
        /**
         * While true, open() throws as a device does when the camera is held elsewhere;
         * unplugCameras() clears it after each test.
         */
        static boolean busy;
        @RealObject Camera camera;
        /**
         * The areas from the last setParameters call; null if it was never called or the
         * parameters set carried no focus areas.
         */
        List<Camera.Area> focusAreas;

        /** Fails, as a device's does, while another app holds it. */
        @Implementation
        protected static Camera open(int id) {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // Saved after the base shadow stores the parameters, so a test can read where the
            // screen asked the camera to focus.
            super.setParameters(params);
            focusAreas = params.getFocusAreas();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // Capabilities are filled in only when they are missing, because unflattening again
            // would put zoom back to 0 over a level the screen has set.
            if (!params.isZoomSupported()) {
                params.unflatten("zoom-supported=true;max-zoom=30;zoom=0");
                ShadowParameters shadow = Shadow.extract(params);
                shadow.setSupportedFlashModes("auto", "on", "off");
                shadow.setSupportedFocusModes("auto");
                // One metering area is what lets a screen offer tap to focus on these parameters.
                shadow.setMaxNumMeteringAreas(1);
            }
            return params;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            // Each shot is a single flat colour, so any pixel of the saved file shows which shot
            // produced it.
            picture.eraseColor(COLOURS[shots++ % 3]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // The shutter callback runs before the JPEG callback, in a device's order; both run
            // synchronously inside takePicture.
            shutter.onShutter();
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    /**
     * The CheckSystemActivity most recently launched by start(); tests use its files directory and
     * content resolver, and deliver the final capture result back to it.
     */
    static CheckSystemActivity checkSystem;

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /** Mounted storage with freeMb free, autofocus, flash, sound and a back camera. */
    private static void device(int freeMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage(freeMb);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Resets the colour cycle so each test's first shot is blue.
        DeviceCamera.shots = 0;
        // Every media source reports a 300 ms length and no preparation delay, so any sound the
        // screen plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    private static void storage(int freeMb) {
        // Robolectric's StatFs blocks are 4096 bytes, so 256 blocks make one megabyte: storage(4)
        // reports 1024 free blocks, which is 4 MB of a 100 MB volume.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100 * 256, freeMb * 256, freeMb * 256);
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The id given here is the one Camera.open must be called with to get this camera.
        ShadowCamera.addCameraInfo(id, info);
    }

    @After
    public void unplugCameras() {
        // Cameras and the busy flag are static, so they are cleared here to keep them out of the
        // next test.
        ShadowCamera.clearCameraInfo();
        DeviceCamera.busy = false;
    }

    /** Idles the main looper until no AsyncTask has run for 150 ms; fails after 10 s. */
    private static void settle() throws InterruptedException {
        // The shared AsyncTask pool is cast so its active count and queue can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet counts idle checks in a row: three at 50 ms apart make the 150 ms quiet period,
        // and i caps the loop at 200 passes, that is 10 s.
        for (int quiet = 0, i = 0; quiet < 3; i++) {
            if (i == 200) throw new AssertionError("AsyncTasks still running after 10 s");
            // The looper is idled before each check so results that start further tasks are run
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            // Any running or queued task sets quiet back to 0, so the 150 ms must be unbroken.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // One more idle runs whatever the last task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends start to CheckSystemActivity and returns the camera screen's intent that it starts. */
    private static Intent start(Intent start) throws Exception {
        checkSystem = StandIn.launch(start);
        // The camera screen's intent as CheckSystemActivity started it, extras included.
        return shadowOf(checkSystem).getNextStartedActivity();
    }

    private static ActivityController<CameraPreviewActivity> open(Intent intent) throws Exception {
        // Built from CheckSystemActivity's intent, then settle() waits out the screen's start-up
        // background work.
        ActivityController<CameraPreviewActivity> screen = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
        settle();
        return screen;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; only the action and the position matter to the views under
        // test.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void focused(CameraPreviewActivity act) {
        // Delivers a successful autofocus to the callback the screen passed to autoFocus, on the
        // camera it holds now.
        shadowOf(act.getCamera()).invokeAutoFocusCallback(true, act.getCamera());
    }

    /** Same colour, give or take the JPEG's rounding. */
    private static boolean near(int pixel, int colour) {
        // Keeps the top three bits of each colour channel and drops alpha: pure blue and a decoded
        // 0xFF0203FD both mask to 0x0000E0.
        return (pixel & 0xe0e0e0) == (colour & 0xe0e0e0);
    }

    /** Waits until the gallery thumbnail shows a picture of that colour. */
    private static void thumbnailShows(Activity act, int colour) throws InterruptedException {
        ImageView thumb = (ImageView) act.findViewById(R.id.iv_gallery_thumb);
        // Polls until the thumbnail holds a bitmap whose pixel at (10, 10) is near the colour,
        // since the thumbnail is loaded in the background.
        StandIn.await(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null
                && near(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(10, 10), colour));
    }

    private static String newestPhoto() {
        // At least one photo must already be saved in Pictures/HCamera for this to return.
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HCamera").listFiles();
        Arrays.sort(photos); // by name: IMG_<time to the millisecond>.jpg
        return photos[photos.length - 1].getPath();
    }

    private static int orientation(String photo) throws Exception {
        // 0 is returned when the file has no orientation tag.
        return new ExifInterface(photo).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    /** Opens the frame picker, swipes to page p, taps its item slot and returns the page. */
    private static View pickFrame(Activity act, int p, int slot) {
        act.findViewById(R.id.bt_frame_preview).performClick();
        ViewPager pager = (ViewPager) act.findViewById(R.id.pager_frames);
        // Jumps to the page without animation, and the following second of looper time lets layout
        // finish.
        pager.setCurrentItem(p, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager children are not kept in page order, so the shown page is the child whose
            // left edge matches the scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                item(pager.getChildAt(i), slot).performClick();
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no frame page shown at " + pager.getScrollX() + " after swiping to page " + p);
    }

    private static View item(View page, int slot) {
        // The slot's view is looked up by name: slot 3 is iv_item_3 on that page.
        return page.findViewById(page.getResources().getIdentifier("iv_item_" + slot, "id", page.getContext().getPackageName()));
    }

    private static Bitmap frame(Activity act) {
        // The picture the screen currently overlays as its frame.
        return ((BitmapDrawable) ((ImageView) act.findViewById(R.id.iv_frame)).getDrawable()).getBitmap();
    }

    /** A long press shoots and opens the editor with frame and ratio; the shutter button saves at once. */
    @Test
    public void longPressOpensTheEditorAndShutterSaves() throws Exception {
        // 100 MB free is enough that the low-storage dialog never appears.
        device(100);
        CameraPreviewActivity act = open(start(new Intent(Intent.ACTION_MAIN))).get();
        // Page 0, slot 1 picks frame index 1, which the editor intent later carries.
        pickFrame(act, 0, 1);
        // One press turns the default square ratio into 4:3, passed to the editor as 43.
        act.findViewById(R.id.bt_ratio).performClick();

        touch(act.findViewById(R.id.fl_camera_surfaceview), MotionEvent.ACTION_DOWN, 100, 100);
        // The finger is held 2300 ms of looper time, long enough for the long press to shoot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        // Lifting the finger after the long press is no tap to focus as well.
        touch(act.findViewById(R.id.fl_camera_surfaceview), MotionEvent.ACTION_UP, 100, 100);
        // No focus areas were set, so lifting the finger did not also tap to focus.
        assertNull(((DeviceCamera) Shadow.extract(act.getCamera())).focusAreas);
        focused(act);
        // The autofocus result lets the long-press shot go ahead, and settle() waits for the file
        // to be saved.
        settle();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        String photo = edit.getStringExtra("image_path");
        // Back-camera photos carry a 90 degree orientation tag; front-camera ones later carry 270.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(photo));
        // The first shot is blue, checked at the centre of the 640x480 picture.
        assertTrue(near(BitmapFactory.decodeFile(photo).getPixel(320, 240), Color.BLUE));
        // The new photo has to be handed to the media scanner so it appears in the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo));
        assertEquals(1, edit.getIntExtra("frame_index", -1));
        assertEquals(43, edit.getIntExtra("ratio", -1));
        thumbnailShows(act, Color.BLUE);

        act.findViewById(R.id.bt_take_photo).performClick();
        focused(act);
        settle();
        // The shutter button opens no editor, and the preview is running again for the next shot.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(shadowOf(act.getCamera()).isPreviewing());
        // The second shot is green, so the newest photo must be green.
        assertTrue(near(BitmapFactory.decodeFile(newestPhoto()).getPixel(320, 240), Color.GREEN));
        thumbnailShows(act, Color.GREEN);
    }

    /** Flash, camera switch, frames in pages of nine, ratio, zoom, tap to focus, gallery app. */
    @Test
    public void cameraControls() throws Exception {
        device(100);
        // A front camera at id 1 makes the flip button switch between two cameras.
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.android.gallery3d";
        // Installing this package gives the thumbnail click a gallery app to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gallery);
        // start() runs first so checkSystem exists and its external files directory can be found.
        Intent intent = start(new Intent(Intent.ACTION_MAIN));
        // Ten square frames downloaded from the shop.
        File frames = new File(checkSystem.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "HCamera/frames");
        File shop = new File(frames, "1700000000-Shop/Frame_1x1");
        shop.mkdirs();
        for (int i = 10; i < 20; i++) {
            // Frame_01 is copied ten times into a shop folder, F10 to F19; with the built-in
            // square frames that makes 13.
            Files.copy(new File(frames, "Frame_1x1/Frame_01.png").toPath(), new File(shop, "F" + i + ".png").toPath());
        }
        // The screen is opened only after the frames are on disk, so they are in its list.
        ActivityController<CameraPreviewActivity> screen = open(intent);
        CameraPreviewActivity act = screen.get();

        View flash = act.findViewById(R.id.bt_flash);
        assertEquals("auto", act.getCamera().getParameters().getFlashMode());
        // Each press steps the flash mode: auto, then on, then off.
        flash.performClick();
        assertEquals("on", act.getCamera().getParameters().getFlashMode());
        flash.performClick();
        // Held by another app when the screen comes back, the camera shows again on the next resume.
        DeviceCamera.busy = true;
        // The resume fails to open the busy camera and leaves the screen holding none.
        screen.pause().resume();
        assertNull(act.getCamera());
        DeviceCamera.busy = false;
        screen.pause().resume();
        // The next resume opens it again with the flash mode still off.
        assertEquals("off", act.getCamera().getParameters().getFlashMode());

        act.findViewById(R.id.bt_camera_flip).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera has no flash, so its button is hidden.
        assertEquals(View.INVISIBLE, flash.getVisibility());
        act.findViewById(R.id.bt_take_photo).performClick();
        focused(act);
        settle();
        // Front-camera photos carry a 270 degree orientation tag.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(newestPhoto()));
        act.findViewById(R.id.bt_camera_flip).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());

        // 13 square frames in two pages: the second page's fourth is frame 12; 4:3 has three frames.
        assertFalse(item(pickFrame(act, 1, 3), 4).hasOnClickListeners());
        assertEquals(frame(act).getWidth(), frame(act).getHeight());
        act.findViewById(R.id.bt_ratio).performClick();
        // Switching to 4:3 drops the square frame that was chosen.
        assertNull(frame(act));
        ImageView mask = (ImageView) act.findViewById(R.id.iv_camera_frame);
        assertEquals(R.drawable.camera_frame_4x3, shadowOf(mask.getDrawable()).getCreatedFromResId());
        // 4:3 has frames 0 to 2, so slot 3 on page 0 is empty.
        assertFalse(item(pickFrame(act, 0, 2), 3).hasOnClickListeners());
        // A 4:3 frame is portrait, height = width * 4 / 3, with 1 pixel allowed for integer
        // rounding.
        assertEquals(frame(act).getWidth() * 4 / 3, frame(act).getHeight(), 1);

        // Zoom: the seek bar tapped in its middle, then a pinch that spreads the fingers.
        SeekBar zoom = (SeekBar) act.findViewById(R.id.sb_zoom);
        // A tap at the bar's middle sets progress near 50, which maps to zoom 15 of the maximum
        // 30.
        tap(zoom, zoom.getWidth() / 2f, 5);
        int seekZoom = act.getCamera().getParameters().getZoom();
        assertEquals(15, seekZoom, 1);
        View preview = act.findViewById(R.id.fl_camera_surfaceview);
        // The fingers spread from 180 to 440 pixels apart, which must zoom in more than 8 steps
        // past the seek bar's level.
        pinch(preview, 180, 440);
        int pinchZoom = act.getCamera().getParameters().getZoom();
        assertTrue(pinchZoom > seekZoom + 8);
        // Seek bar and pinch share one level: zoom = progress * 30 / 100, so progress 80 gives 24.
        assertEquals(zoom.getProgress() * 30 / 100, pinchZoom);

        // Tap to focus on the lower right quarter's centre; the next shot needs no new focusing.
        tap(preview, SharedInfo.SCREEN_WIDTH * 3 / 4f, SharedInfo.SCREEN_HEIGHT * 3 / 4f);
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_focus_area).getVisibility());
        assertEquals("auto", act.getCamera().getParameters().getFocusMode());
        DeviceCamera driver = Shadow.extract(act.getCamera());
        // Camera areas span -1000 to 1000, so 3/4 of the screen maps to -1000 + 0.75 * 2000 = 500
        // on each axis, and the 80-wide box around it runs from 460 to 540.
        assertEquals(new Rect(460, 460, 540, 540), driver.focusAreas.get(0).rect);
        // With focus already achieved by the tap, the shutter shoots without requesting autofocus
        // again.
        focused(act);
        act.findViewById(R.id.bt_take_photo).performClick();
        assertFalse(shadowOf(act.getCamera()).hasRequestedAutoFocus());
        settle();
        // Two shots in this test: one on the front camera and this one.
        assertEquals(2, DeviceCamera.shots);

        act.findViewById(R.id.iv_gallery_thumb).performClick();
        // With the gallery package installed, the thumbnail opens its GalleryActivity.
        assertEquals("com.android.gallery3d.app.GalleryActivity",
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** Low storage: shutter and camera roll show the dialog and do nothing; once freed, the shutter shoots. */
    @Test
    public void lowStorageRefusesUntilFreed() throws Exception {
        // 4 MB free is below what the screen needs to shoot.
        device(4);
        CameraPreviewActivity act = open(start(new Intent(Intent.ACTION_MAIN))).get();
        View shutter = act.findViewById(R.id.bt_take_photo);
        shutter.performClick();
        act.findViewById(R.id.bt_camera_roll).performClick();
        // Neither button started focusing or an activity; both only showed the low-storage dialog.
        assertFalse(shadowOf(act.getCamera()).hasRequestedAutoFocus());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(act.getString(R.string.low_storage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Dismisses the dialog before storage is freed.
        StandIn.press(AlertDialog.BUTTON_POSITIVE);

        storage(100);
        // Once 100 MB is free, the shutter starts a shot again, which shows as an autofocus
        // request.
        tap(shutter, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(act.getCamera()).hasRequestedAutoFocus());
    }

    private static void jpeg(File file, int w, int h) throws Exception {
        // Makes the parent folders first, and writes a blank picture of the given size.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The camera roll's crop, and the video screen's picker, open the editor with the picture. */
    @Test
    public void pickedPicturesOpenTheEditor() throws Exception {
        device(100);
        CameraPreviewActivity act = open(start(new Intent(Intent.ACTION_MAIN))).get();
        // 4:3 chosen on the camera makes the crop request ask for a 3:4 aspect, with aspectY 4.
        act.findViewById(R.id.bt_ratio).performClick();
        act.findViewById(R.id.bt_camera_roll).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, crop.intent.getAction());
        assertEquals("true", crop.intent.getStringExtra("crop"));
        assertEquals(4, crop.intent.getIntExtra("aspectY", 0));
        // The crop app writes its 3:4 crop where it was asked to.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 576x768 is a 3:4 crop.
        jpeg(new File(output.getPath()), 576, 768);
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent(output.toString()).putExtra("rect", new Rect(0, 0, 576, 768)));
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(output.getPath(), edit.getStringExtra("image_path"));
        // The editor is told the picture is already cropped, and gets the camera's ratio 43.
        assertTrue(edit.getBooleanExtra("isCropped", false));
        assertEquals(43, edit.getIntExtra("ratio", 0));

        act.findViewById(R.id.bt_goto_video).performClick();
        Intent video = shadowOf(act).getNextStartedActivity();
        Activity videoScreen = Robolectric.buildActivity(VideoCameraPreviewActivity.class, video).setup().get();
        videoScreen.findViewById(R.id.bt_gallery).performClick();
        Intent pick = shadowOf(videoScreen).getNextStartedActivity();
        // The video screen's gallery button goes through PickImageFromGalleryActivity, which asks
        // the system picker for a picture.
        Activity picker = Robolectric.buildActivity(PickImageFromGalleryActivity.class, pick).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picked.jpg");
        jpeg(picked, 300, 400);
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(picked.getPath(), edit.getStringExtra("image_path"));
        // Once it has started the editor, the picker finishes.
        assertTrue(picker.isFinishing());
    }

    /** Another app's ACTION_IMAGE_CAPTURE: shot, edited, saved to its file, RESULT_OK to it. */
    @Test
    public void captureForAnotherApp() throws Exception {
        device(100);
        // A caller that names no file gets the camera too.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).getStringExtra("action"));
        File callers = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "caller.jpg");
        Intent camera = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(callers)));
        CameraPreviewActivity act = open(camera).get();
        act.findViewById(R.id.bt_take_photo).performClick();
        focused(act);
        settle();
        // The caller's file first holds the raw shot, 640 wide.
        assertEquals(640, BitmapFactory.decodeFile(callers.getPath()).getWidth());
        // For a caller, the editor is started for a result instead of being simply started.
        ShadowActivity.IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(PhotoEditActivity.class.getName(), edit.intent.getComponent().getClassName());

        Activity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit.intent).setup().get();
        settle();
        editor.findViewById(R.id.bt_save_share).performClick();
        settle();
        assertTrue(editor.isFinishing());
        // Saving from the editor writes the edited picture, 768 wide, over the caller's file.
        assertEquals(768, BitmapFactory.decodeFile(callers.getPath()).getWidth());
        // The results are passed back the way they came: from editor to camera screen, then from
        // camera screen to CheckSystemActivity, which ends with RESULT_OK.
        shadowOf(act).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(act.isFinishing());
        shadowOf(checkSystem).receiveResult(camera, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(checkSystem).getResultCode());
        assertTrue(checkSystem.isFinishing());

        // A file the camera cannot write opens no editor; the shutter works again.
        act = open(start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(callers.getParentFile(), "gone/caller.jpg"))))).get();
        // Earlier started intents are cleared so the null check below only sees this shot's.
        shadowOf(act).clearNextStartedActivities();
        act.findViewById(R.id.bt_take_photo).performClick();
        focused(act);
        settle();
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        // The failed write leaves the shutter enabled for another try.
        assertTrue(act.findViewById(R.id.bt_take_photo).isEnabled());

        // A caller's content location: a write its provider refuses is no success; then it is written.
        Uri provided = Uri.parse("content://com.example.caller/shots/caller.jpg");
        ShadowContentResolver resolver = shadowOf(checkSystem.getContentResolver());
        // Every byte written to the caller's content location fails, as when its storage is full.
        resolver.registerOutputStream(provided, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        act = open(start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, provided))).get();
        act.findViewById(R.id.bt_take_photo).performClick();
        focused(act);
        settle();
        editor = Robolectric.buildActivity(PhotoEditActivity.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        settle();
        editor.findViewById(R.id.bt_save_share).performClick();
        settle();
        // The refused write counts as no success, so the editor stays open.
        assertFalse(editor.isFinishing());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The same location now accepts the bytes, so the second save succeeds.
        resolver.registerOutputStream(provided, written);
        editor.findViewById(R.id.bt_save_share).performClick();
        settle();
        assertTrue(editor.isFinishing());
        // The bytes written are the edited picture, 768 wide.
        assertEquals(768, BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size()).getWidth());
    }

    /** Two fingers on the view's centre column, moved apart from span to toSpan. */
    private static void pinch(View v, float span, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // The first finger lands span / 2 above the centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy - span / 2, 0));
        // Puts pointer index 1 into the action bits, so the events are about the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = 0; step <= 4; step++) {
            // The spread grows in four equal steps: from 180 to 440, step 2 gives half = (180 +
            // 260 * 2 / 4) / 2 = 155.
            float half = (span + (toSpan - span) * step / 4) / 2;
            // Step 0 puts the second finger down; steps 1 to 4 move both fingers apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(twoFingers(t, t + step * 20, action, cx, cy - half, cy + half));
        }
        // The second finger lifts first, then the first finger ends the gesture at the final
        // spread.
        v.dispatchTouchEvent(twoFingers(t, t + 100, MotionEvent.ACTION_POINTER_UP | second, cx, cy - toSpan / 2, cy + toSpan / 2));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx, cy - toSpan / 2, 0));
    }

    private static MotionEvent twoFingers(long down, long t, int action, float x, float y0, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match the indices that the pointer-down and pointer-up actions
            // name.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y0 : y1;
        }
        // Two pointers, then meta state, button state, x and y precision 1, device id, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}

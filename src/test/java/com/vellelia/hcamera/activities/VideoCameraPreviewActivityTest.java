/*
 * Runs VideoCameraPreviewActivity on Robolectric with three shadows installed by Config:
 * PhoneCamera sets the supported picture sizes and can refuse to open, PhoneSurface gives the
 * SurfaceView holder a real Surface, and PhoneRecorder can throw from stop. The one test builds
 * the screen while the camera is busy, pauses and resumes it, makes the preview surface with
 * showPreview, records and stops, records a clip stopped too soon, and switches to photo mode. The
 * activity's private mRecorder and mCamera fields are read by reflection, so renaming them breaks
 * this test. PhoneCamera.busy is static and outlives a test unless reset.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The video screen on a phone with one back camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoCameraPreviewActivityTest.PhoneCamera.class, VideoCameraPreviewActivityTest.PhoneSurface.class,
        VideoCameraPreviewActivityTest.PhoneRecorder.class})
public class VideoCameraPreviewActivityTest {

    /** Robolectric's camera, with the picture sizes of a phone's (its largest is 800x600). */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Static because Camera.open is static, so the test sets it before any camera exists.
         */
        static boolean busy;

        /** Fails while another app holds it. */
        @Implementation
        protected static Camera open(int id) {
            // Throwing from open is how the activity meets a camera held elsewhere during its
            // first setup.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // Every call returns parameters carrying these sizes, so whatever size the activity
            // picks comes from this list.
            params.set("picture-size-values", "2048x1536,1280x960,640x480");
            return params;
        }
    }

    /** Robolectric's surface view, whose holder has a surface as a phone's has once it shows. */
    @Implements(SurfaceView.class)
    public static class PhoneSurface extends ShadowSurfaceView {
        /**
         * One Surface per shadow, made with it, so every getSurface call on this holder returns
         * the same object.
         */
        final Surface surface = new Surface();
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        /**
         * The activity and the test both reach this holder, so callbacks the activity registers
         * are the ones showPreview fires.
         */
        @Implementation protected SurfaceHolder getHolder() { return holder; }

        /**
         * Overridden so getFakeSurfaceHolder returns the same holder getHolder gives, not a
         * separate one of the base shadow.
         */
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
    }

    /** Robolectric's recorder, which throws, as a phone's does, when stopped too soon. */
    @Implements(MediaRecorder.class)
    public static class PhoneRecorder extends ShadowMediaRecorder {
        /**
         * Per recorder, set through Shadow.extract on the one recorder whose stop should fail.
         */
        boolean tooSoon;

        @Implementation
        protected void stop() {
            if (tooSoon) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    /** The device makes the preview's surface. */
    private static void showPreview(VideoCameraPreviewActivity act) {
        // The preview's SurfaceView is taken as the first child of fl_camera_preview.
        SurfaceView preview = (SurfaceView) ((FrameLayout) act.findViewById(R.id.fl_camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each callback the activity registered gets surfaceCreated before the size change, in the
        // order a device reports a new surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 480, 640);
    }

    @Test
    public void recordsToAFileWithTimerAndThumbnailThenBackToPhoto() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIn.backCamera();
        // A 480P profile for camera 0 gives the recorder its settings; its 720 frame width is what
        // getVideoWidth must report below.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Held by another app at first, the camera shows when the screen comes back.
        PhoneCamera.busy = true;
        // Setup runs while open fails; busy is cleared before pause and resume so the open done on
        // resume succeeds.
        ActivityController<VideoCameraPreviewActivity> screen = Robolectric.buildActivity(VideoCameraPreviewActivity.class).setup();
        PhoneCamera.busy = false;
        VideoCameraPreviewActivity act = screen.pause().resume().get();
        showPreview(act);

        act.findViewById(R.id.bt_record).performClick();
        assertTrue(act.isRecording);
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(act, "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        String video = rec.getOutputPath();
        // The output path must lie under Movies/HCamera and be named VID_ plus digits and
        // underscores with the mp4 extension.
        assertTrue(video, video.matches(".*/Movies/HCamera/VID_[0-9_]+\\.mp4"));
        assertEquals(720, rec.getVideoWidth());

        // Timer and red dot while recording.
        Chronometer timer = act.findViewById(R.id.chronometer);
        ImageView dot = act.findViewById(R.id.iv_red_dot);
        assertNotNull(dot.getBackground());
        // idleFor moves the looper's clock three seconds, so the chronometer's text reflects 3
        // seconds without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(timer.isShown());
        assertEquals(act.getString(R.string.time, 0, 0, 3), timer.getText().toString());

        // The device's decoder gives the new video's middle frame for its thumbnail.
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_DURATION};
        // Width 400, height 300 and duration 3000 ms are registered; the middle of 3000 ms is 1500
        // ms, which is 1500000 microseconds, the time the frame is added at.
        for (int k = 0; k < 3; k++) ShadowMediaMetadataRetriever.addMetadata(video, keys[k], new String[] {"400", "300", "3000"}[k]);
        ShadowMediaMetadataRetriever.addFrame(video, 1500000, frame);

        act.findViewById(R.id.bt_record).performClick();
        assertFalse(act.isRecording);
        // Back in the initial state shows the recorder was stopped and reset, not just paused.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, rec.getState());
        assertNull(dot.getBackground());
        assertEquals(act.getString(R.string.saved), timer.getText().toString());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.iv_gallery_thumb)).getDrawable()).getBitmap();
        // Pixel 399,299 is the bottom-right corner of a 400x300 bitmap; magenta there shows the
        // thumbnail is the registered frame at that size.
        assertEquals(Color.MAGENTA, thumb.getPixel(399, 299));

        // Stopped too soon, a recording leaves no file, and the preview is back.
        showPreview(act);
        act.findViewById(R.id.bt_record).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(act, "mRecorder");
        File tooShort = new File(shadowOf(recorder).getOutputPath());
        assertTrue(tooShort.createNewFile()); // as the phone's recorder does
        ((PhoneRecorder) Shadow.extract(recorder)).tooSoon = true;
        act.findViewById(R.id.bt_record).performClick();
        assertFalse(act.isRecording);
        // The file made just before stop is gone, showing that a failed stop removes its output.
        assertFalse(tooShort.exists());
        // The preview running again on mCamera shows the failed stop still handed the camera back.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(act, "mCamera")).isPreviewing());

        act.findViewById(R.id.bt_photo_video).performClick();
        // Switching to photo starts CameraPreviewActivity and finishes this screen.
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}

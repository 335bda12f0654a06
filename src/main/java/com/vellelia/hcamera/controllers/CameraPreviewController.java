/*
 * Runs the photo camera screen. At start it loads frame overlays in the background, then turns
 * clicks, a long press on the preview and the sliding switch into shots, ratio and flash changes,
 * and moves to other screens. A shot runs autofocus (when enabled), then takePicture, then
 * shutterCallback (click sound, preview hidden), then photoCallback (preview stopped), then
 * SavePhotoTask. That task writes the JPEG, tags its EXIF orientation, queues a media scan, and
 * then either opens the photo editor or finishes or restarts the preview. positionFeat, set by the
 * switch, picks that last branch, and isIntentAction marks a launch by an image-capture request.
 * ratio and frameIndex are passed on to the editor and to the gallery crop request.
 */
package com.vellelia.hcamera.controllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.AboutActivity;
import com.vellelia.hcamera.activities.AccessBlockingActivity;
import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.activities.PhotoEditActivity;
import com.vellelia.hcamera.activities.VideoCameraPreviewActivity;
import com.vellelia.hcamera.listeners.OnPagerItemClickedListener;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SavingMedia;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.CameraPreviewView;
import com.wolcan.library.widgets.SlidingSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreviewController extends CoreController implements
        ApplicationConfigs,
        OnPagerItemClickedListener,
        SlidingSwitch.OnSlidingSwitchListener,
        View.OnLongClickListener {

    private CameraPreviewView mView;
    /**
     * Created on the first audible shutter and reused for later shots; released in cleanUp.
     */
    private MediaPlayer _shootMP;

    /**
     * True while InitFrames runs; a frame button click in that window is recorded in
     * isClickedWhileInitFrames and served once loading ends.
     */
    boolean isInitiatingFrames;
    boolean isClickedWhileInitFrames;
    private boolean isShowingFrames;
    /**
     * Cycles through 0, 1 and 2; the starting value comes from the "flash" preference.
     */
    private int flashMode;
    /**
     * Overlay chosen in the picker; reapplied on ratio changes and sent to the editor.
     */
    private int frameIndex = 0;
    /**
     * Switch position from the last click or snap; 0 opens the editor after saving, any other
     * value does not.
     */
    private int positionFeat = 0;

    Vibrator vibrator;
    /**
     * Set true before each shot; a saved shot on a non-zero switch position restarts the preview
     * once and clears it.
     */
    boolean cameraIsClose = true;
    String action;
    /**
     * True only when the activity was started with an image-capture action, which changes the
     * shutter's switch position and the post-save steps.
     */
    boolean isIntentAction;

    /**
     * Cleared elsewhere through setShouldAutoFocus and set back to true after each picture, so
     * every new shot focuses first unless it is cleared again.
     */
    boolean shouldAutoFocus = true;
    // 11 = square (1:1), 43 = 4:3
    private int ratio = 11;

    public CameraPreviewController(CoreFragmentActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        mView = new CameraPreviewView(this);
    }

    @Override
    protected void initValue() {
        flashMode = SharedPrefs.getPreferenceInt(
                fragAct.getApplicationContext(), "flash", 0);
        vibrator = (Vibrator) fragAct
                .getSystemService(Context.VIBRATOR_SERVICE);

        action = fragAct.getIntent().getStringExtra("action");
        // The null check comes first, so a launch without an "action" extra counts as a normal
        // camera start.
        isIntentAction = (action != null && action
                .equals(MediaStore.ACTION_IMAGE_CAPTURE));
        new InitFrames().execute("");
    }

    @Override
    public void cleanUp() {
        mView.cleanUp();
        // The player exists only if a shutter sound was ever played.
        if (_shootMP != null)
            _shootMP.release();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_contest:
                Intent intentAccessBlocking = new Intent(fragAct,
                        AccessBlockingActivity.class);
                fragAct.startActivity(intentAccessBlocking);
                break;

            case R.id.bt_info:
                Intent intentAbout = new Intent(fragAct, AboutActivity.class);
                fragAct.startActivity(intentAbout);
                break;

            case R.id.bt_frame_preview:
                if (isInitiatingFrames) {
                    // Frames are still loading, so the dialog stays up and InitFrames opens the
                    // picker when it finishes.
                    fragAct.showProgressDialog("",
                            fragAct.getString(R.string.loading), false);
                    isClickedWhileInitFrames = true;
                } else {
                    showFrames();
                }
                break;
            case R.id.bt_camera_flip:

                try {
                    ((CameraPreviewActivity) fragAct).switchCamera();
                } catch (Exception e) {
                }
                break;

            case R.id.bt_camera_roll:
                // Free space must exceed 5.0 MB, as measured by getFreeMemoryAsMegaBytes, before a
                // crop request is sent.
                if(getFreeMemoryAsMegaBytes() > 5.0){
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                            null);
                    intent.setType("image/*");
                    intent.putExtra("crop", "true");
                    // The crop aspect follows the current ratio: 1:1 for 11, otherwise 3:4, while
                    // the requested output size stays 768 by 768.
                    if (ratio == 11) {
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                    } else {
                        intent.putExtra("aspectX", 3);
                        intent.putExtra("aspectY", 4);
                    }
                    intent.putExtra("outputX", 768);
                    intent.putExtra("outputY", 768);
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", false);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileSystemManager.getTempUri());
                    intent.putExtra("outputFormat",
                            Bitmap.CompressFormat.JPEG.toString());
                    // Request code 3 marks this crop result; the zero transitions suppress the
                    // activity animation.
                    fragAct.startActivityForResult(intent, 3);
                    fragAct.overridePendingTransition(0, 0);
                }else{
                    fragAct.showConfirmDialog(fragAct.getResources().getString(R.string.low_storage),
                            fragAct.getResources().getString(R.string.ok), null, null, 11);
                }
                break;

            case R.id.bt_ratio:

                // Toggles between 11 and 43, swapping the button art, the picker type (3 or 4) and
                // the camera frame image. The overlay is then removed and the same frameIndex
                // applied again, so it matches the new shape.
                if (ratio == 11) {
                    ratio = 43;
                    mView.getButtonRatio()
                            .setBackgroundResource(R.drawable.bt_4to3);
                    mView.setFramePickerType(4);
                    mView.getivCameraFrame().setImageResource(R.drawable.camera_frame_4x3);
                    mView.removeFrame();
                    mView.setFrame(frameIndex);
                } else {
                    ratio = 11;
                    mView.getButtonRatio()
                            .setBackgroundResource(R.drawable.bt_1to1);
                    mView.setFramePickerType(3);
                    mView.getivCameraFrame().setImageResource(R.drawable.camera_frame);
                    mView.removeFrame();
                    mView.setFrame(frameIndex);
                }
                break;

            case R.id.bt_flash:
                // Prefix increment, then modulo: 2 becomes 3, and 3 % 3 gives 0, so the mode wraps
                // back to the first value.
                flashMode = ++flashMode % 3;
                ((CameraPreviewActivity) fragAct).setFlashMode(flashMode);
                mView.setFlashButton(flashMode);
                break;

            case R.id.bt_take_photo:
                // An image-capture launch shoots as switch position 0, which opens the editor; a
                // normal launch uses position 1, which skips it.
                if (isIntentAction)
                    onSwitchClicked(0);
                else
                    onSwitchClicked(1);
                break;
            case R.id.fl_camera_surfaceview:
                ((CameraPreviewActivity) fragAct).focusAreas(
                        SharedInfo.focusPositionX, SharedInfo.focusPositionY);
                break;
            case R.id.iv_gallery_thumb:
                goToGalleryApp();
                break;
            case R.id.bt_goto_video:
                Intent intentVideo = new Intent(fragAct,
                        VideoCameraPreviewActivity.class);
                fragAct.startActivity(intentVideo);
                // This screen is finished after the video screen starts, so Back does not come
                // back to it.
                fragAct.finish();
                fragAct.overridePendingTransition(0,0);
                break;
        }

    }

    @Override
    public void onPagerItemClicked(int type, int position) {
        // The picker closes after a choice, and isShowingFrames is cleared with it so Back and the
        // frame button stay in step.
        frameIndex = position;

        mView.setFrame(position);
        mView.hideFrames();

        isShowingFrames = false;
    }

    public void onResume() {
    }

    public boolean onBackPressed() {
        // Returns true only when the frame picker was open and has been closed, so the caller can
        // skip its default Back action.
        boolean isHandled = false;
        if (isShowingFrames) {
            mView.hideFrames();
            isShowingFrames = false;
            isHandled = true;
        }
        return isHandled;
    }

    public CameraPreviewView getView() {
        return mView;
    }

    public void goToEditViewFromGallery() {
        // The temp file's path is sent with isCropped true, together with the current frame and
        // ratio.
        File tempFile = FileSystemManager.getTempFile();
        Intent i = new Intent(fragAct, PhotoEditActivity.class);
        i.putExtra("image_path", tempFile.getPath());
        i.putExtra("frame_index", frameIndex);
        i.putExtra("ratio", ratio);
        i.putExtra("isCropped", true);
        fragAct.startActivity(i);
    }

    private void showFrames() {
        // Each call flips the picker, and the picker type is chosen from the ratio before it is
        // shown: 3 for 11, otherwise 4.
        isShowingFrames = !isShowingFrames;
        if (ratio == 11)
            mView.setFramePickerType(3);
        else
            mView.setFramePickerType(4);

        if (isShowingFrames)
            mView.showFrames();
        else
            mView.hideFrames();
    }

    public void setFrameIndex(int position) {
        this.frameIndex = position;
    }

    public void setShouldAutoFocus(boolean shouldAutoFocus) {
        this.shouldAutoFocus = shouldAutoFocus;
    }

    public boolean shouldAutoFocus() {
        return shouldAutoFocus;
    }

    /**
     * Loads frames off the UI thread and flags the load as running in onPreExecute.
     */
    class InitFrames extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isInitiatingFrames = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any exception is caught here, so onPostExecute always runs and always clears
                // isInitiatingFrames.
                SharedInfo.initFrames();
            } catch (Exception e) {
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Closes the loading dialog that a frame button click may have opened during the load.
            fragAct.dismissProgressDialog();
            isInitiatingFrames = false;

            try {
                mView.initFrameAdapter();
                // A click recorded during the load opens the picker now, and the flag is reset so
                // the next load does not open it again.
                if (isClickedWhileInitFrames) {
                    isClickedWhileInitFrames = false;
                    showFrames();
                }
            } catch (Exception e) {
            }
        }
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            AudioManager audioManager = (AudioManager) fragAct
                    .getSystemService(Context.AUDIO_SERVICE);
            // No sound plays when the notification stream is at volume 0.
            int volume = audioManager
                    .getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (volume != 0) {
                if (_shootMP == null)
                    _shootMP = MediaPlayer.create(fragAct,
                            Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                // MediaPlayer.create returns null if the sound cannot be loaded, so start is
                // called only on a real player.
                if (_shootMP != null)
                    _shootMP.start();
            }
            // The preview stays hidden until SavePhotoTask's onPostExecute makes it visible again.
            mView.setCameraPreviewVisible(false);
        }
    };

    private Camera.PictureCallback photoCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The preview is stopped before saving and is started again only by the save result
            // branches.
            camera.stopPreview();
            setShouldAutoFocus(true);
            new SavePhotoTask().execute(data);

        }
    };

    /**
     * Writes the JPEG bytes off the UI thread; the result is the saved path, or null when writing
     * failed.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {

        Uri output;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown only on switch position 0, the path that goes on to the
            // editor.
            if (positionFeat == 0) {
                fragAct.showProgressDialog("",
                        fragAct.getString(R.string.loading), false);
            }
            output = fragAct.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The caller's EXTRA_OUTPUT is kept only if its path resolves outside this app's data
            // directory. Otherwise, including a null path or one that cannot be resolved, output
            // is cleared and the shot goes to the default media file.
            if (output != null && !isOutsideAppData(output))
                output = null;

        }

        /**
         * Compares canonical paths. For example, with dataDir /data/data/app, the path
         * /data/data/app/files/a.jpg starts with /data/data/app/ and is inside, while
         * /data/data/appx/a.jpg is outside. Adding the separator is what keeps that sibling from
         * matching the prefix.
         */
        private boolean isOutsideAppData(Uri uri) {
            String path = uri.getPath();
            if (path == null)
                return false;
            try {
                String target = new File(path).getCanonicalPath();
                String dataDir = new File(fragAct.getApplicationInfo().dataDir).getCanonicalPath();
                return !(target.equals(dataDir) || target.startsWith(dataDir + File.separator));
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected String doInBackground(byte[]... data) {
            File photo;
            // A content location's path is no file: the shot then goes to the default media file,
            // which the editor opens; the editor writes the caller's location.
            if (output != null && !ContentResolver.SCHEME_CONTENT.equals(output.getScheme()))
                photo = new File(output.getPath());
            else
                photo = SavingMedia.getOutputMediaFile(1);

            String photoPath = photo.getPath();
            FileOutputStream fos = null;
            try {
                // A write failure ends here: no EXIF tagging, no scan and no editor.
                fos = new FileOutputStream(photoPath);
                fos.write(data[0]);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
                return null;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }

            // Tagging runs only after the stream is closed, since ExifInterface reopens the file
            // by name.
            addExifOrient(photoPath);

            // Queues the file for the media scanner without waiting for it, with no MIME type or
            // callback.
            MediaScannerConnection.scanFile(fragAct, new String[]{photo.getPath()}, null, null);

            return photoPath;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            fragAct.dismissProgressDialog();
            // The button and preview come back before any branch, so every outcome, failure
            // included, leaves the screen able to shoot again.
            mView.enableTakePictureButton();
            mView.setCameraPreviewVisible(true);
            if (result == null) {
                // Nothing was written: the preview comes back for another shot.
                ((CameraPreviewActivity) fragAct).getCamera().startPreview();
                return;
            }
            if (positionFeat == 0) {
                Intent i = new Intent(fragAct, PhotoEditActivity.class);
                i.putExtra("image_path", result);
                i.putExtra("frame_index", frameIndex);
                i.putExtra("ratio", ratio);
                // For an image-capture launch the editor is started for a result with code 12, and
                // the action and output location are passed on.
                if (isIntentAction) {
                    i.putExtra("action", MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    fragAct.startActivityForResult(i, 12);
                } else {
                    fragAct.startActivity(i);
                }

                fragAct.overridePendingTransition(0, 0);

            } else {

                // On a non-zero switch position no editor opens: an image-capture launch reports
                // RESULT_OK and closes, otherwise the preview restarts.
                if (isIntentAction) {
                    fragAct.setResult(Activity.RESULT_OK);
                    fragAct.finish();
                } else {
                    Camera camera = ((CameraPreviewActivity) fragAct).getCamera();
                    // The check and reset mean the preview is started once per shot.
                    if (cameraIsClose) {
                        camera.startPreview();
                        cameraIsClose = false;
                    }
                }
            }
            // Runs on both branches, so the thumbnail shows the saved path even when the activity
            // is finishing.
            mView.setGalleryThumbnail(result);
        }

        private void addExifOrient(String filename) {
            int orient = ExifInterface.ORIENTATION_NORMAL;
            // The angle is first adjusted for camera facing, then mapped to an EXIF value. For
            // example, a front camera at 0 becomes 180, which maps to ROTATE_270. Any angle other
            // than 0, 90, 180 or 270 stays NORMAL.
            int tempOrientation = SharedInfo.SCREEN_ORIENTATION;
            // the front camera is mirrored, so portrait orientations are flipped
            if (((CameraPreviewActivity) fragAct).getCurrentCamera() != Camera.CameraInfo.CAMERA_FACING_BACK) {
                switch (tempOrientation) {
                    case 0:
                    case 180:
                        tempOrientation = (tempOrientation + 180) % 360;
                        break;
                }
            }
            switch (tempOrientation) {
                case 0:
                    orient = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 90:
                    orient = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 180:
                    orient = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
                case 270:
                    orient = ExifInterface.ORIENTATION_NORMAL;
                    break;
            }

            try {
                ExifInterface exif = new ExifInterface(filename);
                // The EXIF constant is stored as its decimal text.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orient + "");
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the preview shoots like the switch but keeps the current positionFeat.
        // It needs the same 5.0 MB of free space and vibrates for 300 ms first.
        switch (v.getId()) {
            case R.id.fl_camera_surfaceview:
                if(getFreeMemoryAsMegaBytes() > 5.0){
                    vibrator.vibrate(300);

                    mView.disableTakePictureButton();
                    cameraIsClose = true;
                    final Camera camera = ((CameraPreviewActivity) fragAct).getCamera();
                    if (shouldAutoFocus)
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                                camera.takePicture(shutterCallback, null, photoCallback);
                                Logger.logEvent(fragAct, "photo_shoot");
                            }
                        });
                    else {
                        camera.takePicture(shutterCallback, null, photoCallback);
                        Logger.logEvent(fragAct, "photo_shoot");
                    }
                }else{
                    fragAct.showConfirmDialog(fragAct.getResources().getString(R.string.low_storage),
                            fragAct.getResources().getString(R.string.ok), null, null, 11);
                }
                break;
        }
        // Returning true consumes the long press for any view.
        return true;
    }

    @Override
    public void onSwitchClicked(int position) {
        // The button is disabled before any check, so each exit path below re-enables it or leaves
        // that to SavePhotoTask.
        mView.disableTakePictureButton();
        final Camera camera = ((CameraPreviewActivity) fragAct).getCamera();
        // Stored before the storage check, so SavePhotoTask reads this position once the picture
        // arrives.
        positionFeat = position;
        cameraIsClose = true;
        if(getFreeMemoryAsMegaBytes() > 5.0){
            try {
                if (shouldAutoFocus)
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            camera.takePicture(shutterCallback, null, photoCallback);
                            Logger.logEvent(fragAct, "photo_shoot");
                        }
                    });
                else {
                    camera.takePicture(shutterCallback, null, photoCallback);
                    Logger.logEvent(fragAct, "photo_shoot");
                }
            } catch (NullPointerException e) {
                // No camera to shoot with: the button works again.
                mView.enableTakePictureButton();
            }

        }else{
            mView.enableTakePictureButton();
            fragAct.showConfirmDialog(fragAct.getResources().getString(R.string.low_storage),
                    fragAct.getResources().getString(R.string.ok), null, null, 11);
        }
    }

    @Override
    public void onSwitchSnapped(int fromPosition, int toPosition) {
        positionFeat = toPosition;
    }

    /**
     * Available blocks times block size, divided by 0x100000 (1,048,576) to get megabytes. For
     * example, 2560 blocks of 4096 bytes gives 10,485,760 bytes, which is 10.0 MB. The cast makes
     * the product a double, so it cannot overflow int.
     */
    public double getFreeMemoryAsMegaBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (double) stat.getAvailableBlocks() * stat.getBlockSize() / 0x100000L;
    }

    private void goToGalleryApp() {
        String galleryPackage = SharedPrefs.getPreferenceString(fragAct, "gallery_package", "");
        String galleryClassName = SharedPrefs.getPreferenceString(fragAct, "gallery_classname", "");
        // Nothing opens unless both a package and a class name are stored.
        if (!galleryPackage.equals("") && !galleryClassName.equals("")) {
            Intent intentGallery = new Intent();
            intentGallery.setClassName(galleryPackage, galleryClassName);
            fragAct.startActivity(intentGallery);
        }
    }
}

package com.vellelia.hcamera.subviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * SurfaceView that shows the preview of a caller-supplied Camera and picks preview and picture
 * sizes from the surface size and the screen rotation.
 */
@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class BasicCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "HCamera:CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private int mCameraFacing;

    List<Camera.Size> mSupportedPreviewSizes;
    List<Camera.Size> mSupportedPictureSizes;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;

    private Context context;

    public BasicCameraPreview(Context context, Camera camera) {
        super(context);
        init(context, camera, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public BasicCameraPreview(Context context, Camera camera, int camFace) {
        super(context);
        init(context, camera, camFace);
    }

    private void init(final Context context, final Camera camera, final int camFace) {
        this.context = context;
        mCameraFacing = camFace;
        setCamera(camera);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;

        if (mCamera != null) {
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
            requestLayout();
        }
    }

    /**
     * Rebinds the holder to the new camera, with that camera's facing and supported size lists.
     */
    public void switchCamera(Camera camera, int camFace) {
        mCameraFacing = camFace;
        setCamera(camera);

        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }

        requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null mCamera is ignored here through the NullPointerException catch, and no preview
        // starts.
        try {

            // create the surface and start camera preview
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        } catch (NullPointerException ignored) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null || mCamera == null){
            // preview surface or camera does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception ignored){}

        Camera.Parameters parameters = mCamera.getParameters();

        // Set rotation angle (handle screen rotation)
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Set Preview Size
        Camera.Size size = null;
        // For rotations 0 and 180 the surface dimensions are passed swapped. For example, a
        // 1080x1920 surface looks for a 1920:1080 size.
        if (display.getRotation() == Surface.ROTATION_0) {
            size = getOptimalPreviewSize(mSupportedPreviewSizes, h, w);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setDisplayOrientation(90);
        }
        if (display.getRotation() == Surface.ROTATION_90) {
            size = getOptimalPreviewSize(mSupportedPreviewSizes, w, h);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setDisplayOrientation(0);
        }
        if (display.getRotation() == Surface.ROTATION_180) {
            size = getOptimalPreviewSize(mSupportedPreviewSizes, h, w);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setDisplayOrientation(270);
        }
        if (display.getRotation() == Surface.ROTATION_270)
        {
            size = getOptimalPreviewSize(mSupportedPreviewSizes, w, h);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setDisplayOrientation(180);
        }

        // Set Picture Size
        Camera.Size pictureSizeCandidate = getOptimalPictureSize(mSupportedPictureSizes, size.width, size.height, 768, 768);
        // When no picture size exceeds 768x768 the candidate is null, and the preview size is used
        // instead. pictureSize below then stays null.
        try {
            parameters.setPictureSize(pictureSizeCandidate.width, pictureSizeCandidate.height);
        } catch (NullPointerException ignored) {
            parameters.setPictureSize(size.width, size.height);
        }
        // If the camera rejects the parameters, the preview restarts with its earlier settings,
        // and those sizes are the ones recorded.
        try {
            mCamera.setParameters(parameters);
        } catch (Exception ignored){
            size = mCamera.getParameters().getPreviewSize();
            pictureSizeCandidate = mCamera.getParameters().getPictureSize();
        }

        previewSize = size;
        pictureSize = pictureSizeCandidate;

        // start preview with new settings
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Finds a supported preview size matching the aspect ratio (with a camera-specific tolerance)
     * whose height is closest to the desired height.
     * @param sizes a list of supported preview sizes
     * @param w desired surface width
     * @param h desired surface height
     * @return preview size with matching ratio and closest height, or the closest height if no ratio matches
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // The front camera accepts a loose ratio match and the others a near-exact one. 1920x1080
        // (1.778) against a 1.75 target differs by 0.028, so it passes only for the front camera.
        final double ASPECT_TOLERANCE = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0.1 : 0.001;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiffHeight = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size (height)
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // choose same ratio and closest height
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;

            // The strict comparison keeps the first of equally close heights in list order.
            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // This fallback ignores the ratio and takes the closest height overall.
            minDiffHeight = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * @param sizes a list of supported picture sizes
     * @param previewW preview width
     * @param previewH preview height
     * @param w minimum picture width (exclusive)
     * @param h minimum picture height (exclusive)
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int previewW, int previewH, int w, int h) {
        double targetRatio = (double) previewW / previewH;
        double ASPECT_TOLERANCE = 0.1;
        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;
        // TRUE BEYOND 4G always uses the first supported picture size
        String model = android.os.Build.MODEL;
        // This model skips both the ratio and the minimum-size checks.
        if(model.equalsIgnoreCase("TRUE BEYOND 4G")){
            optimalSize = sizes.get(0);
            return optimalSize;
        }

        // Both dimensions must strictly exceed w and h. Among those, the height nearest h is the
        // smallest qualifying one, so with h=768 a height of 1080 beats 1536.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < ASPECT_TOLERANCE && size.width > w && size.height > h) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }

        // minDiff need not be reset, since it only changes when a size is chosen and none was.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (size.width > w && size.height > h) {
                    if (Math.abs(size.height - h) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - h);
                    }
                }
            }
        }
        return optimalSize;
    }

    /**
     * This is null until surfaceChanged has run with a camera and a surface.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public Camera.Size getPictureSize() {
        return pictureSize;
    }
}

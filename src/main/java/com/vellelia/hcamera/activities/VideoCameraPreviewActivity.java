/*
 * Records video from the back camera. The camera is opened and shown through a BasicCameraPreview
 * in onCreate and again on each later resume. startRecording unlocks it into a MediaRecorder set
 * up per device model and Android level. stopRecording relocks it, rebuilds the preview and passes
 * the saved file to the media scanner and the gallery thumbnail. An orientation listener keeps
 * SharedInfo.SCREEN_ORIENTATION and the rotation hint in step, onPause stops recording and lets go
 * of recorder and camera, and back is ignored while recording.
 */
package com.vellelia.hcamera.activities;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.VideoCameraPreviewController;
import com.vellelia.hcamera.subviews.BasicCameraPreview;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SavingMedia;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.File;
import java.io.IOException;

public class VideoCameraPreviewActivity extends CoreActivity implements ApplicationConfigs {

	private Camera mCamera;
	private BasicCameraPreview mPreview;
	VideoCameraPreviewController mController;
	/**
	 * isCreated is false only until the first onResume, so that resume does not reopen the camera
	 * onCreate just opened.
	 */
	public boolean isCreated, isRecording;
	private int cameraFacing;
	private int numOfCameras;
	private MediaRecorder mRecorder;
	private String outputPath;
	private OrientationEventListener mOrientationEventListener;
	private static final String TAG = "HCamera:VideoCamera";
	boolean hasFlash, hasAutoFocus, hasFrontCamera;
	/**
	 * Rotation hint in degrees for the next recording; 90 goes with screen orientation 0.
	 */
	private int orientRotation = 90;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// initActivity runs before initCameraInstance, which reads cameraFacing.
    	initActivity();
    	
    	initCameraInstance();
		try{
			mOrientationEventListener = new OrientationEventListener(this, android.hardware.SensorManager.SENSOR_DELAY_NORMAL) {
				private int oldOrientation = 0;

				@Override
				public void onOrientationChanged(int orientation) {
					// oldOrientation is reloaded from the shared value on every callback, so the
					// check below compares against what the last callback stored.
					oldOrientation = SharedInfo.SCREEN_ORIENTATION;

					if (orientation == ORIENTATION_UNKNOWN) {
						return;
					}
					// Readings snap to a right angle only within 10 degrees of it. For example, 95
					// gives screen orientation 90 and hint 180, while 45 keeps the previous
					// values.
					if(orientation>=350 || orientation<=10){
						SharedInfo.SCREEN_ORIENTATION = 0;
						orientRotation = 90;
					}else if (orientation>=80 && orientation<=100) {
						SharedInfo.SCREEN_ORIENTATION = 90;
						orientRotation = 180;
					} else if (orientation>=170 && orientation<=190) {
						SharedInfo.SCREEN_ORIENTATION = 180;
						orientRotation = 270;
					} else if (orientation>=260 && orientation<=280) {
						SharedInfo.SCREEN_ORIENTATION = 270;
						orientRotation = 0;
					}
						
					// The view is told only on a change, with both the old and new angles.
					if(SharedInfo.SCREEN_ORIENTATION!=oldOrientation){
						mController.getView().updateRotateButtons(oldOrientation, SharedInfo.SCREEN_ORIENTATION);
						oldOrientation = SharedInfo.SCREEN_ORIENTATION;
					}
				}
			};
		}catch(Exception e){}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    }
    
    @Override
    protected void initController() {
    	mController = new VideoCameraPreviewController(this);
    }

    @Override
    protected void initValue() {
		// The camera count and info calls need Gingerbread. cameraFacing is set only when a back
		// camera is found and otherwise keeps its default 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			CameraInfo ci = new CameraInfo();
			numOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numOfCameras; i++) {
				Camera.getCameraInfo(i, ci);
				// only the back camera is used for video recording
				if (ci.facing == CameraInfo.CAMERA_FACING_BACK) {
					cameraFacing = CameraInfo.CAMERA_FACING_BACK;
				}
			}
		}
    }

	@Override
	protected void cleanUp() {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.onStartLog(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the Flurry session before Logger's stop hook runs.
		FlurryAgent.onEndSession(this);
		Logger.onStopLog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate, which already opened the camera. Later resumes reopen
		// it because onPause released it.
		if (isCreated){
			initActivity();
			initCameraInstance();
		}
		isCreated = true;

		if (mOrientationEventListener != null) {
			if (mOrientationEventListener.canDetectOrientation()) {
				mOrientationEventListener.enable();
			}
		}
		// Both arguments are the current angle, so the buttons are set for the orientation held
		// since the last callback.
		mController.getView().updateRotateButtons(SharedInfo.SCREEN_ORIENTATION, SharedInfo.SCREEN_ORIENTATION);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Order matters. A running recording is stopped first, then the recorder is released,
		// which relocks the camera, before the camera itself is released.
		if(isRecording){
			stopRecording();
		}
		if (mCamera != null) {
			mCamera.stopPreview();
		}
		releaseMediaRecorder();
		releaseCamera();
		
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}
	
	public void onBackPressed() {
		if(!isRecording){
			super.onBackPressed();
		}
	};
	
	private void initCameraInstance() {
		// A camera that does not open (e.g. held by another app) leaves the screen without a preview
		// until the next resume.
		if (!safeCameraOpen(cameraFacing))
			return;
		// Configure the Camera Parameters.
		Camera.Parameters params = mCamera.getParameters();
		// hasAutoFocus is true whenever any focus mode list exists, not only one with auto focus.
		hasFlash = (params.getSupportedFlashModes() == null) ? false : true;
		hasAutoFocus = (params.getSupportedFocusModes() == null) ? false : true;
		// hasFrontCamera only counts cameras: more than one is taken as a front camera.
		hasFrontCamera = Camera.getNumberOfCameras() > 1 ? true : false;
		
		// Continuous video focus is used when offered; otherwise the camera keeps its default
		// focus mode.
		if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		mCamera.setParameters(params);
		
		
		// initial Preview BasicCameraPreview (SurfaceView)
		mPreview = new BasicCameraPreview(this, mCamera, cameraFacing);
		// A new preview is built around the newly opened camera each time and replaces any earlier
		// one in the frame.
		mCamera.startPreview();
		
		FrameLayout flPreview = (FrameLayout) this.findViewById(R.id.fl_camera_preview);
		flPreview.removeAllViews();
		flPreview.addView(mPreview);
	}
	
	/**
	 * Builds a MediaRecorder around the open camera and returns whether prepare succeeded. On
	 * failure the recorder is already released and the camera relocked.
	 */
	private boolean prepareVideoRecorder(){
		
		mRecorder = new MediaRecorder();
		
		// The camera must be unlocked before setCamera hands it to the recorder;
		// releaseMediaRecorder locks it again.
		mCamera.stopPreview();
		mCamera.unlock();

		mRecorder.setCamera(mCamera);
		// Step 2: Set sources
		mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		
		// w and h come from the preview's picture size and are used only by the explicit MPEG-4
		// branches.
		int w = mPreview.getPictureSize().width;
		int h = mPreview.getPictureSize().height;
		// Step 3: Set a CamcorderProfile (requires API Level 8 or higher)
		if(Build.MODEL.contains("A21") || Build.MODEL.contains("GO Live")
				|| Build.MODEL.contains("Go Live")){
			try{
				mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
			}catch(IllegalArgumentException e){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mRecorder.setVideoEncodingBitRate(1000000);
				mRecorder.setVideoSize(SharedInfo.SCREEN_WIDTH, SharedInfo.SCREEN_HEIGHT);
				mRecorder.setVideoFrameRate(30);
				mRecorder.setAudioEncodingBitRate(128000);
				mRecorder.setAudioChannels(1);
				
			} catch(Exception e){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mRecorder.setVideoEncodingBitRate(1000000);
				mRecorder.setVideoSize(SharedInfo.SCREEN_WIDTH, SharedInfo.SCREEN_HEIGHT);
				mRecorder.setVideoFrameRate(30);
				mRecorder.setAudioEncodingBitRate(128000);
				mRecorder.setAudioChannels(1);
			}
		} else {
			// Above Gingerbread MR1, screens wider than 720 pixels get MPEG-4 with AAC and 2.7
			// Mbit/s H.264 at the picture size, so a 1080-wide screen takes this path. Narrower
			// screens use the 480p profile.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				if(SharedInfo.SCREEN_WIDTH>720){
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					mRecorder.setVideoEncodingBitRate(2700000);
					mRecorder.setAudioEncodingBitRate(80000);
					mRecorder.setVideoFrameRate(30);
					mRecorder.setVideoSize(w, h);
				}else{
					mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
					mRecorder.setVideoFrameRate(30);
				}
			} else {
				// On older versions this one model uses the low quality profile. All others get
				// the MPEG-4 setup with the default audio encoder.
				if(Build.MODEL.contains("Y220-U17")){
					mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
					mRecorder.setVideoFrameRate(30);
				}else{								
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					mRecorder.setVideoEncodingBitRate(2700000);
					mRecorder.setAudioEncodingBitRate(80000);
					mRecorder.setVideoFrameRate(30);
					mRecorder.setVideoSize(w, h);
				}
			}
		}
			
		// Step 4: Set output file
		String filePath = "";
		// outputPath keeps this path for the scanner, the thumbnail, and deletion after a failed
		// stop.
		filePath = SavingMedia.getOutputMediaFile(2).toString();
		mRecorder.setOutputFile(filePath);
		outputPath = filePath;
		
		mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		
		// Uses the hint last set by the orientation listener, so the rotation is fixed once
		// recording starts.
		mRecorder.setOrientationHint(orientRotation);

		// Step 6: Prepare configured MediaRecorder
		boolean prepared = true;
		try {
			mRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG,"IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			prepared = false;
		} catch (IOException e) {
			Log.d(TAG,"IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			prepared = false;
		}
		return prepared;
	}
	
	/**
	 * Releases any held camera, then opens the camera at index id. Any exception returns false
	 * with mCamera left null, since the release already cleared it.
	 */
	private boolean safeCameraOpen(int id) {
		boolean qOpened = false;
	
		try {
			releaseCamera();
			mCamera = Camera.open(id);
	
			if (mCamera != null) {
				qOpened = true;
			} else {
				qOpened = false;
			}
			
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}
	
		return qOpened;
	}
	
	public void startRecording(){
		// Any leftover recorder is released before a new one is prepared.
		releaseMediaRecorder();
		if(prepareVideoRecorder()){
			try{
				mRecorder.start();
				isRecording = true;
				// The screen is kept on only while recording.
				setKeepScreenOn(true);
			}catch(Exception e){
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				// The recorder is let go, which locks the camera again, and the preview comes back.
				releaseMediaRecorder();
				mCamera.startPreview();
			}
		}
	}
	
	public void stopRecording(){
		try{
			// The stopped recorder is not released here; the next startRecording or onPause
			// releases it. Relocking lets initCameraInstance release and reopen the camera for a
			// fresh preview.
			mRecorder.stop();
			mCamera.lock();
			initCameraInstance();
			isRecording = false;
			
	    	String paths[] = new String[1];
	    	paths[0] = outputPath;
			// No completion callback is passed, so the scan result is not awaited.
			MediaScannerConnection.scanFile(this, paths, null, null);
			
			mController.getView().setGalleryThumbnail(outputPath);
			
	        setKeepScreenOn(false);
        }catch(Exception e){
        	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        	// Stopped too soon, the recorder wrote no video: the file goes, and the camera and
        	// preview come back as after a good stop.
        	new File(outputPath).delete();
        	releaseMediaRecorder();
        	initCameraInstance();
        	isRecording = false;
        	setKeepScreenOn(false);
        }
	}
	
	private void releaseCamera() {
		
		if (mCamera != null) {
			mCamera.release();  
			mCamera = null;
			// The preview's camera reference is cleared along with mCamera.
			mPreview.setCamera(null);
		}
	}

	private void releaseMediaRecorder(){
	    if (mRecorder != null) {
	        mRecorder.reset();   // clear recorder configuration
	        mRecorder.release(); // release the recorder object
	        mRecorder = null;
	        mCamera.lock();           // lock camera for later use
	    }
	}
	
}

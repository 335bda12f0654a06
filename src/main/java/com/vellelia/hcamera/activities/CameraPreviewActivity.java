/*
 * Runs the main camera screen. It opens a hardware camera through the legacy Camera API and hosts
 * its preview inside the controller's view. Touches, pinch gestures and the zoom seek bar become
 * focus, zoom and long-press actions. The lifecycle drives the camera: onResume opens it and
 * builds a preview through initCameraPreview, and onPause releases it, so every camera call in
 * between relies on mCamera being set. Outside an image-capture request it also starts rating, ad
 * and update-check work; the update check runs on a background task and keeps a pending prompt in
 * shared preferences.
 */
package com.vellelia.hcamera.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.facebook.AuthorizationClient;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.CameraPreviewController;
import com.vellelia.hcamera.datamodels.ForceUpdateData;
import com.vellelia.hcamera.parsers.ForceUpdateParser;
import com.vellelia.hcamera.subviews.BasicCameraPreview;
import com.vellelia.hcamera.utils.AppRater;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.trueads.TrueAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Implements the touch and seek bar callbacks itself; each of those handlers reads parameters from
 * mCamera, so they expect a camera to be open.
 */
public class CameraPreviewActivity extends CoreFragmentActivity implements ApplicationConfigs,
		OnTouchListener, OnSeekBarChangeListener {
	private static String TAG = "CameraPreviewActivity";
	private CameraPreviewController mController;
	private BasicCameraPreview mPreview;
	private Camera mCamera;
	private int numOfCameras;
	/**
	 * Passed straight to Camera.open as the camera ID and cycled through 0..numOfCameras-1 by
	 * switchCamera, so it works as an index as well as being compared with CAMERA_FACING_BACK.
	 */
	private int cameraFacing;
	/**
	 * Order matters: the saved "flash" preference is an index into this array, so 0 is auto, 1 is
	 * on and 2 is off.
	 */
	private final String[] flashModes = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
	private boolean hasFlash;
	private boolean hasAutoFocus;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Accumulated pinch scale, kept between 1 and the camera's maximum zoom and truncated to an
	 * int zoom index in ScaleListener; onStopTrackingTouch resyncs it with the seek bar's zoom.
	 */
	private float mScaleFactor = 1.f;
	private MediaPlayer player;
	SoundTimer longpressTimer;
	/**
	 * Length in ms of the long-press countdown; ticks come every 700 ms, and the beep starts once
	 * less than 2000 ms remain.
	 */
	int longpressTimeDownBegin = 2200;
	/**
	 * Set by SoundTimer once beeping starts or the countdown ends; ACTION_UP then skips
	 * performClick so a long press does not also count as a tap.
	 */
	boolean longpressActivated;
	float xDown, yDown;
	boolean isPaused;
	TimerTask timeTaskCount;
	private SeekBar sb_zoom;
	private OrientationEventListener mOrientationEventListener;
	ImageView focusArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AuthorizationClient.setForceLoginWebview(true);

		String action = getIntent().getStringExtra("action");
		// True only when the "action" extra equals ACTION_IMAGE_CAPTURE; in that case rating, ad
		// setup and the update check are skipped.
		boolean isIntentAction = (action == null || !action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) ? false : true;

		if (!isIntentAction) {
			// App rater
			AppRater.appLaunched(this, getString(R.string.app_name));
			TrueAds.init(this,	"http://static.ads.example/openxbn/mobile_app/20130808_121441.html");
			// Force update
			new ForceUpdateTask().execute("");
		}

		initActivity();

		try {
			// Snaps the sensor angle to 0, 90, 180 or 270 in the shared SCREEN_ORIENTATION and
			// asks the view to rotate its buttons only when the snapped value changes.
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				private int oldOrientation = -1;

				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation == ORIENTATION_UNKNOWN)
						return;
					// Angles within 10 degrees of 0 count as 0. Angles outside the ±10 windows
					// around 90, 180 and 270 leave the previous value in place; for example, 135
					// keeps whatever was last set.
					if (orientation < 350 && orientation > 10) {
						if (orientation >= 80 && orientation <= 100) {
							SharedInfo.SCREEN_ORIENTATION = 90;
						} else if (orientation >= 170 && orientation <= 190) {
							SharedInfo.SCREEN_ORIENTATION = 180;
						} else if (orientation >= 260 && orientation <= 280) {
							SharedInfo.SCREEN_ORIENTATION = 270;
						}
					} else {
						SharedInfo.SCREEN_ORIENTATION = 0;
					}
					// oldOrientation starts at -1, so the first known reading always triggers
					// updateRotateButtons.
					if (SharedInfo.SCREEN_ORIENTATION != oldOrientation) {
						mController.getView().updateRotateButtons(oldOrientation, SharedInfo.SCREEN_ORIENTATION);
						oldOrientation = SharedInfo.SCREEN_ORIENTATION;
					}
				}
			};
		} catch (Exception e) {
		}
		// set main volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void initController() {
		mController = new CameraPreviewController(this);
		sb_zoom = (SeekBar) mController.getView().getSeekBarZoom();
	}

	@Override
	protected void initValue() {
		CameraInfo info = new CameraInfo();
		// Find the ID of the default camera
		numOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numOfCameras; ++i) {
			// Only a back-facing camera updates cameraFacing, and it stores that camera's facing
			// value; with no back camera the field keeps its previous value.
			Camera.getCameraInfo(i, info);
			// find default camera and set to current
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				// set current camera
				cameraFacing = info.facing;
			}
		}

		// init switch camera button
		mController.getView().initSwitchCameraButton(numOfCameras);
		// Device-level feature flags; hasFlash is later overwritten per camera in
		// initCameraPreview, and onTouch shows the focus animation only when both flags are true.
		hasFlash = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		hasAutoFocus = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		// init zoom view
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		// load sound asset file
		player = new MediaPlayer();
		AssetFileDescriptor afd = null;
		// The beep is prepared once here and played by SoundTimer; a load error is only printed
		// and leaves the player unprepared.
		try {
			afd = getAssets().openFd("beep-beep.mp3");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The descriptor is closed in finally whether or not prepare succeeded.
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void cleanUp() {
		// on destroy
		mController.cleanUp();
		player.release();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.onStartLog(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.onStopLog(this);
	}

	@Override
	protected void onPause() {
		// onPause we need to release the camera so that it's available for
		// other
		// applications
		super.onPause();
		// Pairs with initCameraPreview in onResume, so the device is held only while this screen
		// is in the foreground.
		releaseCamera();
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// init camera when resume
		mController.onResume();
		if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
		initCameraPreview();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera index saved in onSaveInstanceState, defaulting to 0.
		cameraFacing = savedInstanceState.getInt("camera", 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("camera", cameraFacing);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && data != null) {
			// Resolves the returned content URI to a file path through the DATA column, then
			// passes that path to PhotoEditActivity as "image_path".
			Uri _uri = data.getData();

			if (_uri != null) {

				// User had pick an image.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
						null, null, null);

				// Link to the image. No cursor, or one with no row, gives none and opens nothing.
				final String imageFilePath = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
				if (cursor != null)
					cursor.close();

				if (imageFilePath != null) {
					Intent intent = new Intent(this, PhotoEditActivity.class);
					intent.putExtra("image_path", imageFilePath);
					startActivity(intent);
				}
			}

		} else if (requestCode == 3 && data != null) {

			// Request 3 only needs non-null extras; the controller then moves to its edit view.
			if (data.getExtras() != null) {
				mController.goToEditViewFromGallery();
			}
		} else if (requestCode == 12) {
			// Request 12 closes this screen: RESULT_OK copies the returned extras into this
			// activity's result for its caller, and any other code reports cancel.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						intent.putExtras(extras);
					}
				}
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The controller gets the first chance to consume back; the activity closes only when it
		// returns false.
		if (!mController.onBackPressed())
			super.onBackPressed();
	}

	/**************** Camera Controller ***********/
	public void initCameraPreview() {
		// A camera that does not open (e.g. held by another app) leaves the screen without a preview
		// until the next resume.
		if (!safeCameraOpen(cameraFacing))
			return;
		// initialize camera parameters
		Camera.Parameters params = mCamera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);

		// Flash is configured only for the back-facing camera, and a null list of supported flash
		// modes means no flash; otherwise the flash button is shown disabled.
		if (cameraFacing == CameraInfo.CAMERA_FACING_BACK) {
			// Get available flash modes
			hasFlash = params.getSupportedFlashModes() != null;
			if (hasFlash) {
				// The saved mode defaults to 0, the auto entry in flashModes.
				int mode = SharedPrefs.getPreferenceInt(getApplicationContext(), "flash", 0);
				params.setFlashMode(flashModes[mode]);
				mController.getView().initFlashButton(true, mode);
				// Passes the current orientation as both the old and new value, refreshing the
				// rotated buttons after the flash button is set up.
				mController.getView().updateRotateButtons(SharedInfo.SCREEN_ORIENTATION, SharedInfo.SCREEN_ORIENTATION);
			} else {
				mController.getView().initFlashButton(false, 0);
			}
		} else {
			mController.getView().initFlashButton(false, 0);
		}

		mCamera.setParameters(params);

		// Runs after setParameters, so the new preview starts from the configured camera.
		attachCamera();
	}

	private void attachCamera() {
		// create basic camera preview
		mPreview = new BasicCameraPreview(this, mCamera, cameraFacing);
		// set on controller view
		FrameLayout preview = mController.getView().getFrameCameraPreview();
		// Clearing first keeps a preview from an earlier resume or camera switch from being
		// stacked under the new one.
		preview.removeAllViews();
		preview.addView(mPreview);
		preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
		preview.invalidate();
	}

	/** A safe way to get an instance of the Camera object. */
	private boolean safeCameraOpen(int cameraFacing) {
		boolean qOpened = false;
		try {
			// Releases any open camera first, so switching frees the old device; if Camera.open
			// throws, for example while another app holds the camera, the error is logged and
			// false is returned.
			releaseCamera();
			mCamera = Camera.open(cameraFacing);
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

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
			// Also detaches the camera from the preview so the preview no longer refers to the
			// released object.
			mPreview.setCamera(null);
		}
	}

	public Camera getCamera() {
		return mCamera;
	}

	public int getNumOfCameras() {
		return numOfCameras;
	}

	public int getCurrentCamera() {
		return cameraFacing;
	}

	public void setCurrentCamera(int cameraFacing) {
		this.cameraFacing = cameraFacing;
	}

	public void switchCamera() {
		if (numOfCameras > 1) {
			// Cycles through camera IDs; with two cameras, 0 becomes 1 and 1 becomes 0, and the
			// preview is rebuilt for the new camera.
			cameraFacing = (cameraFacing + 1) % numOfCameras;
			initCameraPreview();
		}
	}

	/**
	 * The area calls need API 14; the outer NoSuchMethodError catch makes a tap do nothing on
	 * platforms without them.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void focusAreas(float focus_PositionX, float focus_PositionY) {
		final Camera camera = getCamera();
		try {
			// map the screen position to the camera's -1000..1000 area coordinates
			int focusCenterX, focusCenterY;
			// Each screen quadrant maps linearly onto its half of the -1000..1000 range. On the
			// left, x*500/(W/4)-1000 takes x=0 to -1000 and x=W/2 to 0; on the right,
			// (x-W/2)*1000/(W/2) takes x=W to 1000. For example, W=1080 and x=270 give -500. A
			// point exactly on a midline falls to the else branch and focuses on the centre.
			if (focus_PositionX < SharedInfo.SCREEN_WIDTH / 2 && focus_PositionY < SharedInfo.SCREEN_HEIGHT / 2) {
				focusCenterX = Math.round((focus_PositionX * 500) / (SharedInfo.SCREEN_WIDTH / 4)) - 1000;
				focusCenterY = Math.round((focus_PositionY * 500) / (SharedInfo.SCREEN_HEIGHT / 4)) - 1000;
			} else if (focus_PositionX > SharedInfo.SCREEN_WIDTH / 2 && focus_PositionY < SharedInfo.SCREEN_HEIGHT / 2) {
				focusCenterX = Math.round(((focus_PositionX - (SharedInfo.SCREEN_WIDTH / 2)) * 1000) / (SharedInfo.SCREEN_WIDTH / 2));
				focusCenterY = Math.round((focus_PositionY * 500) / (SharedInfo.SCREEN_HEIGHT / 4)) - 1000;
			} else if (focus_PositionX < SharedInfo.SCREEN_WIDTH / 2 && focus_PositionY > SharedInfo.SCREEN_HEIGHT / 2) {
				focusCenterX = Math.round((focus_PositionX * 500) / (SharedInfo.SCREEN_WIDTH / 4)) - 1000;
				focusCenterY = Math.round(((focus_PositionY - (SharedInfo.SCREEN_HEIGHT / 2)) * 1000) / (SharedInfo.SCREEN_HEIGHT / 2));
			} else if (focus_PositionX > SharedInfo.SCREEN_WIDTH / 2 && focus_PositionY > SharedInfo.SCREEN_HEIGHT / 2) {
				focusCenterX = Math.round(((focus_PositionX - (SharedInfo.SCREEN_WIDTH / 2)) * 1000) / (SharedInfo.SCREEN_WIDTH / 2));
				focusCenterY = Math.round(((focus_PositionY - (SharedInfo.SCREEN_HEIGHT / 2)) * 1000) / (SharedInfo.SCREEN_HEIGHT / 2));
			} else {
				focusCenterX = 0;
				focusCenterY = 0;
			}

			// An 80-unit square around the centre; a centre of (-500, 0) gives left -540, right
			// -460, top -40 and bottom 40.
			int left = focusCenterX - 40;
			int right = focusCenterX + 40;
			int top = focusCenterY - 40;
			int bottom = focusCenterY + 40;

			try {
				Camera.Parameters params = camera.getParameters();
				// Focus areas are set only when the camera reports at least one metering area,
				// with a weight of 600 on the 1..1000 scale; any failure here is swallowed.
				if (params.getMaxNumMeteringAreas() > 0) {
					if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

					final Rect areaRect2 = new Rect(left, top, right, bottom);
					final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
					final Camera.Area focusArea = new Camera.Area(areaRect2, 600);
					focusList.add(focusArea);
					params.setFocusAreas(focusList);
					camera.setParameters(params);
				}
			} catch (Exception e) {
			}

			try
			{
				// Autofocus runs even if setting the area failed; its callback reconnects the
				// camera and clears the controller's auto-focus flag.
				camera.autoFocus(
						new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								try {
									camera.reconnect();
									mController.setShouldAutoFocus(false);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
			}catch(Exception e)
			{ 
			} 
		} catch (NoSuchMethodError error)
		{

		}
	}

	public void setFlashMode(int mode) {
		// save preference
		SharedPrefs.setPreference(getApplicationContext(), "flash", mode);
		// set mode
		Camera.Parameters params = mCamera.getParameters();
		// hasFlash reflects the last initCameraPreview, and the preference is saved even when no
		// flash mode is applied.
		if (hasFlash) {
			params.setFlashMode(flashModes[mode]);
		}
		mCamera.setParameters(params);
	}
	/*********************************************/

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A "clear" extra resets the frame index to 0 in both the controller and the view; an
		// "isContest" extra opens AccessBlockingActivity on top.
		if (intent.getBooleanExtra("clear", false)) {
			mController.setFrameIndex(0);
			mController.getView().setFrame(0);
		}
		if (intent.hasExtra("isContest")) {
			startActivity(new Intent(getApplicationContext(), AccessBlockingActivity.class));
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent ev) {
		// Every event goes to the scale detector first, then to the tap and long-press logic;
		// returning true keeps the whole gesture coming to this listener.
		mScaleDetector.onTouchEvent(ev);
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			xDown = ev.getX();
			yDown = ev.getY();
			longpressActivated = false;
			// Each press starts a fresh timer. Lifting before it finishes cancels it, and
			// performClick runs unless beeping had already started.
			longpressTimer = new SoundTimer(longpressTimeDownBegin, 700, v);
			longpressTimer.start();
			if (hasAutoFocus && hasFlash) {
				animate(ev.getX(), ev.getY());
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// The lift position is stored in the shared focus position fields.
			SharedInfo.focusPositionX = ev.getX();
			SharedInfo.focusPositionY = ev.getY();
			if (!longpressActivated) {
				v.performClick();
			}
			longpressTimer.cancel();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Moving 10 px or more on either axis cancels the long press; for example, a down at
			// (100, 100) and a move to (100, 111) cancels it.
			if (Math.abs(xDown - ev.getX()) >= 10 || Math.abs(yDown - ev.getY()) >= 10) {
				longpressTimer.cancel();
			}
			break;
		}
		default: {
			// After masking, a second finger's ACTION_POINTER_DOWN lands here, so starting a pinch
			// cancels the long press.
			longpressTimer.cancel();
			break;
		}
		}
		return true;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// For example, a factor of 2.7 sets zoom index 2. At or above the maximum, zoom and
			// factor are both pinned to it, and the seek bar shows zoom*100/max, so zoom 2 of max
			// 10 shows 20.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			Camera.Parameters parameters = mCamera.getParameters();
			if (mScaleFactor < 1.0f) {
				mScaleFactor = 1.0f;
			}
			if (mScaleFactor < parameters.getMaxZoom()) {
				parameters.setZoom((int) mScaleFactor);
			} else {
				parameters.setZoom(parameters.getMaxZoom());
				mScaleFactor = parameters.getMaxZoom();
			}
			mCamera.setParameters(parameters);
			if (parameters.isZoomSupported()) {
				sb_zoom.setProgress((parameters.getZoom() * 100)
						/ parameters.getMaxZoom());
			}
			return true;
		}
	}

	class SoundTimer extends CountDownTimer {
		View v;
		public SoundTimer(long millisInFuture, long countDownInterval, View v) {
			super(millisInFuture, countDownInterval);
			this.v = v;
		}

		@Override
		public void onFinish() {
			// Fires the view's long click after the full 2200 ms if the press was not cancelled.
			v.performLongClick();
			longpressActivated = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The first tick arrives with about 2200 ms left, so beeping and the long-press flag
			// begin from the second tick, about 700 ms into the press.
			if (millisUntilFinished < 2000) {
				longpressActivated = true;
				player.start();
			}
		}
	}

	// focus indicator animation
	private void animate(final float x, final float y) {
		focusArea = mController.getView().getImageFocusArea();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Shifts the indicator up and left by 22 dp, scaled by screen density, so it sits around
		// the touch point.
		lp.setMargins((int) (x - (22 * SharedInfo.SCREEN_DENSITY)), (int) (y - (22 * SharedInfo.SCREEN_DENSITY)), 0, 0);
		focusArea.setLayoutParams(lp);
		focusArea.setVisibility(View.VISIBLE);
		// Shrinks to 60% around the view's centre over 500 ms; the end listener hides the
		// indicator and clears the animation.
		ScaleAnimation scaleTofocus = new ScaleAnimation(1.0f, 0.60f, 1.0f, 0.60f, 0.5f * focusArea.getWidth(), 0.5f * focusArea.getHeight());
		scaleTofocus.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				focusArea.setVisibility(View.GONE);
				focusArea.clearAnimation();
			}
		});
		scaleTofocus.setDuration(500);
		focusArea.startAnimation(scaleTofocus);

	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Camera.Parameters parameters;
		parameters = mCamera.getParameters();
		// Maps progress 0..100 onto a zoom index; for example, progress 50 with a maximum of 30
		// gives 15. Progress up to 100 always takes the first branch.
		if ((progress * parameters.getMaxZoom()) / 100 <= parameters
				.getMaxZoom())
			parameters.setZoom((progress * parameters.getMaxZoom()) / 100);
		else
			parameters.setZoom(parameters.getMaxZoom());
		mCamera.setParameters(parameters);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Camera.Parameters parameters;
		parameters = mCamera.getParameters();
		// After a drag, the next pinch starts from the zoom the seek bar set rather than the old
		// scale factor.
		mScaleFactor = parameters.getZoom();

	}


	//UPDATE CHECK
	class ForceUpdateTask extends AsyncTask<String, Integer, ForceUpdateData> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A prompt left pending from an earlier run is shown from the stored text and URL, its
			// flag is cleared, and the task is cancelled so no check runs this time.
			if (SharedPrefs.getPreferenceBoolean(CameraPreviewActivity.this, "update_required", false)) {
				SharedPrefs.setPreference(CameraPreviewActivity.this, "update_required", false);
				String msg = SharedPrefs.getPreferenceString(CameraPreviewActivity.this, "update_msg", "");
				String url = SharedPrefs.getPreferenceString(CameraPreviewActivity.this, "update_url", "");
				showUpdateDialog(msg, url);
				this.cancel(true);
			}
		}

		@Override
		protected ForceUpdateData doInBackground(String... params) {
			// The parser call runs off the UI thread; a null result shows nothing.
			return ForceUpdateParser.getForceUpdateData();
		}

		@Override
		protected void onPostExecute(ForceUpdateData result) {
			super.onPostExecute(result);

			if (result != null) {
				// Versions are compared as floats. A locale containing "en" picks the English
				// message; any other locale picks the other message.
				if (SharedInfo.APP_VERSION < Float.parseFloat(result.getVersion())) {
					String msg;
					if (SharedInfo.CURRENT_LOCALE.contains("en")) {
						msg = result.getUpdateMessageEn();
					} else {
						msg = result.getUpdateMessageTh();
					}

					showUpdateDialog(msg, result.getUpdateUrl());
				}
			}
		}

		private void showUpdateDialog(String msg, String url) {
			// The flag and text are saved before showing and cleared only if showConfirmDialog
			// returns without throwing, so a failed show is retried on the next launch; request
			// code 251 routes the reply to onConfirmDialogResult.
			SharedPrefs.setPreference(CameraPreviewActivity.this, "update_required", true);
			SharedPrefs.setPreference(CameraPreviewActivity.this, "update_msg", msg);
			SharedPrefs.setPreference(CameraPreviewActivity.this, "update_url", url);
			try {
				showConfirmDialog(msg, getString(R.string.update), getString(R.string.cancel), null, 251);
				SharedPrefs.setPreference(CameraPreviewActivity.this, "update_required", false);
			} catch (Exception e) {
			}

		}
	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);

		// Only result code 111 triggers an action: request 250 opens wireless settings, and
		// request 251 opens the stored update URL in a browser.
		switch (requestCode) {
		case 250:
			if (resultCode == 111) {
				Intent wifi = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(wifi);
			}
			break;

		case 251:
			if (resultCode == 111) {
				String url = SharedPrefs.getPreferenceString(CameraPreviewActivity.this, "update_url", "");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
			break;
		}

	}
}

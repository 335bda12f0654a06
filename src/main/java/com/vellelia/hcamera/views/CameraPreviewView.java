/*
 * Drives the camera preview screen by inflating its layout, wiring the buttons, preview area, zoom
 * bar and sliding switch to the controller or activity, and exposing the views the controller
 * needs. initValue picks one of two setups depending on whether the launching intent asked for an
 * image capture, and that choice (mIsFromOtherApps) later decides which buttons
 * updateRotateButtons rotates. Frame overlays come from SharedInfo.frameItems: setFramePickerType
 * swaps that list and rebuilds the pager adapter, which cuts it into pages of nine thumbnails, and
 * setFrame draws the chosen frame over the preview. The gallery button shows the newest MediaStore
 * image, rotated according to its EXIF tag.
 */
package com.vellelia.hcamera.views;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.controllers.CameraPreviewController;
import com.vellelia.hcamera.subviews.ItemPickerFragment;
import com.vellelia.hcamera.utils.BitmapCache;
import com.vellelia.hcamera.utils.BitmapHelper;
import com.vellelia.hcamera.utils.SharedInfo;
import com.viewpagerindicator.CirclePageIndicator;
import com.wolcan.library.widgets.SlidingSwitch;

import java.util.ArrayList;

public class CameraPreviewView extends CoreFragmentView {
	FrameLayout		flCameraPreview;
	Button			btTakePhoto;
	Button			btGallery;
	Button			btInfo;
	Button			btContest;
	Button			btGoToVideo;
	Button			btFlipCamera;
	Button			btFlash;
	private Button	btRatio;
	/**
	 * True when the activity was started with ACTION_IMAGE_CAPTURE; updateRotateButtons then skips
	 * the buttons that are hidden in that mode.
	 */
	private boolean	mIsFromOtherApps;

	FramePickerFragmentAdapter	frameAdapter;
	ViewPager					framesPager;
	CirclePageIndicator			mIndicator;

	private ImageView		ivCameraFrame;
	SlidingSwitch			ssTakePhoto;
	RelativeLayout			rlFrame;
	Button					btFrame;
	ImageView				ivFrame;
	ImageView				ivGalleryThumb;
	/**
	 * Shared image loader and its display settings, both set in initValue before
	 * setGalleryThumbnail first uses them.
	 */
	ImageLoader				imageLoader;
	DisplayImageOptions		optionsDisplayImage;
	private ImageView		ivFocusArea;
	private SeekBar			sbZoom;

	Animation	animFrameIn;
	Animation	animFrameOut;

	boolean		longClick	= false;
	/**
	 * Frame overlay bitmaps are read through this cache, whose scale size the constructor sets to
	 * the screen width.
	 */
	private BitmapCache	cache;

	public CameraPreviewView(CoreController controller) {
		super(controller);
		cache = new BitmapCache();
		cache.setScaleSize(SharedInfo.SCREEN_WIDTH);
	}

	@Override
	protected void initLayout() {
		// Every view field is looked up again here, so reSetLayout can call this after replacing
		// the content view and get views from the new layout.
		fragAct.setContentView(R.layout.camera_preview);
		flCameraPreview = (FrameLayout) fragAct.findViewById(R.id.fl_camera_surfaceview);
		btTakePhoto = (Button) fragAct.findViewById(R.id.bt_take_photo);
		btFlipCamera = (Button) fragAct.findViewById(R.id.bt_camera_flip);
		btFlash = (Button) fragAct.findViewById(R.id.bt_flash);
		btGallery = (Button) fragAct.findViewById(R.id.bt_camera_roll);
		btInfo = (Button) fragAct.findViewById(R.id.bt_info);
		btContest = (Button) fragAct.findViewById(R.id.bt_contest);
		btGoToVideo = (Button) fragAct.findViewById(R.id.bt_goto_video);

		ivGalleryThumb = (ImageView) fragAct.findViewById(R.id.iv_gallery_thumb);
		ssTakePhoto = (SlidingSwitch) fragAct.findViewById(R.id.sliding_switch);
		rlFrame = (RelativeLayout) fragAct.findViewById(R.id.rl_frames);
		btFrame = (Button) fragAct.findViewById(R.id.bt_frame_preview);
		ivFrame = (ImageView) fragAct.findViewById(R.id.iv_frame);
		framesPager = (ViewPager) fragAct.findViewById(R.id.pager_frames);
		mIndicator = (CirclePageIndicator) fragAct.findViewById(R.id.indicator);
		sbZoom = (SeekBar) fragAct.findViewById(R.id.sb_zoom);
		btRatio = (Button) fragAct.findViewById(R.id.bt_ratio);
		ivFocusArea = (ImageView) fragAct.findViewById(R.id.iv_focus_area);
		ivCameraFrame = (ImageView) fragAct.findViewById(R.id.iv_camera_frame);

		// Giving the bars a click listener makes them clickable, so taps on the bar background go
		// to the controller rather than to the preview beneath.
		fragAct.findViewById(R.id.ll_top_bar).setOnClickListener(controller);
		fragAct.findViewById(R.id.rl_bottom_bar).setOnClickListener(controller);
	}

	@Override
	protected void initValue() {
		// An ACTION_IMAGE_CAPTURE action means another app asked for a photo, so the reduced setup
		// is used; a missing extra gives null and the default setup.
		String action = fragAct.getIntent().getStringExtra("action");

		if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
			initFromOtherAppsValues();
		} else {
			initDefaultValues();
		}
		// The loader and options must exist before setGalleryThumbnail runs below; RGB_565 stores
		// 2 bytes per pixel instead of the 4 used by ARGB_8888, and the thumbnail fades in over
		// 800 ms.
		imageLoader = ImageLoader.getInstance();
		optionsDisplayImage = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(800))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Null makes setGalleryThumbnail look up the newest image in MediaStore.
		setGalleryThumbnail(null);

	}

	/**
	 * Full setup: every button and the gallery thumbnail send clicks to the controller, the
	 * preview area sends clicks and long clicks to the controller and raw touches to the activity,
	 * and the zoom bar reports to the activity. The casts require the controller to be a
	 * CameraPreviewController and the activity a CameraPreviewActivity.
	 */
	private void initDefaultValues() {
		mIsFromOtherApps = false;

		btInfo.setOnClickListener(controller);
		btTakePhoto.setOnClickListener(controller);
		btGallery.setOnClickListener(controller);
		btFrame.setOnClickListener(controller);
		btRatio.setOnClickListener(controller);
		btContest.setOnClickListener(controller);
		btGoToVideo.setOnClickListener(controller);
		ivGalleryThumb.setOnClickListener(controller);
		flCameraPreview.setOnLongClickListener((CameraPreviewController) controller);
		flCameraPreview.setOnClickListener(controller);
		flCameraPreview.setOnTouchListener((CameraPreviewActivity) fragAct);
		sbZoom.setOnSeekBarChangeListener((CameraPreviewActivity) fragAct);
		ssTakePhoto.activateSwitch();
		ssTakePhoto.setOnSlidingSwitchListener((CameraPreviewController) controller);

		// createAnim must run before showFrames or hideFrames, which start these animations.
		createAnim(R.anim.slide_down_in_quick, R.anim.slide_up_out_quick);

		// Starts the buttons at the 0-to-90 rotation; see updateRotateButtons for how these angles
		// are remapped.
		updateRotateButtons(0, 90);
	}

	/**
	 * Capture setup for another app: the info, gallery, ratio, contest and video buttons are
	 * hidden and get no listeners, so only the shutter, frame picker, preview gestures, zoom and
	 * sliding switch respond.
	 */
	private void initFromOtherAppsValues() {
		mIsFromOtherApps = true;
		btInfo.setVisibility(View.INVISIBLE);
		btGallery.setVisibility(View.INVISIBLE);
		btRatio.setVisibility(View.INVISIBLE);
		btContest.setVisibility(View.INVISIBLE);
		btGoToVideo.setVisibility(View.INVISIBLE);
		btFrame.setOnClickListener(controller);
		btTakePhoto.setOnClickListener(controller);
		flCameraPreview.setOnLongClickListener((CameraPreviewController) controller);
		flCameraPreview.setOnClickListener(controller);
		flCameraPreview.setOnTouchListener((CameraPreviewActivity) fragAct);
		sbZoom.setOnSeekBarChangeListener((CameraPreviewActivity) fragAct);
		ssTakePhoto.activateSwitch();
		ssTakePhoto.setOnSlidingSwitchListener((CameraPreviewController) controller);

		createAnim(R.anim.slide_down_in_quick, R.anim.slide_up_out_quick);
		updateRotateButtons(0, 90);
	}

	@Override
	public void cleanUp() {

	}

	public FrameLayout getFrameCameraPreview() {
		return flCameraPreview;
	}

	public ImageView getImageFocusArea() {
		return ivFocusArea;
	}

	public ImageView getivCameraFrame() {
		return ivCameraFrame;
	}

	/**
	 * Rebuilds the whole screen; initLayout must come first because initValue attaches listeners
	 * to the views it looks up. Both setups run createAnim and updateRotateButtons again, and the
	 * thumbnail is reloaded.
	 */
	public void reSetLayout() {
		initLayout();
		initValue();
	}

	public View getSeekBarZoom() {
		return sbZoom;
	}

	public View getButtonRatio() {
		return btRatio;
	}

	/**
	 * Initial Frame adapter
	 * !!!Attention!!! Use this method after set default Frame type
	 */
	public void initFrameAdapter() {
		// The adapter reads SharedInfo.frameItems whenever it builds pages, so that list must be
		// chosen first, as setFramePickerType does.
		frameAdapter = new FramePickerFragmentAdapter(fragAct.getSupportFragmentManager());
		framesPager.setAdapter(frameAdapter);
	}

	/**
	 * Initial Switch Camera Button 
	 * @param numOfCameras Number of camera device
	 */
	public void initSwitchCameraButton(int numOfCameras) {
		// Zero or one camera hides the flip button; only with two or more is it shown and given a
		// listener.
		switch (numOfCameras) {
		case 0:
		case 1:
			btFlipCamera.setVisibility(View.GONE);
			break;
		default: // Device has 2 cameras or more
			btFlipCamera.setVisibility(View.VISIBLE);
			btFlipCamera.setOnClickListener(controller);
			break;
		}
	}

	/**
	 * Initial Flash Button 
	 * @param hasFlash Does device have flash?
	 * @param flashMode which flash mode if has flash
	 */
	public void initFlashButton(boolean hasFlash, int flashMode) {
		if (hasFlash) {
			btFlash.setVisibility(View.VISIBLE);
			btFlash.setOnClickListener(controller);
			setFlashButton(flashMode);
		} else {
			// Drops any rotation left on the button by updateRotateButtons before hiding it; later
			// rotations skip it because it is no longer VISIBLE.
			btFlash.clearAnimation();
			btFlash.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Set flash button to assigned flashMode
	 * @param flashMode Target flash mode to be set (0 auto, 1 on, 2 off)
	 */
	public void setFlashButton(int flashMode) {
		// Any value other than 0, 1 or 2 leaves the current background in place.
		switch (flashMode) {
		case 0:
			btFlash.setBackgroundResource(R.drawable.bt_flash_auto);
			break;

		case 1:
			btFlash.setBackgroundResource(R.drawable.bt_flash_on);
			break;

		case 2:
			btFlash.setBackgroundResource(R.drawable.bt_flash_off);
			break;
		}
	}

	/**
	 * Disable Take picture button
	 */
	public void disableTakePictureButton() {
		// A photo can be triggered from the button or the sliding switch, so both paths are cut:
		// the button stops taking clicks and the switch loses its listener.
		btTakePhoto.setClickable(false);
		ssTakePhoto.setOnSlidingSwitchListener(null);
	}

	/**
	 * Enable Take picture button
	 */
	public void enableTakePictureButton() {
		btTakePhoto.setClickable(true);
		// Reattaches the same controller listener the init methods set.
		ssTakePhoto.setOnSlidingSwitchListener((CameraPreviewController) controller);
	}

	/**
	 * Play button rotate animation
	 */
	public void updateRotateButtons(float fromDegree, float toDegree) {
		// Swap 90 and 270 and use 360 instead of 0 where paired with 90
		if (fromDegree == 90) {
			// Swapping 90 and 270 mirrors each angle (θ becomes 360 − θ, with 180 unchanged).
			// Worked through: (0, 90) keeps 0, then 90 becomes 270 and the 0 becomes 360, so the
			// turn runs 360 to 270; (90, 0) gives 270 to 360. Using 360 in place of 0 keeps these
			// turns to 90 degrees rather than 270.
			fromDegree = 270;
			if (toDegree == 0) {
				toDegree = 360;
			}
		} else if (fromDegree == 270) {
			fromDegree = 90;
		}
		if (toDegree == 90) {
			toDegree = 270;
			if (fromDegree == 0) {
				fromDegree = 360;
			}
		} else if (toDegree == 270) {
			toDegree = 90;
		} 

		// Pivots at each view's centre (0.5 of its own width and height); setFillAfter keeps the
		// final angle once the 500 ms run ends, so the buttons stay rotated.
		Animation animFlipCamera = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animFlipCamera.setDuration(500);
		animFlipCamera.setFillAfter(true);

		// These names all refer to one Animation object, so the info, frame, ratio, flash and flip
		// buttons share a single timeline.
		Animation animFlash = animFlipCamera;
		Animation animRatio = animFlipCamera;
		Animation animFrame = animFlipCamera;
		Animation animInfo = animFlipCamera;
		// Buttons that are not shown are skipped: info in capture mode, and ratio, flash and flip
		// unless they are VISIBLE.
		if (!mIsFromOtherApps) {
			btInfo.startAnimation(animInfo);
		}
		btFrame.startAnimation(animFrame);
		if (btRatio.getVisibility() == View.VISIBLE) {
			btRatio.startAnimation(animRatio);
		}
		if (btFlash.getVisibility() == View.VISIBLE) {
			btFlash.startAnimation(animFlash);
		}
		if (btFlipCamera.getVisibility() == View.VISIBLE) {
			btFlipCamera.startAnimation(animFlipCamera);
		}

		// A second shared animation for the gallery, contest and video buttons, started only
		// outside capture mode, where those buttons are shown.
		Animation animGallery = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animGallery.setDuration(500);
		animGallery.setFillAfter(true);

		Animation animContest = animGallery;
		Animation animGoToVideo = animGallery;
		if (!mIsFromOtherApps) {
			btGoToVideo.startAnimation(animGoToVideo);
			btContest.startAnimation(animContest);
			btGallery.startAnimation(animGallery);
		}

		// The shutter button and the gallery thumbnail each get their own instance with the same
		// angles and timing.
		Animation animPreviewFrame = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animPreviewFrame.setDuration(500);
		animPreviewFrame.setFillAfter(true);
		btTakePhoto.startAnimation(animPreviewFrame);

		Animation animGalleryThumb = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animGalleryThumb.setDuration(500);
		animGalleryThumb.setFillAfter(true);
		ivGalleryThumb.startAnimation(animGalleryThumb);
	}

	/**
	 * Set CameraPreview visibility state
	 * @param enable TRUE set to VISIBLE, FALSE set to GONE
	 */
	public void setCameraPreviewVisible(boolean enable) {
		// GONE, unlike INVISIBLE, also gives up the preview's layout space.
		if (enable) {
			flCameraPreview.setVisibility(View.VISIBLE);
		} else {
			flCameraPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the animation is started here; its listener makes rlFrame visible as it starts and
	 * attaches the page indicator when it ends.
	 */
	public void showFrames() {
		rlFrame.startAnimation(animFrameIn);
		btFrame.setSelected(true);
	}

	/**
	 * The out-animation hides the indicator as it starts and sets rlFrame GONE once it ends.
	 */
	public void hideFrames() {
		rlFrame.startAnimation(animFrameOut);
		btFrame.setSelected(false);
	}
	

	/**
	 * Show frame on preview screen
	 */
	public void setFrame(int position) {
		// Position 0 removes the overlay; any other position with a non-empty path draws that
		// frame from the cache. An empty path leaves the previous frame shown, and any exception
		// thrown during lookup or loading is swallowed with the frame unchanged.
		try {
			String imagePath = SharedInfo.frameItems.get(position).getImagePath();
			if (position == 0) {
				ivFrame.setImageBitmap(null);
			} else if (!imagePath.equals("")) {
				ivFrame.setImageBitmap(cache.get(imagePath).get());
			}
		} catch(Exception e) {}
	}

	public void removeFrame() {
		ivFrame.setImageBitmap(null);
	}

	/**
	 * Splits SharedInfo.frameItems into pages of nine thumbnails; FragmentStatePagerAdapter builds
	 * each page's fragment when the pager needs it.
	 */
	class FramePickerFragmentAdapter extends FragmentStatePagerAdapter {

		public FramePickerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// If reading the size throws, for example because frameItems is null, initFrames is
			// called and listSize stays 0, so this page gets an empty list.
			int listSize = 0;
			try {
				listSize = SharedInfo.frameItems.size();
			} catch (Exception e) {
				SharedInfo.initFrames();
			}
			// Each page shows up to 9 frames
			int startItem = position * 9;
			// The end is exclusive: with 20 frames, page 2 starts at 18 and ends at min(27, 20) =
			// 20, holding two thumbnails.
			int endItem = (startItem + 9 < listSize) ? startItem + 9 : listSize;

			ArrayList<String> itemList = new ArrayList<String>();
			for (int i = startItem; i < endItem; i++) {
				itemList.add(SharedInfo.frameItems.get(i).getThumbPath());
			}

			// Each page carries its own position, and frame picks on it are reported to the
			// controller.
			ItemPickerFragment fragment = ItemPickerFragment.newInstance(itemList, position, 2);

			fragment.setListener((CameraPreviewController) controller);
			return fragment;
		}

		@Override
		public int getCount() {
			// Rounds up so a partly filled last page still counts: 20 frames give ceil(2.22) = 3
			// pages, and an empty list gives 0.
			return (int) Math.ceil(SharedInfo.frameItems.size() / 9.0);
		}

	}

	/**
	 * Set type of Frame Picker
	 * @param type 3 is Square, 4 is 4:3
	 */
	public void setFramePickerType(int type) {
		// Type 3 and any unrecognised value select frameItems11; type 4 selects frameItems43.
		switch (type) {
		case 3:
			SharedInfo.frameItems = SharedInfo.frameItems11;
			break;
		case 4:
			SharedInfo.frameItems = SharedInfo.frameItems43;
			break;
		default:
			SharedInfo.frameItems = SharedInfo.frameItems11;
			break;
		}

		// A new adapter is built so the pager drops pages made from the previous list.
		initFrameAdapter();
	}

	public void forceSlideFrame() {
		// Needs initFrameAdapter to have run; the pager then asks getCount again after the list
		// has changed.
		frameAdapter.notifyDataSetChanged();
	}

	public void setGalleryThumbnail(String uri) {
		if (uri == null) {
			String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.MIME_TYPE };
			// managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
			Cursor cursor = fragAct.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor.moveToFirst()) {
				String imageLocation = cursor.getString(1);
				uri = "file://" + imageLocation;
			}
		} else if (!uri.startsWith("file://")) {
			uri = "file://" + uri;
		}

		imageLoader.displayImage(uri, ivGalleryThumb, optionsDisplayImage, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {
					imageUri = imageUri.substring("file://".length());
					ExifInterface exif = new ExifInterface(imageUri);
					// A missing orientation tag is read as ROTATE_90, and the helper's degrees
					// plus 180 give the applied rotation; any failure keeps the unrotated image
					// the loader already showed.
					int exifOrient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90);
					Matrix matrix = new Matrix();
					matrix.postRotate(BitmapHelper.convertExifOrientToDegrees(loadedImage, exifOrient) + 180);
					Bitmap rotateBitmap = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(),
							matrix, true);
					((ImageView) view).setImageBitmap(rotateBitmap);
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * Builds the frame panel's show and hide animations; the listeners change visibility at the
	 * edges so the panel is visible throughout the slide-in and hidden only after the slide-out
	 * finishes.
	 */
	private void createAnim(int resIdIn, int resIdOut) {
		animFrameIn = AnimationUtils.loadAnimation(fragAct, resIdIn);
		animFrameIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				rlFrame.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIndicator.setVisibility(View.VISIBLE);
				// The indicator is bound each time the panel finishes opening, so it follows the
				// pager as it is at that moment.
				mIndicator.setViewPager(framesPager);
			}
		});

		animFrameOut = AnimationUtils.loadAnimation(fragAct, resIdOut);
		animFrameOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mIndicator.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlFrame.setVisibility(View.GONE);
			}
		});
	}
}

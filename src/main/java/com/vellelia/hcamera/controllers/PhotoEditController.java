/*
 * Runs a photo editing screen: it loads one image, lets the user filter, brighten, spot-blur,
 * rotate, flip, frame and sticker it, then saves the rendered result. The image is kept as three
 * static layers: originalBitmap is the loaded picture, filteredBitmap is the original with a
 * filter applied, and blurredBitmap is the filtered layer with a spot blur. Each edit runs in an
 * AsyncTask that rebuilds the layers it affects in the background, shows the topmost layer on the
 * editing surface, and marks the photo unsaved. InitViewTask must finish before any other task
 * runs, because it creates imageProcessor and the first originalBitmap. Saving renders the surface
 * and writes a JPEG, then either returns a capture result, opens the share screen, or stays on the
 * page.
 */
package com.vellelia.hcamera.controllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.PhotoEditActivity;
import com.vellelia.hcamera.activities.SharePhotoNewActivity;
import com.vellelia.hcamera.activities.ShopActivity;
import com.vellelia.hcamera.listeners.OnPagerItemClickedListener;
import com.vellelia.hcamera.subviews.ImageEditingSurface;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.BitmapHelper;
import com.vellelia.hcamera.utils.BitmapScaler;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.ImageFlipRotateState;
import com.vellelia.hcamera.utils.ImageProcessor;
import com.vellelia.hcamera.utils.SavingMedia;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.views.PhotoEditView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.londatiga.android.QuickAction;

/**
 * Acts as the listener for every control of PhotoEditView, which it creates in initView and hands
 * itself to.
 */
public class PhotoEditController extends CoreController implements ApplicationConfigs, OnPagerItemClickedListener, AdapterView.OnItemClickListener,
		ImageEditingSurface.OnEditingSurfaceListener, SeekBar.OnSeekBarChangeListener, QuickAction.OnActionItemClickListener,
		QuickAction.OnDismissListener {
	private PhotoEditView mView;

	int REQUEST_PHOTO_EFFECT = 18;
	/**
	 * Toolbar clicks keep at most one of these four panel flags true; initView starts with the
	 * filters panel shown.
	 */
	private boolean isShowingFilters;
	private boolean isShowingStickers;
	private boolean isShowingFrames;
	private boolean isShowingAdjust;

	int currentIndex = 0;

	/**
	 * Only the brightness button turns this on; every other tool turns it off and hides the
	 * slider.
	 */
	private boolean isBrightnessMode;

	/**
	 * Slider progress divided by 50: progress 25 gives 0.5, and 50 gives the neutral 1.0.
	 */
	float brightnessValue = 1.0f;

	private boolean isInBlurMode;
	/**
	 * Static, so it is shared by every controller; cleanUp recycles it and sets it to null.
	 */
	private static Bitmap originalBitmap;
	/**
	 * Non-null means a spot blur is active; filter, rotate and flip tasks rebuild it, and
	 * BLUR_CLEAR drops it.
	 */
	private static Bitmap blurredBitmap;
	/**
	 * Null means no filter is chosen; InitViewTask resets it to null each time it loads the image.
	 */
	private static Bitmap filteredBitmap;

	/**
	 * Created only once InitViewTask succeeds; rotate and flip give it the new original through
	 * setBitmapSrc.
	 */
	private ImageProcessor imageProcessor;
	/**
	 * The last chosen frame, reapplied when the image is reloaded; 0 lets the launching intent's
	 * "frame_index" decide.
	 */
	int frame_index = 0;

	/**
	 * Set only after a successful save without a capture action; each edit task clears it through
	 * setSaved(false).
	 */
	private boolean isSaved;
	/**
	 * Reused by save-and-share when nothing has changed since the last save, so the photo is not
	 * written twice.
	 */
	private String mostRecentSavedPath;
	/**
	 * Set by saveEditedPhoto and read when the save finishes; null means stay on this page.
	 */
	private Intent nextIntent;
	// No initialiser: the InitViewTask that the super constructor starts may set it first.
	private int ratio;

	/**
	 * The last spot-blur touch, kept so the blur can be rebuilt after a brightness or filter
	 * change.
	 */
	int unblurX, unblurY;
	float unblurRadius;
	Intent intentExtras;

	/**
	 * Field initialisers such as brightnessValue = 1.0f and frame_index = 0 run only after
	 * super(act) returns.
	 */
	public PhotoEditController(CoreFragmentActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mView = new PhotoEditView(this);
		isShowingFilters = true;
	}

	@Override
	protected void initValue() {
		// A null or empty "image_path" makes InitViewTask use the "image_bitmap" extra instead.
		intentExtras = fragAct.getIntent();
		new InitViewTask().execute(intentExtras.getStringExtra("image_path"));
	}

	@Override
	public void cleanUp() {
		// The static bitmaps are recycled and nulled so a later screen cannot draw a recycled
		// bitmap.
		mView.cleanUp();

		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}

		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}

		if (filteredBitmap != null) {
			filteredBitmap.recycle();
			filteredBitmap = null;
		}

		ImageFlipRotateState.clearState();
	}

	@Override
	public void onClick(View v) {
		Intent intentShop;
		switch (v.getId()) {
		case R.id.bt_save_share: {
			// Buttons are disabled so a second tap cannot start another save; in the shown code
			// only a failed save re-enables them.
			mView.enableButtons(false);

			Intent intent = new Intent(fragAct, SharePhotoNewActivity.class);
			if (!isSaved) {
				saveEditedPhoto(intent);
			} else {
				intent.putExtra("image_path", mostRecentSavedPath);
				fragAct.startActivity(intent);
			}
		}
			break;
		case R.id.iv_more_stickers:
			mView.showMoreStickersImage(false);
			break;
		case R.id.iv_more_frames:
			mView.showMoreFramesImage(false);
			break;
		// Toggles between ratio 11 (1x1 crop, frame picker type 3) and 43 (4x3 crop, type 4), then
		// reloads from the original path, which drops the filter, rotation and flip.
		case R.id.bt_sub_size: {
			if (ratio == 11) {
				ratio = 43;
				mView.setFramePickerType(4);
				mView.setSubSize43();
			} else {
				ratio = 11;
				mView.setFramePickerType(3);
				mView.setSubSize11();
			}
			intentExtras = fragAct.getIntent();
			ImageFlipRotateState.clearState();
			new InitViewTask().execute(intentExtras.getStringExtra("image_path"));
			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();
		}
			break;
		case R.id.bt_sub_brightness:
			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			// Brightness toggles the slider, and blur mode is always switched off first.
			isBrightnessMode = !isBrightnessMode;

			if (isBrightnessMode)
				mView.showSbBrightness();
			else
				mView.hideSbBrightness();

			break;

		case R.id.bt_sub_rotate:
			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			// The flag is set in onPreExecute on the main thread, so a tap while a rotation is
			// running is ignored.
			if (isRotating == false)
				new RotateBitmapTask().execute("");
			break;

		case R.id.bt_sub_flip:

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			if (isFlipping == false)
				new FlippingBitmapTask().execute("");
			break;

		case R.id.bt_sub_blur:
			isBrightnessMode = false;
			mView.hideSbBrightness();
			// The chosen blur shape comes back through onItemClick(QuickAction, int, int).
			mView.showBlurPopup();
			break;
		// Each panel button closes the other panels, ends blur and brightness modes, then toggles
		// its own panel.
		case R.id.bt_filters:
			if (isShowingFrames) {
				mView.hideFrames();
				isShowingFrames = false;
			}
			if (isShowingStickers) {
				mView.hideStickers();
				isShowingStickers = false;
			}
			if (isShowingAdjust) {
				mView.hideAdjust();
				isShowingAdjust = false;
			}

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			isShowingFilters = !isShowingFilters;
			if (isShowingFilters)
				mView.showFilters();
			else
				mView.hideFilters();
			// MODE_STICKER is set again so touches on the surface are no longer taken as blur
			// spots.
			mView.getEditingView().setMode(ImageEditingSurface.MODE_STICKER);
			break;
		case R.id.bt_frames:
			if (isShowingStickers) {
				mView.hideStickers();
				isShowingStickers = false;
			}
			if (isShowingFilters) {
				mView.hideFilters();
				isShowingFilters = false;
			}
			if (isShowingAdjust) {
				mView.hideAdjust();
				isShowingAdjust = false;
			}

			// The frame picker type follows the ratio: 3 for 11, 4 for anything else.
			if (ratio == 11) {
				mView.setFramePickerType(3);
			} else {
				mView.setFramePickerType(4);
			}

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			isShowingFrames = !isShowingFrames;
			if (isShowingFrames)
				mView.showFrames();
			else
				mView.hideFrames();
			mView.getEditingView().setMode(ImageEditingSurface.MODE_STICKER);
			break;
		case R.id.bt_stickers:
			if (isShowingFrames) {
				mView.hideFrames();
				isShowingFrames = false;
			}
			if (isShowingFilters) {
				mView.hideFilters();
				isShowingFilters = false;
			}
			if (isShowingAdjust) {
				mView.hideAdjust();
				isShowingAdjust = false;
			}

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			isShowingStickers = !isShowingStickers;
			if (isShowingStickers)
				mView.showStickers();
			else
				mView.hideStickers();
			mView.getEditingView().setMode(ImageEditingSurface.MODE_STICKER);
			break;
		case R.id.bt_adjust:
			if (isShowingStickers) {
				mView.hideStickers();
				isShowingStickers = false;
			}
			if (isShowingFrames) {
				mView.hideFrames();
				isShowingFrames = false;
			}
			if (isShowingFilters) {
				mView.hideFilters();
				isShowingFilters = false;
			}

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			isBrightnessMode = false;
			mView.hideSbBrightness();

			isShowingAdjust = !isShowingAdjust;
			if (isShowingAdjust)
				mView.showAdjust();
			else
				mView.hideAdjust();
			break;
		case R.id.bt_save:
			if (!isSaved) {
				// A null next intent means the page stays open after saving and shows a toast.
				saveEditedPhoto(null);
			} else {
				Toast.makeText(fragAct, fragAct.getString(R.string.image_already_saved), Toast.LENGTH_SHORT).show();
			}
			break;
		// "type" is 2 while frames are shown and 1 while stickers are shown, the same codes that
		// onPagerItemClicked and RefreshItems use; with neither shown no type is sent.
		case R.id.bt_add:
			intentShop = new Intent(fragAct, ShopActivity.class);

			if (isShowingFrames) {
				intentShop.putExtra("type", 2);
			} else if (isShowingStickers) {
				intentShop.putExtra("type", 1);
			}

			fragAct.startActivityForResult(intentShop, 7);
			break;
		case R.id.bt_close:
			((PhotoEditActivity) fragAct).leaveEditPage();
			break;
		}
	}

	@Override
	public void onPagerItemClicked(int type, int position) {
		switch (type) {
		case 1:
			mView.addStickerToView(position);
			mView.hideStickers();
			isShowingStickers = false;
			break;
		case 2:
			mView.setFrameToView(position);
			frame_index = position;
			mView.hideFrames();
			isShowingFrames = false;
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mView.setFilterSelected(position);

		switch (position) {
		case 0:
			new FilterBitmapTask().execute(0);
			break;
		case 1:
			new FilterBitmapTask().execute(1);
			break;
		case 2:
			new FilterBitmapTask().execute(2);
			break;
		case 3:
			new FilterBitmapTask().execute(3);
			break;
		case 4:
			new FilterBitmapTask().execute(4);
			break;
		case 5:
			new FilterBitmapTask().execute(5);
			break;
		case 6:
			new FilterBitmapTask().execute(6);
			break;
		case 7:
			new FilterBitmapTask().execute(7);
			break;
		case 8:
			new FilterBitmapTask().execute(8);
			break;
		case 9:
			new FilterBitmapTask().execute(9);
			break;
		case 10:
			new FilterBitmapTask().execute(10);
			break;
		case 11:
			new FilterBitmapTask().execute(11);
			break;
		case 12:
			new FilterBitmapTask().execute(12);
			break;
		case 13:
			new FilterBitmapTask().execute(13);
			break;
		case 14:
			new FilterBitmapTask().execute(14);
			break;
		case 15:
			new FilterBitmapTask().execute(15);
			break;
		}
	}

	/**
	 * True while a BrightBitmapTask runs, so slider moves start at most one task at a time.
	 */
	boolean isBrightRunning;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		brightnessValue = (float) progress / 50;

		if (isBrightRunning == false) {
			new BrightBitmapTask().execute(brightnessValue);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Releasing the slider makes brightness part of the edit; if a spot blur is active it is
	 * rebuilt, because BlurBitmapTask brightens its result when isBrightened is set.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		isBrightened = true;
		mView.getEditingView().setBrightnessValue(brightnessValue);

		if (blurredBitmap != null) {
			new BlurBitmapTask().execute(unblurX + "", unblurY + "", unblurRadius + "");
		}
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		switch (actionId) {
		// With the blur dropped, the next layer down is shown: a fresh brightness pass, else the
		// filtered layer, else the original.
		case PhotoEditView.BLUR_CLEAR:
			blurredBitmap = null;
			if (isBrightened)
				new BrightBitmapTask().execute(brightnessValue);
			else if (filteredBitmap != null) {
				mView.getEditingView().setBackgroundBitmap(filteredBitmap);
			} else
				mView.getEditingView().setBackgroundBitmap(originalBitmap);

			isInBlurMode = false;
			mView.setBlurMode(isInBlurMode);
			break;
		// Rect and circle both only switch blur mode on here.
		case PhotoEditView.BLUR_RECT:
			isInBlurMode = true;
			mView.setBlurMode(isInBlurMode);
			break;
		case PhotoEditView.BLUR_CIRCLE:
			isInBlurMode = true;
			mView.setBlurMode(isInBlurMode);
			break;
		}
	}

	@Override
	public void onDismiss() {

	}

	/**
	 * Parameters are x, y and radius as strings, such as "120", "80", "45.0", parsed back before
	 * use.
	 */
	class BlurBitmapTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// With no filter chosen, a copy of the original becomes the filtered layer, so later
			// tasks find it non-null.
			if (filteredBitmap == null)
				filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

			// The blur is built from the filtered layer, and brightness is applied afterwards, so
			// the order is filter, blur, brightness.
			blurredBitmap = imageProcessor.applySpotBlur(filteredBitmap, Integer.parseInt(params[0]), Integer.parseInt(params[1]),
					Float.parseFloat(params[2]));

			if (isBrightened)
				imageProcessor.applyBrightness(blurredBitmap, brightnessValue);

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != -1) {
				mView.getEditingView().setBackgroundBitmap(blurredBitmap);
				setSaved(false);
			}
		}
	}

	@Override
	public void onSpotBlurTouched(int x, int y, float r) {
		unblurX = x;
		unblurY = y;
		unblurRadius = r;
		new BlurBitmapTask().execute(x + "", y + "", r + "");
	}

	/**
	 * Set when the slider is released and cleared when a new filter is applied.
	 */
	boolean isBrightened;

	/**
	 * Brightens a fresh copy of the filtered or original layer, leaving both unchanged; the blur
	 * layer is not included.
	 */
	class BrightBitmapTask extends AsyncTask<Float, Integer, Boolean> {
		Bitmap tempBrightBitmap;
		float tempBrightnessValue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isBrightRunning = true;
		}

		@Override
		protected Boolean doInBackground(Float... params) {
			tempBrightnessValue = params[0];

			// Starting from a copy means each pass uses the unbrightened base, so values do not
			// stack: 1.5 after 1.2 is not 1.8.
			if (filteredBitmap != null)
				tempBrightBitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
			else
				tempBrightBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			imageProcessor.applyBrightness(tempBrightBitmap, params[0]);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isBrightRunning = false;

			if (result) {
				mView.getEditingView().setBackgroundBitmap(tempBrightBitmap);
				setSaved(false);
			}
			// The slider moved on while this ran: its last value is applied too.
			if (tempBrightnessValue != brightnessValue)
				new BrightBitmapTask().execute(brightnessValue);
		}

	}

	/**
	 * Returns true only when back closed the frames or stickers panel; open filters or adjust
	 * panels do not consume it.
	 */
	public boolean onBackPressed() {

		if (isShowingFrames) {
			mView.hideFrames();
			isShowingFrames = false;
			return true;
		} else if (isShowingStickers) {
			mView.hideStickers();
			isShowingStickers = false;
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds filteredBitmap from originalBitmap for the filter id, then rebuilds the blur on top
	 * if a blur is active.
	 */
	class FilterBitmapTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getString(R.string.processing), false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			try {
				// Most cases filter a fresh copy of the original; CALM and POSTER pass no bitmap
				// and use the processor's own source.
				switch (params[0]) {
				case ImageProcessor.NO_FILTER:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					break;
				case ImageProcessor.BRIGHTNESS:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					imageProcessor.applyBrightness(filteredBitmap, 1.8f);
					break;

				case ImageProcessor.VIVID:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					// The effect is centred on the middle of the image with a radius of three
					// quarters of its width: a 768 x 576 image gives centre (384, 288) and radius
					// 576.
					filteredBitmap = imageProcessor.applyVivid(filteredBitmap, (int) (filteredBitmap.getWidth() * 0.5f),
							(int) (filteredBitmap.getHeight() * 0.5f), filteredBitmap.getWidth() * 0.75f);
					break;

				case ImageProcessor.BOLD:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					filteredBitmap = imageProcessor.applyBold(filteredBitmap, (int) (filteredBitmap.getWidth() * 0.5f),
							(int) (filteredBitmap.getHeight() * 0.5f), filteredBitmap.getWidth() * 0.75f);
					break;

				case ImageProcessor.COOL:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					filteredBitmap = imageProcessor.applyCool(filteredBitmap, (int) (filteredBitmap.getWidth() * 0.5f),
							(int) (filteredBitmap.getHeight() * 0.5f), filteredBitmap.getWidth() * 0.75f);
					break;

				case ImageProcessor.CALM:
					filteredBitmap = imageProcessor.applyChannelMix();
					break;

				case ImageProcessor.POSTER:
					filteredBitmap = imageProcessor.applyPosterize();
					break;

				case ImageProcessor.GRAYSCALE:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					imageProcessor.applyGrayscale(filteredBitmap);
					break;

				case ImageProcessor.SEPIA:
					filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
					imageProcessor.applySepia(filteredBitmap, 1, -15, 10, 30);
					break;

				case ImageProcessor.XPRO:
					filteredBitmap = imageProcessor.applyXPRO(originalBitmap, false);
					break;

				case ImageProcessor.HDR:
					filteredBitmap = imageProcessor.applyHDR(originalBitmap);
					break;

				case ImageProcessor.EARLY_BIRD:
					filteredBitmap = imageProcessor.applyEarlyBird(originalBitmap, false);
					break;
				case ImageProcessor.HUDSON:
					filteredBitmap = imageProcessor.applyHudson(originalBitmap, false);
					break;
				case ImageProcessor.LOFI:
					filteredBitmap = imageProcessor.applyLofi(originalBitmap, false);
					break;
				case ImageProcessor.RETRO:
					filteredBitmap = imageProcessor.applyRetro(originalBitmap);
					break;
				case ImageProcessor.CYANO:
					filteredBitmap = imageProcessor.applyCyano(originalBitmap);
					break;

				case ImageProcessor.BLUR:
					// A quarter-width radius: 768 pixels wide gives 192.
					filteredBitmap = imageProcessor.applySpotBlur(originalBitmap, (int) (originalBitmap.getWidth() * 0.5f),
							(int) (originalBitmap.getHeight() * 0.5f), originalBitmap.getWidth() * 0.25f);
					break;
				}
			} catch (Exception e) {
				// A failed filter returns -1: no layer is shown, but brightness is still reset and
				// the photo marked unsaved.
				return -1;
			}

			mView.getEditingView().setFiltered(params[0]);

			// A filter that returned null falls back to a plain copy of the original.
			if (filteredBitmap == null)
				filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

			// Re-apply the spot blur on top of the new filter if one is active
			if (blurredBitmap != null) {
				blurredBitmap = imageProcessor.applySpotBlur(filteredBitmap, unblurX, unblurY, unblurRadius);
				return 2;
			}

			return 1;

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();
			// 1 shows the filter, 2 shows the rebuilt blur on top of it, and -1 shows nothing new.
			if (result == 1) {
				mView.getEditingView().setBackgroundBitmap(filteredBitmap);
			} else if (result == 2) {
				mView.getEditingView().setBackgroundBitmap(blurredBitmap);
			}
			// A new filter discards the brightness edit, so the slider and the value both return
			// to 1.
			if (isBrightened) {
				isBrightened = false;
				mView.setSbBrightnessValue(1f);
				brightnessValue = 1f;
			}
			setSaved(false);
		}

	}

	/**
	 * Loads the image from the given path, or from the intent's bitmap extra when the path is null
	 * or empty, then sets up the surface on the main thread.
	 */
	class InitViewTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getResources().getString(R.string.loading), false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (params[0] != null && !params[0].equals("")) {
				try {
					String imagePath = params[0];

					// Only a ratio of 0 reads the intent's "ratio" (default 11), so a ratio chosen
					// with the size button survives the reload.
					if (ratio == 0) {
						ratio = fragAct.getIntent().getExtras().getInt("ratio", 11);
					}

					// An image not marked "isCropped" is cropped to 1x1 or 4x3 with 768 passed to
					// BitmapHelper; a cropped one is decoded as it is.
					if (!intentExtras.getBooleanExtra("isCropped", false)) {
						if (ratio == 11)
							originalBitmap = BitmapHelper.cropScaleBitmapTo1x1(imagePath, 768);
						else
							originalBitmap = BitmapHelper.cropScaleBitmapTo4x3(imagePath, 768);
					} else {
						originalBitmap = BitmapFactory.decodeFile(imagePath);
					}

					// The bitmap is written to a temp JPEG at quality 90 because BitmapScaler
					// reads from a path.
					File photo = FileSystemManager.getTempFile();
					String photoPath = photo.getPath();

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(photoPath);
						if (!originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos))
							return false;
						fos.flush();
						fos.close();
					} catch (IOException e) {
						Log.e("PictureDemo", "Exception in photoCallback", e);
						return false;
					} finally {
						if (fos != null)
							fos.close();
					}
					BitmapScaler scaler;
					// A 4x3 image is scaled to three quarters of the screen width, so a width of
					// 1080 gives 810, and rotation is disabled; 1x1 gets the full width.
					if (ratio == 43) {
						scaler = new BitmapScaler(photoPath, (int) (SharedInfo.SCREEN_WIDTH * 0.75f));
						mView.disableRotatebt();
					} else {
						scaler = new BitmapScaler(photoPath, SharedInfo.SCREEN_WIDTH);
						mView.enableRotatebt();
					}

					originalBitmap = scaler.getScaled();

					Log.d("Kestrel", "OriginalBitmap Size : " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());

					// Sticker and frame lists are built only when still null, so reloads reuse
					// them.
					if (SharedInfo.stickerItems == null) {
						SharedInfo.initStickers();
					}

					if (SharedInfo.frameItems == null) {
						SharedInfo.initFrames();
					}

					return true;
				} catch (Exception e) {
					return false;
				}
			} else {
				try {
					// The bitmap extra is used as it is, with no crop or scale.
					originalBitmap = fragAct.getIntent().getParcelableExtra("image_bitmap");

					if (SharedInfo.stickerItems == null) {
						SharedInfo.initStickers();
					}

					if (SharedInfo.frameItems == null) {
						SharedInfo.initFrames();
					}

					return true;
				} catch (Exception e) {
					return false;
				}
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();

			if (result) {
				// The filter layer is cleared and a new processor made for the reloaded original,
				// so earlier filters do not carry over.
				filteredBitmap = null;
				imageProcessor = new ImageProcessor(originalBitmap);
				mView.getEditingView().setBackgroundBitmap(originalBitmap);
				mView.initAdapters();

				// frame_index 0 takes the intent's "frame_index"; a frame already chosen is kept.
				if (frame_index == 0)
					frame_index = fragAct.getIntent().getIntExtra("frame_index", frame_index);
				mView.setFrameToView(frame_index);
			}
		}
	}

	// Rotation Code
	boolean isRotating;

	/**
	 * Rotates the original, and the blur and filter layers when present, so all stay aligned, then
	 * returns the topmost one.
	 */
	class RotateBitmapTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			isRotating = true;
			fragAct.showProgressDialog("", fragAct.getString(R.string.processing), false);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The original is rotated through a copy, which is recycled once rotateBitmap returns.
			final Bitmap tempOriginal = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			originalBitmap = BitmapHelper.rotateBitmap(tempOriginal);
			tempOriginal.recycle();
			// The processor gets the rotated original so CALM and POSTER filters later match it.
			imageProcessor.setBitmapSrc(originalBitmap);

			if (blurredBitmap != null) {
				blurredBitmap = BitmapHelper.rotateBitmap(blurredBitmap);
				if (filteredBitmap != null)
					filteredBitmap = BitmapHelper.rotateBitmap(filteredBitmap);

				return blurredBitmap;
			} else if (filteredBitmap != null) {
				filteredBitmap = BitmapHelper.rotateBitmap(filteredBitmap);

				return filteredBitmap;
			} else
				return originalBitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();
			// The rotation is recorded even when the result is null.
			ImageFlipRotateState.rotate();
			isRotating = false;
			if (result != null) {
				mView.getEditingView().setBackgroundBitmap(result);
				setSaved(false);
			}
		}

	}

	/**
	 * Holds a start and an end point, each starting at (0, 0).
	 */
	class PointPair {
		public PointF StartPoint = new PointF();
		public PointF EndPoint = new PointF();
	}

	// Flipping code
	boolean isFlipping;

	/**
	 * Flips each layer the same way RotateBitmapTask rotates it and shows the topmost one.
	 */
	class FlippingBitmapTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isFlipping = true;

			fragAct.showProgressDialog("", fragAct.getString(R.string.processing), false);
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			final Bitmap tempOriginal = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
			originalBitmap = BitmapHelper.flipBitmap(tempOriginal);
			tempOriginal.recycle();
			imageProcessor.setBitmapSrc(originalBitmap);

			if (blurredBitmap != null) {
				blurredBitmap = BitmapHelper.flipBitmap(blurredBitmap);
				if (filteredBitmap != null)
					filteredBitmap = BitmapHelper.flipBitmap(filteredBitmap);

				return blurredBitmap;
			} else if (filteredBitmap != null) {
				filteredBitmap = BitmapHelper.flipBitmap(filteredBitmap);

				return filteredBitmap;
			} else
				return originalBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();
			// The flip is recorded even when the result is null.
			ImageFlipRotateState.flip();
			isFlipping = false;

			if (result != null) {
				mView.getEditingView().setBackgroundBitmap(result);
				setSaved(false);
			}
		}
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing; the separator suffix stops
	 * "/data/app" from matching "/data/apple".
	 */
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(fragAct.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as inside, so the save falls back to a new
			// media file.
			return true;
		}
	}

	public void saveEditedPhoto(Intent nextIntent) {
		// Stored before the task starts because onPostExecute reads it when the save finishes.
		this.nextIntent = nextIntent;

		new SaveEditedPhotoTask().execute("");
	}

	class SaveEditedPhotoTask extends AsyncTask<String, String, String> {
		String action;
		Uri output;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getString(R.string.saving), false);

			// The caller's action and output target are read on the main thread before the
			// background work.
			action = fragAct.getIntent().getStringExtra("action");
			output = fragAct.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		}

		@Override
		protected String doInBackground(String... data) {

			// The rendered surface includes frame and stickers; the bitmap is recycled on every
			// exit path.
			final Bitmap bitmap = mView.getEditingView().saveImage();

			final File photo;
			// The caller's EXTRA_OUTPUT path is used unless it is null or lies in this app's data
			// directory; otherwise a new file comes from SavingMedia.getOutputMediaFile(3).
			if (output != null && output.getPath() != null && !isInsideAppDataDir(new File(output.getPath()))) {
				photo = new File(output.getPath());
			} else {
				photo = SavingMedia.getOutputMediaFile(3);
			}

			String photoPath = photo.getPath();

			OutputStream fos = null;
			try {
				// A caller's content location is written through its provider: its path is no file.
				fos = output != null && ContentResolver.SCHEME_CONTENT.equals(output.getScheme())
						? fragAct.getContentResolver().openOutputStream(output) : new FileOutputStream(photoPath);
				// A failed compress is turned into IOException so it shares the single failure
				// path.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos))
					throw new IOException("the photo could not be written");
				fos.flush();
				fos.close();
			} catch (IOException e) {
				Log.e("PictureDemo", "Exception in photoCallback", e);
				bitmap.recycle();
				return null;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
			// The media scanner is told about the path so the photo is added to the media store.
			MediaScannerConnection.scanFile(fragAct, new String[] { photo.getPath() }, null, null);

			bitmap.recycle();

			return photoPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();
			if (result == null) {
				// Nothing was saved: the page stays, unsaved, and draws again.
				mView.getEditingView().restartSurface();
				mView.enableButtons(true);
				return;
			}
			mostRecentSavedPath = result;

			// For ACTION_IMAGE_CAPTURE the activity returns RESULT_OK and finishes, without
			// setting isSaved.
			final boolean isIntentAction = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
			// When started for an image capture request, report success and close
			if (isIntentAction) {
				fragAct.setResult(Activity.RESULT_OK);
				fragAct.finish();
			} else {
				if (nextIntent == null) {
					setSaved(true);
					// saveImage stopped the drawing thread; the page stays, so it draws again.
					mView.getEditingView().restartSurface();
					Toast.makeText(fragAct, fragAct.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
				} else {
					// The share screen receives the saved path as "image_path".
					nextIntent.putExtra("image_path", result);
					fragAct.startActivity(nextIntent);
					setSaved(true);
				}
			}
		}
	}

	public PhotoEditView getView() {
		return mView;
	}

	/**
	 * Parameter 1 rebuilds the sticker list and 2 the frame list; any other value does nothing,
	 * but the view is updated either way.
	 */
	class RefreshItems extends AsyncTask<Integer, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			if (params[0] == 1) {
				SharedInfo.initStickers();
				return true;
			} else if (params[0] == 2) {
				SharedInfo.initFrames();
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			fragAct.dismissProgressDialog();

			mView.updateView();
		}
	}

	public void refreshStickers() {
		new RefreshItems().execute(1);
	}

	public void refreshFrames() {
		new RefreshItems().execute(2);
	}
}

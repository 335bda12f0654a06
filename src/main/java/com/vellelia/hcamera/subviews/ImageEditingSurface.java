/*
 * Hosts a photo-editing preview: a background image, an optional frame overlay, movable stickers
 * and a spot-blur circle, all drawn by a background DrawingThread that repeatedly locks the
 * SurfaceHolder canvas and calls onDraw. Touch events, the public setters and the drawing loop all
 * synchronize on the same SurfaceHolder, so state never changes in the middle of a frame. Touches
 * edit either stickers or the blur spot, chosen by setMode. saveImage stops the thread and
 * rebuilds the result at full resolution from the temp file, scaling every preview coordinate by
 * the ratio of full width to preview background width.
 */
package com.vellelia.hcamera.subviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.BitmapCache;
import com.vellelia.hcamera.utils.BitmapHelper;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.ImageFlipRotateState;
import com.vellelia.hcamera.utils.ImageProcessor;
import com.vellelia.hcamera.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("WrongCall")
public class ImageEditingSurface extends SurfaceView implements ApplicationConfigs, SurfaceHolder.Callback {

	/**
	 * Null only after destroyDrawingThread; the setters below check it and do nothing while it is
	 * null.
	 */
	private DrawingThread _thread;
	private Bitmap bgImage = null;
	private Frame frame = null;

	Context context;

	public ArrayList<Sticker> stickers = new ArrayList<Sticker>();
	private OnEditingSurfaceListener listener;
	BitmapCache frameCache, stickerCache;
	Paint paint;
	int filterId = 0;
	/**
	 * width and height start from the layout dimensions and are replaced by the real surface size
	 * in surfaceChanged; all centering math uses them.
	 */
	int width, defaultWidth, defaultHeight;
	int height;
	int stickerId = 0;
	/**
	 * Preview sticker side length in pixels; saveImage scales it by the full-size ratio.
	 */
	int stickerDefWidth;
	int rotateAngle = 0;
	/**
	 * Width of the current background, used to work out the horizontal offset when the background
	 * is narrower than the view and drawn centered.
	 */
	int bgWidth;
	boolean isFlip = false;
	int unblurX, unblurY = -1;
	/**
	 * Preview-space blur radius, rewritten on every blur draw as DEFAULT_UNBLUR_RADIUS times the
	 * pinch scale.
	 */
	float unblurRadius = -1;
	Bitmap fullSizeBitmap;
	private static final int DEFAULT_UNBLUR_RADIUS = 100;
	float brightValue = 1.0f;

	Rect stickerRect, adjustRect, removeRect;
	Sticker focusedItem = null;
	Bitmap selFrameBitmap, removeBitmap, adjustBitmap;
	Paint eraserPaint;

	boolean isTouched, isRemoveTouched, isAdjustTouched = false;
	boolean shouldDrawBlur = false;

	public static final int MODE_STICKER = 1;
	public static final int MODE_BLUR = 2;

	int mode = MODE_STICKER; // default mode is sticker mode


	Paint paintShader = new Paint();

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Pinch changes accumulate multiplicatively; the clamp to 1..5 keeps the blur radius
			// between 100 and 500 preview pixels.
			mScaleFactor *= detector.getScaleFactor();

			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
			invalidate();
			return true;
		}
	}

	private float mScaleFactor = 1.f;
	private ScaleGestureDetector mScaleDetector;

	public ImageEditingSurface(Context context) {
		super(context);
		this.context = context;
		initSurface(context);
	}

	public ImageEditingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSurface(context);
	}

	public ImageEditingSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initSurface(context);
	}

	/**
	 * Shared by all three constructors; it registers the surface callback, builds the first
	 * drawing thread without starting it, loads the selection and icon bitmaps, and sets up the
	 * caches and paints.
	 */
	private void initSurface(Context context) {

		// Register for events with a SurfaceHolder
		getHolder().addCallback(this);

		// Create the thread
		_thread = new DrawingThread(getHolder(), this);

		// setFocusable
		setFocusable(true);

		stickerDefWidth = context.getResources().getDimensionPixelSize(R.dimen.load_sticker_size);

		selFrameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_frame);
		removeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.close_button);
		adjustBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate_right_button);

		// create cache
		frameCache = new BitmapCache();
		stickerCache = new BitmapCache();

		// adjust the sticker size to default stickerWidth
		stickerCache.setScaleSize(stickerDefWidth);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// With DST_IN and alpha 0, drawing with this paint keeps the destination scaled by zero
		// alpha, which clears the covered pixels; the blur overlay uses it to punch a hole.
		eraserPaint = new Paint();
		eraserPaint.setStyle(Paint.Style.FILL);
		eraserPaint.setAlpha(0);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		eraserPaint.setAntiAlias(true);

		unblurRadius = DEFAULT_UNBLUR_RADIUS;

		// get editing surface default dimension (width, height)
		Resources res = getResources();
		width = defaultWidth = (int)res.getDimension(R.dimen.image_edit_width);

		height = defaultHeight = (int)res.getDimension(R.dimen.image_edit_height);

		// allocate scale detector instance
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		// Updates the drawing size only; stickers already placed keep their old coordinates.
		this.width = width;
		this.height = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createDrawingThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroyDrawingThread();		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The lock is the one the drawing thread holds during onDraw, so sticker and blur state is
		// never changed mid-frame.
		if (_thread != null) {

			// Lock the surface e.g. Drawing thread
			synchronized (_thread.getSurfaceHolder()) {

				switch (mode) {
				case MODE_STICKER:

					onTouchStickerMode(event);
					break;

				case MODE_BLUR:

					onTouchSpotBlurMode(event);
					break;

				default:
					break;
				}
			}
		}

		// Always consuming the event keeps the following MOVE and UP events of the gesture coming
		// to this view.
		return true;
	}


	/**
	 * Tracks the finger as the blur center for every event and feeds pinches to the scale
	 * detector; the overlay shows only while a finger is down, and the final spot is reported to
	 * the listener on UP.
	 */
	private void onTouchSpotBlurMode(MotionEvent event){
		mScaleDetector.onTouchEvent(event);

		unblurX = (int) event.getX();
		unblurY = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 

			shouldDrawBlur = true;
			break;
		case MotionEvent.ACTION_MOVE: 

			shouldDrawBlur = true;

			break;
		case MotionEvent.ACTION_UP: 

			if(listener != null) {
				// When the background is narrower than the view it is drawn centered, so the x is
				// shifted into background space; for example view 1080 and background 720 give an
				// offset of 180, so a touch at 500 is reported as 320.
				if(bgWidth < width){
					listener.onSpotBlurTouched((int) ((unblurX - (width * 0.5f - bgWidth * 0.5f))),
							unblurY, unblurRadius);
				}else{
					listener.onSpotBlurTouched(unblurX, unblurY, unblurRadius);
				}
			}

			shouldDrawBlur = false;
			break;
		}

	}

	/**
	 * DOWN decides what the gesture controls (remove icon, adjust icon or a sticker body), MOVE
	 * applies it and UP ends it; after every event the focused sticker's rectangles are recomputed
	 * for drawing and the next hit test.
	 */
	private void onTouchStickerMode(MotionEvent event) {

		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// The icon rectangles belong only to the focused sticker, so they are tested before
			// any sticker body and take priority over a sticker lying under them.
			if(focusedItem != null){

				// check touch down event on top of the remove icon
				if(chkRemoveTouched((int)touchX, (int)touchY, focusedItem)){
					isRemoveTouched = true;
				}else if(chkAdjustTouched((int)touchX, (int)touchY, focusedItem)){
					// check touch down event on top of icon adjust
					isAdjustTouched = true;
				}				
			}


			if((!isRemoveTouched) && (!isAdjustTouched)){

				// check e.g. just want to change the position of the selected item 
				for (int j = (stickers.size() - 1); j >= 0; j--) {

					Sticker sticker = stickers.get(j);

					if(chkTouchItem((int) touchX, (int) touchY, sticker)){

						clearStickerFocus();
						focusedItem = sticker;

						// move to the top layer
						stickers.remove(focusedItem);							
						stickers.add(focusedItem);

						sticker.setFocused(true);
						isTouched = true;
						break;
					}
				}	
			}


			// no sticker was touched
			if(!isTouched && !isRemoveTouched && !isAdjustTouched){
				clearStickerFocus();
			}


			break;

		case MotionEvent.ACTION_UP:


			if(isRemoveTouched){
				// remove the selected item from the stack
				removeItem(stickers.indexOf(focusedItem));
				focusedItem = null;
				isRemoveTouched = false;
			}else if(isAdjustTouched){
				isAdjustTouched = false;
			}

			isTouched = false;
			break;

		case MotionEvent.ACTION_MOVE:

			if(isAdjustTouched){

				// The adjust icon drives both size and angle, computed from the finger's distance
				// and direction relative to the sticker center.
				calcScale(touchX, touchY, focusedItem);
				calcRotate(touchX, touchY, focusedItem);

			}else if((!isRemoveTouched) && isTouched){		

				if(focusedItem != null){

					// re-position the sticker
					focusedItem.setXY(touchX, touchY);
				}
			}

			break;
		}

		// calculate the currently selected item region (width, height, position) 
		if(focusedItem != null){
			calcStickerRect(focusedItem);
			calcRemoveRect(focusedItem);
			calcAdjustRect(focusedItem);
		}

	}

	/**
	 * Called from the drawing thread with a locked canvas; layers are black fill, centered
	 * background, frame, stickers, then the blur overlay while blurring. A null background or
	 * cached bitmap raises a NullPointerException that is caught, so the rest of that frame is
	 * skipped.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {


			// do the background -- always fill back ground with black color
			canvas.drawColor(Color.BLACK);


			// BG --  draw bg image on the center    
			try {
				canvas.drawBitmap(
						bgImage, 
						(width * 0.5f) - (bgWidth * 0.5f), 
						0, 
						paint);
			}catch(NullPointerException e){
				// DO NOTHING
			}

			// draw frame image at TOP-CENTER
			if(frame != null){



				// Type 3 frames are drawn at the origin; other types are centered using the frame
				// cache's scale size set in setFrame.
				if (frame.getType() == 3) {

					canvas.drawBitmap(
							frameCache.get(frame.getImagePath()).get(), 
							0, 
							0, 
							paint);
				} else {
					canvas.drawBitmap(
							frameCache.get(frame.getImagePath()).get(), 
							(width * 0.5f) - (frameCache.getScaleSize() * 0.5f), 
							0, 
							paint);
				}

			}		


			onDrawStickerMode(canvas);

			if(mode == MODE_BLUR && shouldDrawBlur) {
				onDrawBlurMode(canvas);
			}

		}catch(NullPointerException e){
			// DO NOTHING
		}	
	}


	// Draw blur mode
	private void onDrawBlurMode(Canvas canvas) {

		// radius follows the pinch scale factor
		unblurRadius = DEFAULT_UNBLUR_RADIUS * mScaleFactor;

		int[] colors = { 0x00FFFFFF, 0xDDFFFFFF }; 
		float[] position = new float[] { 0.40f, 0.99f }; 
		RadialGradient gradient = new RadialGradient(unblurX, unblurY, unblurRadius, colors, 
				position, Shader.TileMode.CLAMP); 

		paint.setStyle(Paint.Style.FILL_AND_STROKE); 
		paint.setAntiAlias(true);

		paintShader.setShader(gradient); 

		Bitmap bitmapBlur = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmapBlur);
		c.drawColor(0xDDFFFFFF);

		// Clearing one pixel inside the radius and then drawing the gradient over the full radius
		// leaves no hard seam at the circle's rim.
		c.drawCircle(unblurX, unblurY, unblurRadius - 1, eraserPaint);

		c.drawCircle(unblurX, unblurY, unblurRadius, paintShader);

		canvas.drawBitmap(bitmapBlur, 0, 0, null);

	}

	// Draw sticker mode
	private void onDrawStickerMode(Canvas canvas) {

		// STIKERs
		if (!stickers.isEmpty()) {

			for (Sticker sticker : stickers) {

				// Each sticker is transformed about its own center: translate to it, scale, rotate
				// by the negated angle, translate back, then draw the bitmap centered on that
				// point.
				float pivotX = sticker.getX();
				float pivotY = sticker.getY();
				float scale = sticker.getScale();

				float angle = sticker.getRotation();

				canvas.save();
				canvas.translate(pivotX, pivotY);								
				canvas.scale(scale, scale);
				canvas.rotate(-angle);
				canvas.translate(-pivotX, -pivotY);

				// try to load sticker bitmap from cache
				Bitmap stickerBitmap = stickerCache.get(sticker.getImagePath()).get();
				canvas.drawBitmap(stickerBitmap, 
						pivotX - sticker.getWidth() * 0.5f, 
						pivotY - sticker.getHeight() * 0.5f,
						paint);

				canvas.restore();

				if(sticker.isFocused()){

					// draw sticker frame
					canvas.save();

					canvas.translate(pivotX, pivotY);
					canvas.rotate(-angle);
					canvas.translate(-pivotX, -pivotY);
					canvas.drawBitmap(selFrameBitmap, null, stickerRect, null);

					canvas.restore();

					// draw icon remove
					canvas.drawBitmap(removeBitmap, null, removeRect, null);

					// draw icon adjust
					canvas.drawBitmap(adjustBitmap, null, adjustRect, null);

				}
			}

		}

	}


	/**
	 * Stops the preview thread, decodes the temp file as a mutable copy and applies the saved flip
	 * and rotate state, then in order applies the filter, the spot blur, brightness, the frame and
	 * the stickers, logging an event for each feature used. Afterward the view draws nothing until
	 * createDrawingThread is called again.
	 */
	public Bitmap saveImage(){

		// no longer use drawing thread
		destroyDrawingThread();

		fullSizeBitmap = BitmapFactory.decodeFile(FileSystemManager.getTempFile().getPath()).copy(Bitmap.Config.ARGB_8888, true);
		// The preview's rotate and flip: states 4-7 are flipped first, then each step turns 90 degrees.
		if (ImageFlipRotateState.currentState >= ImageFlipRotateState.STATE_FLIPPED_0)
			fullSizeBitmap = BitmapHelper.flipBitmap(fullSizeBitmap);
		for (int i = 0; i < ImageFlipRotateState.currentState % 4; i++)
			fullSizeBitmap = BitmapHelper.rotateBitmap(fullSizeBitmap);

		int oldWidth = bgImage.getWidth();
		int newWidth = fullSizeBitmap.getWidth();
		int newHeight = fullSizeBitmap.getHeight();

		// Maps preview pixels to full-size pixels; a 720-wide preview background and a 2880-wide
		// file give 4, so a 150 px sticker becomes 600 px.
		float ratio = ((float)newWidth / (float)oldWidth);

		// full-size caches for stickers and frame
		int fullStickerWidth = (int)(stickerDefWidth * ratio);		
		BitmapCache fullStickerCache = new BitmapCache();
		fullStickerCache.setScaleSize(fullStickerWidth);

		BitmapCache fullFrameCache = new BitmapCache();		
		fullFrameCache.setScaleSize(newWidth);

		boolean hasFeatures = false;
		HashMap<String, String> paramsFeatures = new HashMap<String, String>();


		ImageProcessor processor = new ImageProcessor(fullSizeBitmap);


		// tracking -- filter feature
		if (filterId > ImageProcessor.NO_FILTER) {

			paramsFeatures.put("type", "filter");
			Logger.logEvent(context, "special_features", paramsFeatures);
			hasFeatures = true;
		}

		// filter image (to full size) if set
		HashMap<String, String> paramsFilter = new HashMap<String, String>();
		paramsFilter.put("id", "" + filterId);
		// filterId indexes filterNames directly, so it must lie inside that array.
		paramsFilter.put("name", ImageProcessor.filterNames[filterId]);
		Logger.logEvent(context, "filter", paramsFilter);

		// Some filters change fullSizeBitmap in place and others return a new bitmap that replaces
		// it; an id with no case leaves the image unfiltered.
		switch (filterId) {		
		case ImageProcessor.BRIGHTNESS:

			// Brightness
			processor.applyBrightness(fullSizeBitmap, 1.4f);
			break;
		case ImageProcessor.VIVID:

			// Vivid
			fullSizeBitmap = processor.applyVivid(fullSizeBitmap, (int)(fullSizeBitmap.getWidth() * 0.5f), (int)(fullSizeBitmap.getHeight() * 0.50f), fullSizeBitmap.getWidth() * 0.75f);
			break;

		case ImageProcessor.BOLD:

			// Bold
			fullSizeBitmap = processor.applyBold(fullSizeBitmap, (int)(fullSizeBitmap.getWidth() * 0.5f), (int)(fullSizeBitmap.getHeight() * 0.50f), fullSizeBitmap.getWidth() * 0.75f);
			break;

		case ImageProcessor.COOL:


			// Cool
			fullSizeBitmap = processor.applyCool(fullSizeBitmap, (int)(fullSizeBitmap.getWidth() * 0.5f), (int)(fullSizeBitmap.getHeight() * 0.50f), fullSizeBitmap.getWidth() * 0.75f);
			break;

		case ImageProcessor.CALM:


			// Channel mix
			fullSizeBitmap = processor.applyChannelMix();
			break;

		case ImageProcessor.POSTER:


			// Posterize
			fullSizeBitmap = processor.applyPosterize();
			break;


		case ImageProcessor.GRAYSCALE:

			// Grayscale
			processor.applyGrayscale(fullSizeBitmap);
			break;

		case ImageProcessor.SEPIA:

			// Sepia
			processor.applySepia(fullSizeBitmap, 1, -15, 10, 30);
			break;


		case ImageProcessor.XPRO:

			// colored filters
			fullSizeBitmap = processor.applyXPRO(fullSizeBitmap, false);

			break;

		case ImageProcessor.HDR:
			fullSizeBitmap = processor.applyHDR(fullSizeBitmap);
			break;

		case ImageProcessor.EARLY_BIRD:
			fullSizeBitmap = processor.applyEarlyBird(fullSizeBitmap, false);
			break;

		case ImageProcessor.HUDSON:
			fullSizeBitmap = processor.applyHudson(fullSizeBitmap, false);
			break;

		case ImageProcessor.LOFI:
			fullSizeBitmap = processor.applyLofi(fullSizeBitmap, false);
			break;

		case ImageProcessor.RETRO:
			fullSizeBitmap = processor.applyRetro(fullSizeBitmap);
			break;

		case ImageProcessor.CYANO:
			fullSizeBitmap = processor.applyCyano(fullSizeBitmap);
			break;
		}


		// spot blur
		if(unblurX > -1 && unblurY > -1 && unblurRadius > -1){

			if(bgWidth < width){
				int fullUnblurX = (int)((unblurX - (width * 0.5f - bgWidth * 0.5f)) * ratio);
				int fullUnblurY = (int)(unblurY * ratio);
				float fullUnblurRadius = unblurRadius * ratio;

				fullSizeBitmap = processor.applySpotBlur(
						fullSizeBitmap, 
						fullUnblurX,
						fullUnblurY, 
						fullUnblurRadius);

			}else{
				int fullUnblurX = (int)(unblurX * ratio);
				int fullUnblurY = (int) (unblurY * ratio);
				float fullUnblurRadius = unblurRadius * ratio;

				fullSizeBitmap = processor.applySpotBlur(
						fullSizeBitmap, 
						fullUnblurX,
						fullUnblurY, 
						fullUnblurRadius);
			}
		}


		// use for save an image
		Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(resultBitmap);

		// first -- draw the image first (bottom-most layer)

		mCanvas.drawBitmap(fullSizeBitmap, 0, 0, paint);
		// The filtered bitmap has been copied onto resultBitmap, so it is released and later steps
		// work only on resultBitmap.
		fullSizeBitmap.recycle();

		// Brightness
		processor.applyBrightness(resultBitmap, brightValue);



		// draw the overlay (frame) if needed
		if(frame != null) {

			paramsFeatures.put("type", "frame");
			Logger.logEvent(context, "special_features", paramsFeatures);
			hasFeatures = true;

			// tracking
			HashMap<String, String> paramsFrame = new HashMap<String, String>();
			paramsFrame.put("set_name", frame.getSetName());
			paramsFrame.put("name", frame.getName());
			Logger.logEvent(context, "frame", paramsFrame);

			// The full frame cache is scaled to the output width, so the frame is drawn at the
			// origin across the whole image.
			Bitmap frameBitmap = fullFrameCache.get(frame.getImagePath()).get();
			mCanvas.drawBitmap(frameBitmap, 0, 0, paint);
			frameBitmap.recycle();
		}

		// draw stickers to canvas
		if (!stickers.isEmpty()) {

			paramsFeatures.put("type", "sticker");
			Logger.logEvent(context, "special_features", paramsFeatures);
			hasFeatures = true;


			// Sticker centers go through the same offset-and-scale mapping as the blur spot, and
			// the preview transform order is repeated so full-size placement matches the preview.
			for(Sticker sticker : stickers){

				int fullX, fullY = 0;

				if(bgWidth < width){
					fullX = (int)((sticker.getX() - (width * 0.5f - bgWidth * 0.5f)) * ratio);
					fullY = (int)(sticker.getY() * ratio);
				}else{
					fullX = (int)(sticker.getX() * ratio);
					fullY = (int)(sticker.getY() * ratio);
				}


				mCanvas.save();

				mCanvas.translate(fullX, fullY);								
				mCanvas.scale(sticker.getScale(), sticker.getScale());
				mCanvas.rotate(-sticker.getRotation());
				mCanvas.translate(-fullX, -fullY);


				Bitmap fullBitmap = fullStickerCache.get(sticker.getImagePath()).get();

				// draw bitmap with center point
				mCanvas.drawBitmap(
						fullBitmap, 
						fullX - (fullStickerWidth * 0.5f), 
						fullY - (fullStickerWidth * 0.5f), 
						paint);

				mCanvas.restore();

			}

			// tracking -- sticker
			for(Sticker sticker : stickers){

				HashMap<String, String> paramsSticker = new HashMap<String, String>();
				paramsSticker.put("set_name", sticker.getSetName());
				paramsSticker.put("name", sticker.getName());
				Logger.logEvent(context, "sticker", paramsSticker);

				// recycle sticker bitmap
				fullStickerCache.get(sticker.getImagePath()).get().recycle();

			}
		}

		// none -- means no frame, no filter and no sticker applied (pure bg image)
		if(!hasFeatures){

			paramsFeatures.clear();
			paramsFeatures.put("type", "none");
			Logger.logEvent(context, "special_features", paramsFeatures);
		}

		return resultBitmap;
	}

	/**
	 * Builds the axis-aligned box of the scaled but unrotated sticker around its center, e.g. a
	 * 150 px sticker at scale 2 centered at (500,400) gives (350,250)-(650,550); chkTouchItem
	 * hit-tests against this box.
	 */
	private void calcStickerRect(Sticker sticker){

		// calc top left X and Y
		int startX = (int) (sticker.getX() - (sticker.getWidth() * sticker.getScale() * 0.5f));
		int startY = (int) (sticker.getY() - (sticker.getHeight() * sticker.getScale() * 0.5f));

		// calc bottom right X and Y
		int endX = (int) (startX + (sticker.getWidth() * sticker.getScale()));
		int endY = (int) (startY + (sticker.getHeight() * sticker.getScale()));

		stickerRect = new Rect(startX, startY, endX, endY);

		sticker.setRect(stickerRect);
	}

	/**
	 * Puts the remove icon on the circle through the box corners, at the sticker angle plus 45
	 * degrees, so it follows the upper-right corner as the sticker turns.
	 */
	private void calcRemoveRect(Sticker sticker){

		// calc circumference radius of current selected item 
		double r = Math.hypot(stickerRect.width(), stickerRect.height()) * 0.5;

		// set the icon positions -- default at the upper-right
		double a = convertDegree2Radian((sticker.getRotation() + 45.000f)); // 45 degree

		double rcosA = r * Math.cos(a);
		double rsinA = r * Math.sin(a);

		int cpX = (int) (sticker.getX() + rcosA - (removeBitmap.getWidth() * 0.5f));
		int cpY = (int) ((sticker.getY() - rsinA) - (removeBitmap.getHeight() * 0.5f)); // use -rsinA so drawing in clockwise direction but on Cartesian Quadrants it's anti-clockwise

		int endX = cpX + removeBitmap.getWidth();
		int endY = cpY + removeBitmap.getHeight();

		removeRect = new Rect(cpX, cpY, endX, endY);

	}

	/**
	 * Same placement as calcRemoveRect but at 225 degrees, the lower-left corner opposite the
	 * remove icon.
	 */
	private void calcAdjustRect(Sticker sticker){

		// calc circumference radius of current selected item 
		double r = Math.hypot(stickerRect.width(), stickerRect.height()) * 0.5;

		// set the icon positions -- default at the lower-left
		double a = convertDegree2Radian((sticker.getRotation() + 225.000f)); // 225 degree

		double rcosA = r * Math.cos(a);
		double rsinA = r * Math.sin(a);

		int cpX = (int) (sticker.getX() + rcosA - (adjustBitmap.getWidth() * 0.5f));
		int cpY = (int) ((sticker.getY() - rsinA) - (adjustBitmap.getHeight() * 0.5f)); // use -rsinA so drawing in clockwise direction but on Cartesian Quadrants it's anti-clockwise

		int endX = cpX + adjustBitmap.getWidth();
		int endY = cpY + adjustBitmap.getHeight();

		adjustRect = new Rect(cpX, cpY, endX, endY);

	}


	/**
	 * The scale is the finger's distance from the center over the unscaled half-diagonal, so
	 * dragging to the adjust icon's current spot keeps the size; for a 150 px sticker the
	 * half-diagonal is about 106, and a drag 212 px away gives scale 2.
	 */
	private void calcScale(float currentX, float currentY, Sticker sticker){

		float pivotX = sticker.getX();
		float pivotY = sticker.getY();

		double l = Math.sqrt(Math.pow((currentX - pivotX), 2.0000) 
				+ Math.pow(currentY - pivotY, 2.0000));


		double r =  Math.hypot(sticker.getWidth(), sticker.getHeight()) * 0.5;

		float scale  = (float) (l / r);

		sticker.setScale(scale);

	}

	/**
	 * Since the icon rests at rotation plus 225 degrees, subtracting 225 would make ra the new
	 * rotation; adding 135 differs by a full turn, e.g. a finger at 225 degrees yields 360, the
	 * same as no rotation.
	 */
	private void calcRotate(float currentX, float currentY, Sticker sticker){

		double touchAngle = calcAngle(currentX, currentY, sticker);

		// the adjust icon sits at 225 degrees, so offset the touch angle by 135
		float ra = (float) (touchAngle + 135);


		sticker.setRotation(ra);


	}


	/**
	 * Returns the finger's direction from the sticker center in degrees, counterclockwise from the
	 * positive x axis with screen y flipped upward, in the range 0 to 360. asin only gives
	 * -90..90, so each quadrant corrects it: a finger 10 px left and 10 px below gives asin of
	 * -45, and quadrant 3 turns that into 225.
	 */
	private double calcAngle(float currentX, float currentY, Sticker sticker){

		// get region cartesian quadrant
		int quadrant = getQuadrant(currentX - sticker.getX(), sticker.getY() - currentY);

		// vector length
		double vectorLength = 0;

		double a = 0;

		switch (quadrant) {

		case 1:

			vectorLength = Math.hypot((currentX - sticker.getX()), (sticker.getY() - currentY));
			a = Math.asin((sticker.getY() - currentY) / vectorLength);
			a = (a * 180 / Math.PI);

			break;

		case 2:

			vectorLength = Math.hypot((currentX - sticker.getX()), (sticker.getY() - currentY));
			a = Math.asin((sticker.getY() - currentY) / vectorLength);
			a = 180 - ((a * 180) / Math.PI);

			break;

		case 3:

			vectorLength = Math.hypot((currentX - sticker.getX()), (sticker.getY() - currentY));
			a = Math.asin((sticker.getY() - currentY) / vectorLength);
			a = 180 + (-1 * (a * 180) / Math.PI);	

			break;

		case 4:

			vectorLength = Math.hypot((currentX - sticker.getX()), (sticker.getY() - currentY));
			a = Math.asin((sticker.getY() - currentY) / vectorLength);
			a = 360 + ((a * 180) / Math.PI);


			break;
		}


		return a;

	}

	/**
	 * Vector based method for getting quadrant
	 * */
	private int getQuadrant(float xCoordinate, float yCoordinate) {
		int val;

		if (xCoordinate >= 0) {
			if (yCoordinate >= 0) {
				val = 1;
			} else {
				val = 4;
			}
		} else {
			if (yCoordinate >= 0) {				
				val = 2;
			} else {
				val = 3;
			}
		}
		return val;
	}




	private boolean chkTouchItem(int x, int y, Sticker sticker){

		Rect stickerRect = sticker.getRect();

		if(stickerRect.contains(x, y)){
			return true;
		}

		return false;
	}

	/**
	 * Only removeRect is tested; the sticker argument is not read.
	 */
	private boolean chkRemoveTouched(int x, int y, Sticker sticker){

		if(removeRect.contains(x, y)){
			return true;
		}

		return false;
	}

	private boolean chkAdjustTouched(int x, int y, Sticker sticker){

		if(adjustRect.contains(x, y)){
			return true;
		}

		return false;
	}


	private double convertDegree2Radian(float degrees){
		return (degrees * Math.PI) / 180;
	}

	/* Created Drawing Thread: DrawingThread */
	class DrawingThread extends Thread {

		/**
		 * Volatile so the loop sees setRunning(false) from the UI thread promptly.
		 */
		private volatile boolean _run = false;
		private final SurfaceHolder _surfaceHolder;
		private final ImageEditingSurface _canvasSurface;

		public DrawingThread(SurfaceHolder surfaceHolder, ImageEditingSurface canvasSurface) {
			_surfaceHolder = surfaceHolder;
			_canvasSurface = canvasSurface;
		}

		public SurfaceHolder getSurfaceHolder() {
			return _surfaceHolder;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		public boolean isRunning() {
			return _run;
		}

		@Override
		public void run() {

			// Loop while running
			while (_run) {

				// Create a canvas
				Canvas c = null;

				try {

					// The holder lock is taken only after the canvas is locked, so touch handlers
					// and setters wait for a full frame to finish.
					c = _surfaceHolder.lockCanvas(null);

					// Lock the surface e.g. Drawing thread
					synchronized (_surfaceHolder) {
						_canvasSurface.onDraw(c);
					}
				}

				finally {

					// After onDraw, gets back in 'finally'
					/* Do this 'if' statement, to prevent error: "Surface not in locked state" 
	                     * Means: Once the surface is not locked, it can't be unlocked cuz it is
	                     * already unlocked...
	                     */
					if (c != null) {

						// Done drawing to surface, closing it
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	/**
	 * Stops the loop and joins until the thread really exits, retrying if interrupted, then drops
	 * the reference so createDrawingThread builds a new one, since a finished Thread cannot be
	 * started again.
	 */
	public void destroyDrawingThread(){

		if(_thread == null) return;	
		_thread.setRunning(false);

		// Make sure the thread has stopped
		boolean retry = true; 

		while (retry) {
			try {
				_thread.join();
				_thread = null;
				retry = false;
			} catch(InterruptedException e) {
				// Do nothing...
			}
		}
	}

	public void createDrawingThread(){ 

		try {
			// After destroyDrawingThread the reference is null, so a fresh thread is built here.
			if(_thread == null){
				_thread = new DrawingThread(getHolder(), this);
			}

			if(!_thread.isAlive()){
				_thread.setRunning(true);
				_thread.start();
			}
		}catch (IllegalThreadStateException e) {
			// do nothing
		}

	}


	public void clearStickerFocus() {

		// clear the current sticker's focus
		for (int j = (stickers.size() - 1); j >= 0; j--) {

			Sticker s = stickers.get(j);

			if(s.isFocused()){
				s.setFocused(false);
			}
		}

		// Clearing focusedItem also hides the icons, whose rectangles are only drawn for a focused
		// sticker.
		focusedItem = null;

	}

	public void setBackgroundImage(Bitmap image) {
		if (_thread != null) {

			// Lock the surface e.g. onDraw method in DrawingThread
			synchronized (_thread.getSurfaceHolder()) {
				this.bgImage = image;
				// bgWidth is read by the centering math in onDraw, the blur offset and saveImage,
				// so it is updated under the same lock as the image.
				this.bgWidth = bgImage.getWidth();

				invalidate();
			}
		}
	}

	public void setFrame(Frame frame) {
		if (_thread != null) {

			// Lock the surface e.g. onDraw method in DrawingThread
			synchronized (_thread.getSurfaceHolder()) {
				this.frame = frame;

				// Type 4 frames are cached at three quarters of the view width and other types at
				// full width; with a 1080 view a type 4 frame is 810 wide and onDraw centers it at
				// x 135.
				if (frame.getType() == 4) {

					frameCache.setScaleSize(Math.round(0.75f * width));
				} else {
					frameCache.setScaleSize(width);
				}
				invalidate();
			}

		}
	}

	public void removeFrame() {
		if (_thread != null) {

			// Lock the surface e.g. onDraw method in DrawingThread
			synchronized (_thread.getSurfaceHolder()) {
				this.frame = null;
				invalidate();
			}

		}
	}

	/**
	 * Only stored; the filter is applied in saveImage, not in the preview.
	 */
	public void setFiltered(int filterId) {
		this.filterId = filterId;
	}

	public void addSticker(Sticker sticker) {
		if (_thread != null) {

			// Lock the surface e.g. onDraw method in DrawingThread
			synchronized (_thread.getSurfaceHolder()) {

				// clear sticker focus
				clearStickerFocus();				

				// A new sticker takes focus at the view center at cache size, and its rectangles
				// are computed before it joins the list so hit tests and icons work on the very
				// next event.
				focusedItem = sticker;
				focusedItem.setId(stickerId++);				
				focusedItem.setWidth(stickerCache.getScaleSize());
				focusedItem.setHeight(stickerCache.getScaleSize());
				focusedItem.setXY(width * 0.5f, height * 0.5f);
				focusedItem.setFocused(true);

				calcStickerRect(focusedItem);
				calcRemoveRect(focusedItem);
				calcAdjustRect(focusedItem);


				stickers.add(focusedItem);
				invalidate();
			}

		}
	}

	public boolean removeItem(int position) {
		if (_thread != null) {

			// Lock the surface e.g. onDraw method in DrawingThread
			synchronized (_thread.getSurfaceHolder()) {

				// A position outside the list makes stickers.get throw rather than return null.
				if(stickers.get(position) != null){


					stickers.remove(position);
					invalidate();
					return true;
				}
			}
		}

		return false;
	}

	public void setMode(int mode) {

		this.mode = mode;
	}

	public int getMode() {

		return this.mode;
	}

	/**
	 * Recycles the background, icon, sticker and frame bitmaps; drawing any of them afterward is
	 * not possible, so the surface must not draw again.
	 */
	public void cleanSurface() {

		if (bgImage != null) bgImage.recycle();
		if (selFrameBitmap != null) selFrameBitmap.recycle();
		if (removeBitmap != null) removeBitmap.recycle();
		if (adjustBitmap != null) adjustBitmap.recycle();

		// recycle stickers
		for (Sticker sticker : stickers) {

			Bitmap stickerBitmap = stickerCache.get(sticker.getImagePath()).get();
			stickerBitmap.recycle();
		}

		// recycle frame
		if (frame != null) {

			Bitmap frameBitmap = frameCache.get(frame.getImagePath()).get();
			frameBitmap.recycle();
		}
	}

	public void setListener(OnEditingSurfaceListener listener) {
		this.listener = listener;
	}

	public interface OnEditingSurfaceListener {

		public void onSpotBlurTouched(int x, int y, float radius);
	}

	public void setBrightValue(float brightValue) {
		// Stored for saveImage, which applies it to the composited result.
		this.brightValue = brightValue;
	}
}

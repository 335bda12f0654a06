/*
 * Produces filtered copies of camera bitmaps by three routes: jhlabs filters working on a packed
 * int pixel array, native methods from the "imageprocessing" library, and PhotoProcessing presets
 * chosen by integer index. The constructor or setBitmapSrc must run first. Glow, channel-mix and
 * posterize read the cached pixel array, and the vignette-style methods size their mask and output
 * from the cached width and height. Those vignette methods draw a radial gradient onto a new
 * ARGB_8888 mask, pass it with the image to the native darken call, recycle it and finish with an
 * RGB adjust. Frames clip a result to a rounded rectangle and stroke its edge.
 */
package com.vellelia.hcamera.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.jabistudio.androidjhlabs.filter.BoxBlurFilter;
import com.jabistudio.androidjhlabs.filter.ChannelMixFilter;
import com.jabistudio.androidjhlabs.filter.ContrastFilter;
import com.jabistudio.androidjhlabs.filter.PosterizeFilter;
import com.jabistudio.androidjhlabs.filter.RGBAdjustFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;
import com.lightbox.android.photoprocessing.PhotoProcessing;

/*
 * Class for filter image effect
 */
public class ImageProcessor {

    static {
        // Runs once when the class is initialised, before any native method can be called; if the
        // library cannot be found, initialising the class throws UnsatisfiedLinkError.
        System.loadLibrary("imageprocessing");
    }

    // var
    int[] srcBitmapArray;

    /**
     * Dimensions of the image behind srcBitmapArray, which holds width * height packed ARGB ints,
     * e.g. 4000 ints for a 100 x 40 image.
     */
    int width;
    int height;

    // Constant
    public static final double FULL_CIRCLE_DEGREE = 360.0;
    public static final double HALF_CIRCLE_DEGREE = 180.0;
    public static final double PI = 3.14159;
    public static final double RANGE = 256.0;

    // Image Filter Type
    public static final int NO_FILTER = 0;
    public static final int BRIGHTNESS = 1;
    public static final int VIVID = 2;
    public static final int BOLD = 3;
    public static final int COOL = 4;
    public static final int CALM = 5;
    public static final int POSTER = 6;
    public static final int GRAYSCALE = 7;
    public static final int SEPIA = 8;
    public static final int XPRO = 9;
    public static final int HDR = 10;
    public static final int EARLY_BIRD = 11;
    public static final int HUDSON = 12;
    public static final int LOFI = 13;
    public static final int RETRO = 14;
    public static final int CYANO = 15;

    public static final int BLUR = 101;

    /**
     * Indexed by the filter type constants: index 0 is NO_FILTER and index 15 is Cyano, so the 16
     * entries cover 0 to 15, while BLUR (101) lies outside the array and has no name here.
     */
    public static final String filterNames[] = {"NO_FILTER", "Bright", "Vivid", "Bold", "Cool", "Calm", "Poster", "B&W", "Sepia", "X-Pro",
            "HDR", "Early Bird", "Hudson", "Lo-fi", "Retro", "Cyano"};

    /**
     * Converts the source once; the array-based methods clone this array rather than write to it,
     * so repeated calls all start from the same pixels.
     */
    public ImageProcessor(Bitmap src) {
        this.srcBitmapArray = AndroidUtils.bitmapToIntArray(src);
        this.width = src.getWidth();
        this.height = src.getHeight();
    }

    /**
     * Pixels and dimensions are replaced together; keeping them in step matters because the
     * mask-based methods rely on width and height even though their pixels come from a parameter.
     */
    public void setBitmapSrc(Bitmap src) {
        srcBitmapArray = AndroidUtils.bitmapToIntArray(src);
        this.width = src.getWidth();
        this.height = src.getHeight();
    }

    // Native Method Call
    public native void applyBrightness(Bitmap src, float brightness);

    public native void applyGrayscale(Bitmap src);

    public native void applySepia(Bitmap src, int depth, float red, float green, float blue);

    public native void applyBlur(Bitmap src, Bitmap mask, int blur);

    /**
     * Each vignette-style method calls this with a mask built from the cached width and height, so
     * the bitmap passed in must be that size.
     */
    public native void applyDarken(Bitmap src, Bitmap mask);

    /*
    Glow Filter Effect
     */
    public Bitmap applyGlow() {

        // Cloning keeps the cached source pixels unchanged by the contrast and blur steps.
        int[] bitmapArray = srcBitmapArray.clone();

        ContrastFilter contrastFilter = new ContrastFilter();
        contrastFilter.setBrightness(1.6f);
        contrastFilter.setContrast(0.8f);

        bitmapArray = contrastFilter.filter(bitmapArray, this.width, this.height);

        // Horizontal and vertical radius 2 with one iteration softens the brightened,
        // lower-contrast image.
        BoxBlurFilter boxBlurFilter = new BoxBlurFilter(2, 2, 1);
        bitmapArray = boxBlurFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Stronger the key Filter Effect
     */
    public Bitmap applyVivid(Bitmap original, int centerX, int centerY, float radius) {
        // The mask is sized from the cached dimensions, not from original, so original must match
        // the image given to the constructor or setBitmapSrc, or the mask and the pixel array read
        // back from original will disagree in size.
        Bitmap mask = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(mask);;
        // Inside the circle the mask shades from black at the center to grey 0x66 at the radius;
        // outside it keeps the slightly lighter 0x69 background filled below, so the edge of the
        // gradient nearly meets the background.
        RadialGradient radialGrad = new RadialGradient(centerX, centerY, radius, Color.BLACK,
                0xff666666, Shader.TileMode.CLAMP);
        Paint finalPaint = new Paint();
        finalPaint.setShader(radialGrad);
        // The background is filled before the circle is drawn, so pixels outside the radius get a
        // defined grey instead of staying transparent.
        cvs.drawColor(0xff696969);
        cvs.drawCircle(centerX, centerY, radius, finalPaint);

        // original itself goes to the native call, so anything applyDarken writes lands in the
        // caller's bitmap; that is why the pixels are read back from original and not from
        // srcBitmapArray.
        applyDarken(original, mask);
        // The mask is needed only by the native call and is recycled right after it to free its
        // pixel memory.
        mask.recycle();

        int[] bitmapArray = AndroidUtils.bitmapToIntArray(original);

        RGBAdjustFilter rgbAdjustFilter = new RGBAdjustFilter();
        rgbAdjustFilter.setRFactor(0.8f);
        rgbAdjustFilter.setGFactor(0.2f);
        rgbAdjustFilter.setBFactor(0.0f);

        bitmapArray = rgbAdjustFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Dark contour Filter Effect
     */
    public Bitmap applyBold(Bitmap original, int centerX, int centerY, float radius) {
        Bitmap mask = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(mask);;
        RadialGradient radialGrad = new RadialGradient(centerX, centerY, radius, Color.BLACK,
                0xff666666, Shader.TileMode.CLAMP);
        Paint finalPaint = new Paint();
        finalPaint.setShader(radialGrad);
        cvs.drawColor(0xff696969);
        cvs.drawCircle(centerX, centerY, radius, finalPaint);

        applyDarken(original, mask);
        mask.recycle();

        int[] bitmapArray = AndroidUtils.bitmapToIntArray(original);

        RGBAdjustFilter rgbAdjustFilter = new RGBAdjustFilter();
        // Same steps as applyVivid except the red factor, 0.4 here against 0.8 there, which is the
        // only difference between the two effects.
        rgbAdjustFilter.setRFactor(0.4f);
        rgbAdjustFilter.setGFactor(0.2f);
        rgbAdjustFilter.setBFactor(0.0f);

        bitmapArray = rgbAdjustFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Cold colour Filter Effect
     */
    public Bitmap applyCool(Bitmap original, int centerX, int centerY, float radius) {
        Bitmap mask = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(mask);;
        RadialGradient radialGrad = new RadialGradient(centerX, centerY, radius, Color.BLACK,
                0xff666666, Shader.TileMode.CLAMP);
        Paint finalPaint = new Paint();
        finalPaint.setShader(radialGrad);
        cvs.drawColor(0xff696969);
        cvs.drawCircle(centerX, centerY, radius, finalPaint);

        applyDarken(original, mask);
        mask.recycle();

        int[] bitmapArray = AndroidUtils.bitmapToIntArray(original);

        RGBAdjustFilter rgbAdjustFilter = new RGBAdjustFilter();
        // Unlike vivid and bold, red is 0 and blue 0.6, moving the weight toward blue.
        rgbAdjustFilter.setRFactor(0.0f);
        rgbAdjustFilter.setGFactor(0.2f);
        rgbAdjustFilter.setBFactor(0.6f);

        bitmapArray = rgbAdjustFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Dream Colors Filter Effect
     */
    public Bitmap applyChannelMix() {
        // Cloned so the channel mix never writes into the cached source pixels.
        int[] bitmapArray = srcBitmapArray.clone();

        ChannelMixFilter channelMixFilter = new ChannelMixFilter();
        channelMixFilter.setIntoR(50);
        channelMixFilter.setIntoG(0);
        channelMixFilter.setIntoB(180);

        bitmapArray = channelMixFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Comic Filter Effect
     */
    public Bitmap applyPosterize() {
        int[] bitmapArray = srcBitmapArray.clone();

        PosterizeFilter posterizeFilter = new PosterizeFilter();
        // Each channel is reduced to 15 levels.
        posterizeFilter.setNumLevels(15);

        bitmapArray = posterizeFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    /*
    Vignette Filter Effect
     */
    public Bitmap applyAdvancedFilter(Bitmap original, int centerX, int centerY, float radius) {

        Bitmap mask = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(mask);;
        // Lighter greys than the other vignette methods: 0x88 at the radius and 0x89 outside the
        // circle.
        RadialGradient radialGrad = new RadialGradient(centerX, centerY, radius, Color.BLACK,
                0xff888888, Shader.TileMode.CLAMP);
        Paint finalPaint = new Paint();
        finalPaint.setShader(radialGrad);
        cvs.drawColor(0xff898989);
        cvs.drawCircle(centerX, centerY, radius, finalPaint);

        // The native darken works on a mutable ARGB_8888 copy, so unlike vivid, bold and cool, the
        // caller's bitmap itself is not handed to applyDarken.
        Bitmap tempBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        applyDarken(tempBitmap, mask);
        mask.recycle();

        int[] bitmapArray = AndroidUtils.bitmapToIntArray(tempBitmap);

        RGBAdjustFilter rgbAdjustFilter = new RGBAdjustFilter();
        rgbAdjustFilter.setRFactor(0.4f);
        rgbAdjustFilter.setGFactor(0.2f);
        rgbAdjustFilter.setBFactor(0.0f);

        bitmapArray = rgbAdjustFilter.filter(bitmapArray, this.width, this.height);

        Bitmap result = Bitmap.createBitmap(bitmapArray, this.width, this.height, Bitmap.Config.ARGB_8888);

        return result;
    }

    public Bitmap applySpotBlur(Bitmap original, int centerX, int centerY, float radius) {

        // This mask is sized from original itself, so spot blur does not depend on the cached
        // width and height.
        Bitmap mask = Bitmap.createBitmap(original.getWidth (), original.getHeight (),
                Bitmap.Config.ARGB_8888);

        Canvas cvs = new Canvas (mask);
        int arrColor[] = new int[2];
        arrColor[0] = Color.BLACK;
        arrColor[1] = Color.WHITE;
        float arrPos[] = new float[2];
        // With radius 100 the gradient radius is 110, so the mask stays black out to 66 px and
        // fades to white by about 109 px; the circle is drawn only to 100 px, and beyond that the
        // white background shows.
        arrPos[0] = 0.6f;
        arrPos[1] = 0.99f;

        RadialGradient radialGrad = new RadialGradient (
                centerX,
                centerY,
                radius + 10,
                arrColor,
                arrPos,
                Shader.TileMode.CLAMP
        );

        Paint finalPaint = new Paint ();
        finalPaint.setShader(radialGrad);
        // The white background fills everything outside the circle, so the whole mask outside the
        // radius is white.
        cvs.drawColor (Color.WHITE);
        cvs.drawCircle (centerX, centerY, radius, finalPaint);

        VariableBlurFilter vbf = new VariableBlurFilter ();
        vbf.setBlurMask(mask);

        final Bitmap result = vbf.filter (original, null);

        // The mask is recycled only after filter has returned, because the filter is given the
        // mask before the call.
        mask.recycle();

        return result;
    }

    private double convertDegree2Radian(float degree) {
        // For 90 degrees this gives 90 * π / 180 ≈ 1.5708; it uses Math.PI, not the shorter PI
        // constant above.
        return (degree * Math.PI / HALF_CIRCLE_DEGREE);
    }

    /*
    Add Picture Frame
     */
    public Bitmap addFrame(Bitmap bitmap, int color) {
        // The output is always ARGB_8888 at the input's size, whatever config the input has.
        final Bitmap roundRectBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(roundRectBitmap);
        final Paint paint = new Paint();

        final Paint paintStroke = new Paint();
        paintStroke.setStrokeWidth(35);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(color);
        paintStroke.setAntiAlias(true);

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Clearing to transparent keeps the corners outside the rounded rectangle transparent in
        // the result.
        canvas.drawARGB(0, 0, 0, 0);

        // This opaque shape (default Paint colour) only marks coverage: with SRC_IN set
        // afterwards, the next draw keeps bitmap pixels only where this shape was drawn, cutting
        // the corners to a 25 px radius. The mode must be set after this draw, or the shape itself
        // would be clipped.
        canvas.drawRoundRect(rectF, 25, 25, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The 35 px stroke is centred on the outer edge, so about 17.5 px falls inside the bitmap
        // and the rest lies outside the canvas.
        canvas.drawRoundRect(rectF, 25, 25, paintStroke);
        return roundRectBitmap;
    }

    public Bitmap addBlackFrame(Bitmap bitmap) {
        return addFrame(bitmap, Color.BLACK);
    }

    public Bitmap addGrayFrame(Bitmap bitmap) {
        return addFrame(bitmap, Color.LTGRAY);
    }

    /*
    XPRO Filter Effect
     */
    public Bitmap applyXPRO(Bitmap originalBitmap, boolean isAddFrame) {
        // The frame is added to the filtered output, not to originalBitmap; both branches run the
        // same preset.
        if (isAddFrame)
            return addBlackFrame(PhotoProcessing.filterPhoto(originalBitmap, 13, false));
        else return PhotoProcessing.filterPhoto(originalBitmap, 13, false);
    }

    /*
    HDR Filter Effect
     */
    public Bitmap applyHDR(Bitmap originalBitmap) {
        return PhotoProcessing.filterPhoto(originalBitmap, 11, false);
    }

    /*
    Early Bird Filter Effect
     */
    public Bitmap applyEarlyBird(Bitmap originalBitmap, boolean isAddFrame) {
        // Same pattern as applyXPRO but with a light grey frame instead of black.
        if (isAddFrame)
            return addGrayFrame(PhotoProcessing.filterPhoto(originalBitmap, 10, false));
        else return PhotoProcessing.filterPhoto(originalBitmap, 10, false);
    }

    /*
    Retro Filter Effect
     */
    public Bitmap applyRetro(Bitmap originalBitmap) {
        return PhotoProcessing.filterPhoto(originalBitmap, 5, false);
    }

    /*
    Cyano Filter Effect
     */
    public Bitmap applyCyano(Bitmap originalBitmap) {
        return PhotoProcessing.filterPhoto(originalBitmap, 8, false);
    }

    /*
    Hudson Filter Effect
     */
    public Bitmap applyHudson(Bitmap originalBitmap, boolean isAddFrame) {
        if (isAddFrame)
            return addBlackFrame(PhotoProcessing.filterPhoto(originalBitmap, 14, false));
        else return PhotoProcessing.filterPhoto(originalBitmap, 14, false);
    }

    /*
    Instafix Filter Effect
     */
    public Bitmap applyInstafix(Bitmap originalBitmap) {
        // Same preset index as the first step of applyLofi.
        return PhotoProcessing.filterPhoto(originalBitmap, 1, false);
    }

    /*
    Testino Filter Effect
     */
    public Bitmap applyTestino(Bitmap originalBitmap) {
        return PhotoProcessing.filterPhoto(originalBitmap, 3, false);
    }

    /*
    Ansel Adams Filter Effect
     */
    public Bitmap applyAnsel(Bitmap originalBitmap) {
        return PhotoProcessing.filterPhoto(originalBitmap, 2, false);
    }

    /*
    Lofi Filter Effect
     */
    public Bitmap applyLofi(Bitmap originalBitmap, boolean isAddFrame) {

        // Starts from the same preset as applyInstafix, then raises contrast and blurs lightly.
        Bitmap tempInstafixFilterBitmap = PhotoProcessing.filterPhoto(originalBitmap, 1, false);

        int[] srcInstafixArray = AndroidUtils.bitmapToIntArray(tempInstafixFilterBitmap);

        // Dimensions come from the filtered bitmap, so this method does not use the cached width
        // and height.
        final int w = tempInstafixFilterBitmap.getWidth();
        final int h = tempInstafixFilterBitmap.getHeight();

        ContrastFilter contrastFilter = new ContrastFilter();
        contrastFilter.setContrast(1.5f);
        srcInstafixArray = contrastFilter.filter(srcInstafixArray, w, h);

        // Radii of 0.3 with one iteration give only a very light softening.
        BoxBlurFilter boxBlurFilter = new BoxBlurFilter(0.3f, 0.3f, 1);
        srcInstafixArray = boxBlurFilter.filter(srcInstafixArray, w, h);

        if (isAddFrame)
            return addBlackFrame(Bitmap.createBitmap(srcInstafixArray, w, h, Bitmap.Config.ARGB_8888));
        else return
                Bitmap.createBitmap(srcInstafixArray, w, h, Bitmap.Config.ARGB_8888);

    }

}

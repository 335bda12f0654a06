/*
 * A FrameLayout wrapper that builds one ImageEditingSurface child when constructed and delegates
 * editing work to it: stickers, frames, filters, background image, mode, brightness, listener,
 * saving and the drawing thread. Each setter here passes its argument straight through to the
 * surface. The only logic of its own is decoding a drawable resource into a bitmap before handing
 * it on as the background.
 */
package com.vellelia.hcamera.subviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vellelia.hcamera.datamodels.Frame;
import com.vellelia.hcamera.datamodels.Sticker;

/**
 * Image Editing View
 */
public class ImageEditingView extends FrameLayout {

    /**
     * The single child that does the drawing; created in initSurface, so every delegating method
     * assumes construction has finished.
     */
    private ImageEditingSurface mSurface;

    private Context context;

    /**
     * Captured during construction, before any layout pass has run, so getWidth and getHeight give
     * 0 here.
     */
    int screenWidth, screenHeight;
    float density;

    public ImageEditingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        initSurface(attrs);
    }

    public ImageEditingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initSurface(attrs);
    }

    private void initSurface(AttributeSet attrs) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Casts the context to Activity, so this view must be inflated from an Activity context or
        // construction throws ClassCastException.
        this.density    = ((Activity)context).getResources().getDisplayMetrics().density;

        // The surface gets the same XML attributes as this wrapper.
        mSurface = new ImageEditingSurface(getContext(), attrs);
        addView(mSurface);
    }

    public void setWidthHeight(final int screenWidth, final int screenHeight) {
    }

    public void addSticker(Sticker sticker){
        mSurface.addSticker(sticker);
    }

    public void setFrame(Frame frame){
        mSurface.setFrame(frame);
    }

    public void removeFrame(){
        mSurface.removeFrame();
    }

    public void setFiltered(int filter){
        mSurface.setFiltered(filter);
    }

    public void setBackgroundBitmap(Bitmap image) {
        mSurface.setBackgroundImage(image);
    }

    public void setBackgroundResource(Resources res, int resImage) {
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, and that
        // null is passed on to the surface as it is.
        Bitmap bg = BitmapFactory.decodeResource(res, resImage);
        mSurface.setBackgroundImage(bg);
    }

    public void setMode(int mode){
        mSurface.setMode(mode);
    }

    public void setListener(ImageEditingSurface.OnEditingSurfaceListener listener){
        mSurface.setListener(listener);
    }

    public Bitmap saveImage() {
        return mSurface.saveImage();
    }
    
    /**
     * Stops the surface's drawing thread; restartSurface creates it again.
     */
    public void pauseSurface() {
    	mSurface.destroyDrawingThread();
    }
    
    public void restartSurface() {
    	mSurface.createDrawingThread();
    }

    public void cleanSurface() {
        mSurface.cleanSurface();
    }

    public void setBrightnessValue(float brightnessValue){
        mSurface.setBrightValue(brightnessValue);
    }
}

/*
 * Keeps decoded bitmaps keyed by file path, each scaled to the current width through BitmapScaler
 * and held by a SoftReference so the garbage collector can reclaim them under memory pressure. All
 * methods are synchronized on the cache, so a size change and a lookup cannot interleave.
 */
package com.vellelia.hcamera.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Bitmaps by file path, decoded at the scale size (their width) on first use and held softly.
 * A recycled or collected entry is decoded again; changing the scale size drops every entry.
 */
public class BitmapCache {

    private final HashMap<String, SoftReference<Bitmap>> entries = new HashMap<String, SoftReference<Bitmap>>();
    private int scaleSize;

    public synchronized void setScaleSize(int scaleSize) {
        if (scaleSize != this.scaleSize) {
            entries.clear();
            this.scaleSize = scaleSize;
        }
    }

    public synchronized int getScaleSize() {
        return scaleSize;
    }

    /** Never null; holds null when the file cannot be decoded. */
    public synchronized SoftReference<Bitmap> get(String path) {
        SoftReference<Bitmap> ref = entries.get(path);
        Bitmap bitmap = (ref == null) ? null : ref.get();
        if (bitmap == null || bitmap.isRecycled()) {
            try {
                bitmap = new BitmapScaler(path, scaleSize).getScaled();
            } catch (IOException e) {
                bitmap = null;
            }
            ref = new SoftReference<Bitmap>(bitmap);
            // A failed decode returns a reference to null without storing it, so the next get
            // tries the file again.
            if (bitmap != null) entries.put(path, ref);
        }
        return ref;
    }
}

/*
 * Decodes an image file to a fixed width in two passes: a bounds-only decode gives the size, then
 * a subsampled decode is followed by an exact scale. Decode failures surface as IOException, and
 * the intermediate bitmap is recycled whenever a scaled copy replaces it.
 */
package com.vellelia.hcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Decodes an image file scaled to a given width, keeping its aspect ratio. It is subsampled while
 * decoding so that a large photo never has to fit in memory at full size.
 */
public class BitmapScaler {

    private final Bitmap scaled;

    /** A width of 0 or less keeps the decoded size. */
    public BitmapScaler(String path, int targetWidth) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode " + path);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: 4000 wide for 500 doubles up to 8, since 4000/8 = 500 still reaches the target,
        // giving a 500-wide decode that is kept as is.
        while (targetWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= targetWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Cannot decode " + path);
        }

        if (targetWidth <= 0 || decoded.getWidth() == targetWidth) {
            scaled = decoded;
        } else {
            // Height follows the ratio, at least 1 pixel for very wide images.
            int targetHeight = Math.max(1, Math.round((float) decoded.getHeight() * targetWidth / decoded.getWidth()));
            scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            decoded.recycle();
        }
    }

    public Bitmap getScaled() {
        return scaled;
    }
}

// Replacement for the androidjhlabs port's AndroidUtils: moves pixels between Android bitmaps, int arrays and
// the java.awt images that com.jhlabs:filters works on.
package com.jabistudio.androidjhlabs.filter.util;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

public class AndroidUtils {
    /** The bitmap's pixels as ARGB, row after row. */
    public static int[] bitmapToIntArray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /** Runs a com.jhlabs filter over ARGB pixels of a width x height image; the result is a new array. */
    public static int[] filter(BufferedImageOp op, int[] argb, int width, int height) {
        BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, width, height, argb, 0, width);
        BufferedImage dst = op.filter(src, null);
        return dst.getRGB(0, 0, width, height, null, 0, width);
    }
}

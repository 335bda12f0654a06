/*
 * Turns a grayscale mask into a blur radius for each pixel, then runs a separable box blur. One
 * pass goes along every row into a scratch array, and a second goes down every column back into
 * the pixel array. Each pass uses prefix sums, so a window's mean costs the same whatever its
 * radius. Both passes read the same radius array, so each pixel's window is square.
 */
package com.vellelia.hcamera.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Blurs each pixel by its own amount, read from a mask of the same size: where the mask is black
 * the pixel stays sharp, where it is white it gets the full radius, gray lies in between. The
 * blur is a box blur run across the rows and then down the columns.
 */
public class VariableBlurFilter {

    private Bitmap blurMask;

    public void setBlurMask(Bitmap mask) {
        this.blurMask = mask;
    }

    /**
     * Returns dst holding the blurred src, or a new mutable bitmap when dst is null. The full
     * radius grows with the picture, so a preview and its full-size save look alike.
     */
    public Bitmap filter(Bitmap src, Bitmap dst) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The full radius is a fortieth of the shorter side, but at least 2: 1000 by 800 gives 20,
        // and 60 by 60 gives 2.
        int maxRadius = Math.max(2, Math.min(w, h) / 40);

        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] radius = new int[w * h];
        if (blurMask == null) {
            Arrays.fill(radius, maxRadius);
        } else {
            int[] mask = new int[w * h];
            // The mask is read over the same w by h area as src, so it must be at least that
            // large.
            blurMask.getPixels(mask, 0, w, 0, 0, w, h);
            for (int i = 0; i < mask.length; i++) {
                int c = mask[i];
                int level = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
                // The mean of red, green and blue is scaled to 0..maxRadius with rounding. With
                // maxRadius 20, gray 128 gives (2560+127)/255 = 10 and white gives 20. Black gives
                // 0, a one-pixel window that leaves the pixel unchanged.
                radius[i] = (maxRadius * level + 127) / 255;
            }
        }

        int[] rows = new int[w * h];
        // The same array serves every line. Slot 0 of each channel is never written and so stays
        // 0, which the window sums rely on.
        long[] sums = new long[4 * (Math.max(w, h) + 1)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, rows, radius, y * w, 1, w, sums);
        }
        for (int x = 0; x < w; x++) {
            blurLine(rows, pixels, radius, x, w, h, sums);
        }

        if (dst == null) {
            dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return dst;
    }

    /** One pass over n pixels from start, step apart: each becomes the mean of its own window. */
    private static void blurLine(int[] in, int[] out, int[] radius, int start, int step, int n, long[] sums) {
        for (int i = 0; i < n; i++) {
            int c = in[start + i * step];
            for (int ch = 0; ch < 4; ch++) {
                // Running sum per channel, alpha first: sums[4(i+1)+ch] holds the total over
                // pixels 0..i.
                sums[4 * (i + 1) + ch] = sums[4 * i + ch] + ((c >>> (24 - 8 * ch)) & 0xff);
            }
        }
        for (int i = 0; i < n; i++) {
            int r = radius[start + i * step];
            int a = Math.max(0, i - r);
            // The window is clipped at the ends of the line, so it shrinks there: n 5, i 0, r 2
            // gives a 0, b 2 and count 3, so the mean divides by 3, not 5.
            int b = Math.min(n - 1, i + r);
            int count = b - a + 1;
            int c = 0;
            for (int ch = 0; ch < 4; ch++) {
                long s = sums[4 * (b + 1) + ch] - sums[4 * a + ch];
                c |= (int) (s / count) << (24 - 8 * ch);
            }
            out[start + i * step] = c;
        }
    }
}

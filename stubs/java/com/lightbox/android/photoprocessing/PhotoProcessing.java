// Replacement for Lightbox's PhotoProcessing (a native photo-filter library): the colour looks ImageProcessor
// asks for, done per pixel in Java. The result is a new mutable ARGB_8888 bitmap; the input is left alone.
package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;

public class PhotoProcessing {
    private static final int INSTAFIX = 1, RETRO = 5, CYANO = 8, EARLY_BIRD = 10, HDR = 11, XPRO = 13, HUDSON = 14;

    /** The flag is passed through by the callers (always false) and changes nothing here. */
    public static Bitmap filterPhoto(Bitmap bitmap, int filterId, boolean flag) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        switch (filterId) {
            case INSTAFIX: autoLevels(px); break;
            case RETRO: map(px, fade(40, 215, 1.05), fade(30, 225, 1.0), fade(20, 180, 0.9), 0.7f); break;
            case CYANO: map(px, linear(0, 0.4), linear(25, 0.8), linear(60, 0.85), 0f); break;
            case EARLY_BIRD: map(px, fade(25, 255, 1.1), fade(15, 225, 1.0), fade(10, 170, 0.85), 0.75f); vignette(px, w, h, 0.45f); break;
            case HDR: localContrast(px, w, h); break;
            case XPRO: map(px, sCurve(0.35), sCurve(0.25), linear(40, 0.7), 1.1f); vignette(px, w, h, 0.3f); break;
            case HUDSON: map(px, sCurve(0.2), linear(10, 1.0), linear(35, 1.0), 0.9f); break;
            default: break;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, w, 0, 0, w, h);
        return result;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
    }

    private static int luma(int r, int g, int b) {
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /** out = offset + scale * in */
    private static int[] linear(int offset, double scale) {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = clamp(offset + scale * i);
        return t;
    }

    /** Lifted blacks and lowered whites (a faded print), with a gamma. */
    private static int[] fade(int black, int white, double gamma) {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = clamp(black + (white - black) * Math.pow(i / 255.0, gamma));
        return t;
    }

    /** An S-shaped contrast curve; strength 0 is the identity. */
    private static int[] sCurve(double strength) {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double s = x * x * (3 - 2 * x);
            t[i] = clamp(255 * (x + strength * 2 * (s - x)));
        }
        return t;
    }

    /** Saturation is set first (0 gives gray, 1 keeps it), then each channel goes through its curve. */
    private static void map(int[] px, int[] rc, int[] gc, int[] bc, float saturation) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int y = luma(r, g, b);
            r = clamp(y + (r - y) * saturation);
            g = clamp(y + (g - y) * saturation);
            b = clamp(y + (b - y) * saturation);
            px[i] = (c & 0xff000000) | (rc[r] << 16) | (gc[g] << 8) | bc[b];
        }
    }

    /** Stretches the range of brightness the picture uses (1% cut at each end) to the full 0..255. */
    private static void autoLevels(int[] px) {
        int[] hist = new int[256];
        for (int c : px) hist[luma((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff)]++;
        int cut = px.length / 100, lo = 0, hi = 255;
        for (int n = 0; lo < 255 && (n += hist[lo]) <= cut; ) lo++;
        for (int n = 0; hi > 0 && (n += hist[hi]) <= cut; ) hi--;
        if (hi <= lo) return;
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) t[i] = clamp((i - lo) * 255.0 / (hi - lo));
        map(px, t, t, t, 1.15f);
    }

    /** Darkens towards the corners by up to the given fraction. */
    private static void vignette(int[] px, int w, int h, float amount) {
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, max = cx * cx + cy * cy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double d = max == 0 ? 0 : ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max;
                double f = 1 - amount * d;
                int i = y * w + x, c = px[i];
                px[i] = (c & 0xff000000) | (clamp(((c >> 16) & 0xff) * f) << 16)
                        | (clamp(((c >> 8) & 0xff) * f) << 8) | clamp((c & 0xff) * f);
            }
        }
    }

    /** Each pixel moves away from the mean brightness of its neighbourhood, bringing out detail. */
    private static void localContrast(int[] px, int w, int h) {
        int radius = Math.max(1, Math.max(w, h) / 16);
        long[] sum = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                row += luma((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
            }
        }
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
                long s = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
                double mean = (double) s / ((x1 - x0) * (y1 - y0));
                int c = px[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                double shift = 0.8 * (luma(r, g, b) - mean);
                out[y * w + x] = (c & 0xff000000) | (clamp(r + shift) << 16) | (clamp(g + shift) << 8) | clamp(b + shift);
            }
        }
        System.arraycopy(out, 0, px, 0, px.length);
        map(px, sCurve(0.15), sCurve(0.15), sCurve(0.15), 1.2f);
    }
}

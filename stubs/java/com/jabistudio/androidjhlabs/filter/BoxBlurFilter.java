// Replacement for the androidjhlabs port's BoxBlurFilter: hands the blur on to com.jhlabs.image.BoxBlurFilter.
package com.jabistudio.androidjhlabs.filter;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class BoxBlurFilter {
    private final com.jhlabs.image.BoxBlurFilter op;

    public BoxBlurFilter(float hRadius, float vRadius, int iterations) {
        op = new com.jhlabs.image.BoxBlurFilter(hRadius, vRadius, iterations);
    }

    /**
     * com.jhlabs 2.0.235's fractional pass overwrites the first and last pixel of every line, so the
     * picture is blurred inside a one-pixel margin that repeats its edge, and the margin is cut off.
     */
    public int[] filter(int[] argb, int width, int height) {
        int pw = width + 2, ph = height + 2;
        int[] padded = new int[pw * ph];
        for (int y = 0; y < ph; y++) {
            int sy = Math.min(height - 1, Math.max(0, y - 1));
            for (int x = 0; x < pw; x++) {
                padded[y * pw + x] = argb[sy * width + Math.min(width - 1, Math.max(0, x - 1))];
            }
        }
        int[] blurred = AndroidUtils.filter(op, padded, pw, ph);
        int[] result = new int[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(blurred, (y + 1) * pw + 1, result, y * width, width);
        }
        return result;
    }
}

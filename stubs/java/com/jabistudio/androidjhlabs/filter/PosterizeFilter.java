// Replacement for the androidjhlabs port's PosterizeFilter: hands the work on to com.jhlabs.image.PosterizeFilter.
package com.jabistudio.androidjhlabs.filter;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class PosterizeFilter {
    private final com.jhlabs.image.PosterizeFilter op = new com.jhlabs.image.PosterizeFilter();

    public void setNumLevels(int numLevels) {
        op.setNumLevels(numLevels);
    }

    public int[] filter(int[] argb, int width, int height) {
        return AndroidUtils.filter(op, argb, width, height);
    }
}

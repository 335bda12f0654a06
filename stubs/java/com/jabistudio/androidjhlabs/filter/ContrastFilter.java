// Replacement for the androidjhlabs port's ContrastFilter: hands the work on to com.jhlabs.image.ContrastFilter.
package com.jabistudio.androidjhlabs.filter;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class ContrastFilter {
    private final com.jhlabs.image.ContrastFilter op = new com.jhlabs.image.ContrastFilter();

    public void setBrightness(float brightness) {
        op.setBrightness(brightness);
    }

    public void setContrast(float contrast) {
        op.setContrast(contrast);
    }

    public int[] filter(int[] argb, int width, int height) {
        return AndroidUtils.filter(op, argb, width, height);
    }
}

// Replacement for the androidjhlabs port's RGBAdjustFilter: hands the work on to com.jhlabs.image.RGBAdjustFilter.
package com.jabistudio.androidjhlabs.filter;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class RGBAdjustFilter {
    private final com.jhlabs.image.RGBAdjustFilter op = new com.jhlabs.image.RGBAdjustFilter();

    public void setRFactor(float rFactor) {
        op.setRFactor(rFactor);
    }

    public void setGFactor(float gFactor) {
        op.setGFactor(gFactor);
    }

    public void setBFactor(float bFactor) {
        op.setBFactor(bFactor);
    }

    public int[] filter(int[] argb, int width, int height) {
        return AndroidUtils.filter(op, argb, width, height);
    }
}

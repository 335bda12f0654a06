// Replacement for the androidjhlabs port's ChannelMixFilter: hands the mix on to com.jhlabs.image.ChannelMixFilter.
package com.jabistudio.androidjhlabs.filter;

import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class ChannelMixFilter {
    private final com.jhlabs.image.ChannelMixFilter op = new com.jhlabs.image.ChannelMixFilter();

    public void setIntoR(int intoR) {
        op.setIntoR(intoR);
    }

    public void setIntoG(int intoG) {
        op.setIntoG(intoG);
    }

    public void setIntoB(int intoB) {
        op.setIntoB(intoB);
    }

    public int[] filter(int[] argb, int width, int height) {
        return AndroidUtils.filter(op, argb, width, height);
    }
}

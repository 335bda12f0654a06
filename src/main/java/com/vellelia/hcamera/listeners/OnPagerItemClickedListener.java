package com.vellelia.hcamera.listeners;

/**
 * A tap on an item of the sticker or frame picker.
 */
public interface OnPagerItemClickedListener {

    /**
     * @param type 1 = sticker, 2 = frame
     * @param position absolute index, page x 9 + slot
     */
    void onPagerItemClicked(int type, int position);
}

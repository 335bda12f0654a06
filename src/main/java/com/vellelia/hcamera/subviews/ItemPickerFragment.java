/*
 * One page of a pager-based picker that shows up to nine thumbnails in a fixed 3x3 layout.
 * newInstance fills the page's path list, page number and item type directly as fields. onCreate
 * restores these from the saved state when it holds them, and onSaveInstanceState writes them back
 * so they survive recreation. onCreateView loads each non-empty path through a BitmapCache scaled
 * to the picker item size. A tap on a thumbnail reports the type and an index counted across all
 * pages to the listener.
 */
package com.vellelia.hcamera.subviews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.listeners.OnPagerItemClickedListener;
import com.vellelia.hcamera.utils.BitmapCache;

import java.util.ArrayList;

/**
 * Custom fragment for image picker (used in view pager)
 */
public class ItemPickerFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the presence of
     * KEY_CONTENT decides whether a restore happens.
     */
    private static final String KEY_CONTENT = "ItemPicker:Content";
    private static final String KEY_PAGE = "ItemPicker:Page";
    private static final String KEY_TYPE = "ItemPicker:Type";

    private ArrayList<String> imagePaths;
    private int page;
    private int type;

    private BitmapCache cache;
    private OnPagerItemClickedListener listener;

    /**
     * Sets fields directly rather than through fragment arguments, so after recreation they come
     * back only through the saved-instance bundle.
     */
    public static ItemPickerFragment newInstance(ArrayList<String> imagePaths, int page, int type) {
        ItemPickerFragment fragment = new ItemPickerFragment();
        fragment.imagePaths = imagePaths;
        fragment.page = page;
        fragment.type = type;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cache = new BitmapCache();
        // The scale size must be set before onCreateView requests any bitmaps from the cache.
        cache.setScaleSize(getActivity().getResources().getDimensionPixelSize(R.dimen.picker_item_size));

        // Restores only when the content key is present. A bundle without it leaves the values set
        // by newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            imagePaths = savedInstanceState.getStringArrayList(KEY_CONTENT);
            page = savedInstanceState.getInt(KEY_PAGE);
            type = savedInstanceState.getInt(KEY_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_item, null);

        ImageView iv_item0 = (ImageView) view.findViewById(R.id.iv_item_0);
        ImageView iv_item1 = (ImageView) view.findViewById(R.id.iv_item_1);
        ImageView iv_item2 = (ImageView) view.findViewById(R.id.iv_item_2);
        ImageView iv_item3 = (ImageView) view.findViewById(R.id.iv_item_3);
        ImageView iv_item4 = (ImageView) view.findViewById(R.id.iv_item_4);
        ImageView iv_item5 = (ImageView) view.findViewById(R.id.iv_item_5);
        ImageView iv_item6 = (ImageView) view.findViewById(R.id.iv_item_6);
        ImageView iv_item7 = (ImageView) view.findViewById(R.id.iv_item_7);
        ImageView iv_item8 = (ImageView) view.findViewById(R.id.iv_item_8);

        // Slots at or beyond the list size keep their layout defaults and get no click listener.
        // With more than nine paths, only the first nine are shown.
        int listSize = imagePaths.size();
        if (listSize > 0) setupImageView(iv_item0, 0);
        if (listSize > 1) setupImageView(iv_item1, 1);
        if (listSize > 2) setupImageView(iv_item2, 2);
        if (listSize > 3) setupImageView(iv_item3, 3);
        if (listSize > 4) setupImageView(iv_item4, 4);
        if (listSize > 5) setupImageView(iv_item5, 5);
        if (listSize > 6) setupImageView(iv_item6, 6);
        if (listSize > 7) setupImageView(iv_item7, 7);
        if (listSize > 8) setupImageView(iv_item8, 8);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CONTENT, imagePaths);
        outState.putInt(KEY_PAGE, page);
        outState.putInt(KEY_TYPE, type);
    }

    @Override
    public void onClick(View v) {
        if (listener!=null) {
            // Turns the slot on this page into an index over all pages. For example, page 2, slot
            // 4 gives 2*9+4 = 22. Clicks are dropped while no listener is set.
            int startIndex = page*9;
            switch(v.getId()){
                case R.id.iv_item_0:
                    listener.onPagerItemClicked(type, startIndex+0);
                    break;
                case R.id.iv_item_1:
                    listener.onPagerItemClicked(type, startIndex+1);
                    break;
                case R.id.iv_item_2:
                    listener.onPagerItemClicked(type, startIndex+2);
                    break;
                case R.id.iv_item_3:
                    listener.onPagerItemClicked(type, startIndex+3);
                    break;
                case R.id.iv_item_4:
                    listener.onPagerItemClicked(type, startIndex+4);
                    break;
                case R.id.iv_item_5:
                    listener.onPagerItemClicked(type, startIndex+5);
                    break;
                case R.id.iv_item_6:
                    listener.onPagerItemClicked(type, startIndex+6);
                    break;
                case R.id.iv_item_7:
                    listener.onPagerItemClicked(type, startIndex+7);
                    break;
                case R.id.iv_item_8:
                    listener.onPagerItemClicked(type, startIndex+8);
                    break;
            }
        }
    }

    private void setupImageView(ImageView iv, int position) {
        // An empty path leaves the slot without an image or a click listener, so that slot can
        // never be tapped.
        if (!imagePaths.get(position).equals("")) {
            // Goes through the cache created in onCreate, so the bitmaps come back at the picker
            // item size.
            iv.setImageBitmap(cache.get(imagePaths.get(position)).get());
            iv.setOnClickListener(this);
        }
    }

    /**
     * The listener is not saved in the instance state, so it has to be set again after the
     * fragment is recreated.
     */
    public void setListener(OnPagerItemClickedListener listener) {
        this.listener = listener;
    }
}

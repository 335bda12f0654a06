/*
 * Builds and drives the photo editing screen. It inflates the layout, hands every click, seek and
 * item-pick event to the PhotoEditController, and exposes show and hide methods that slide the
 * filter strip, the adjust submenu, the sticker pager and the frame pager in and out. The sticker
 * and frame pagers page through the shared SharedInfo lists nine items at a time, and the filter
 * strip is a fixed set of thumbnails with one highlighted position. Panel visibility is switched
 * inside animation callbacks, so a panel becomes visible when its slide-in starts and invisible
 * when its slide-out ends. initValue reads fields set in initLayout, so layout setup must come
 * first, and the controller must be a PhotoEditController because it is cast to that type
 * throughout.
 */
package com.vellelia.hcamera.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.PhotoEditController;
import com.vellelia.hcamera.datamodels.Sticker;
import com.vellelia.hcamera.subviews.ImageEditingSurface;
import com.vellelia.hcamera.subviews.ImageEditingView;
import com.vellelia.hcamera.subviews.ItemPickerFragment;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.viewpagerindicator.CirclePageIndicator;
import com.wolcan.library.widgets.HorizontalListView;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Holds view references and presentation state only; the controller decides when each public show,
 * hide or set method runs.
 */
public class PhotoEditView extends CoreFragmentView implements ApplicationConfigs {
	
	StickerPickerFragmentAdapter stickerAdapter;
	FramePickerFragmentAdapter frameAdapter;
	/**
	 * Each panel has a paired in and out animation whose listeners change visibility and, for the
	 * pagers, rebind the shared indicator; they are created in initValue, so the show and hide
	 * methods depend on it having run.
	 */
	Animation animStickerIn, animStickerOut, 
				animFrameIn, animFrameOut,
				animFilterIn, animFilterOut,
				animThumbFilterIn, animThumbFilterOut,
				animThumbAjustIn, animThumbAjustOut;
	ImageEditingView imageEditView;
	private Button btClose, btFilter, btSticker, btFrame, btAdjust, btSaveShare, btSave, btAdd;
	private HorizontalListView galleryFilters;
	private ImageAdapter filterAdapter;
	private LinearLayout submenuAdjust;
	private LinearLayout submenuFilter;
	private Button btSubBlur;
	private Button btSubSize;
	private Button btSubRotate;
	private Button btSubFlip;
	private Button btSubBrightness;
	private SeekBar sbBrightness;
    private QuickAction qaBlurPopup;
    /**
     * Ids given to the blur popup's action items and handed back to the controller's action item
     * click listener; the popup is built with BLUR_CIRCLE and BLUR_CLEAR.
     */
    public static final int BLUR_CLEAR = 0;
    public static final int BLUR_RECT = 1;
    public static final int BLUR_CIRCLE = 2;
	LayoutAnimationController animController;
	 ViewPager stickersPager, framesPager;
	 /**
	  * One indicator serves both pagers; each pager's slide-in end points it at that pager.
	  */
	 CirclePageIndicator mIndicator;
	 ImageView ivMoreStickers, ivMoreFrames;
	 RelativeLayout rlStickersPager, rlFramesPager;
	 /**
	  * Overlay whose touch listener changes with the submenu animations: a listener that consumes
	  * touches while a submenu slides out, and null otherwise.
	  */
	 LinearLayout llDummy;
	 /**
	  * Reassigned by ImageAdapter.getView to the thumbnail it built most recently.
	  */
	 ImageView thumbImage;
	 
	public PhotoEditView(CoreController controller) {
		super(controller);
	}

	@Override
	protected void initLayout() {
		// setContentView must come first, because every findViewById below searches the layout it
		// inflates.
		fragAct.setContentView(R.layout.photo_edit);
		imageEditView = (ImageEditingView) fragAct.findViewById(R.id.image_edit_view);
		// Makes the editing surface square, with its height equal to the screen width.
		imageEditView.setLayoutParams(new FrameLayout.LayoutParams(SharedInfo.SCREEN_WIDTH, SharedInfo.SCREEN_WIDTH));
		
		submenuFilter = (LinearLayout) fragAct.findViewById(R.id.ll_submenu_filters);
		submenuAdjust = (LinearLayout) fragAct.findViewById(R.id.ll_submenu_adjust);
		btClose = (Button) fragAct.findViewById(R.id.bt_close);
		btFilter = (Button) fragAct.findViewById(R.id.bt_filters);
		btSticker = (Button) fragAct.findViewById(R.id.bt_stickers);
		btFrame = (Button) fragAct.findViewById(R.id.bt_frames);
		btAdjust = (Button) fragAct.findViewById(R.id.bt_adjust);
		btSaveShare = (Button) fragAct.findViewById(R.id.bt_save_share);
		btSave = (Button) fragAct.findViewById(R.id.bt_save);
		galleryFilters = (HorizontalListView) fragAct.findViewById(R.id.gallery_filters);
		btSubBlur = (Button) fragAct.findViewById(R.id.bt_sub_blur);
		btSubSize = (Button) fragAct.findViewById(R.id.bt_sub_size);
		btSubBrightness = (Button) fragAct.findViewById(R.id.bt_sub_brightness);
		btSubRotate = (Button) fragAct.findViewById(R.id.bt_sub_rotate);
		btSubFlip = (Button) fragAct.findViewById(R.id.bt_sub_flip);
		sbBrightness = (SeekBar) fragAct.findViewById(R.id.sb_brightness);
		btAdd = (Button) fragAct.findViewById(R.id.bt_add);
		rlStickersPager = (RelativeLayout) fragAct.findViewById(R.id.rl_pager_stickers);
		rlFramesPager = (RelativeLayout) fragAct.findViewById(R.id.rl_pager_frames);
		
		stickersPager = (ViewPager) fragAct.findViewById(R.id.pager_stickers);
		
		framesPager = (ViewPager) fragAct.findViewById(R.id.pager_frames);
		
		mIndicator = (CirclePageIndicator)fragAct.findViewById(R.id.indicator);
		
		ivMoreStickers = (ImageView) fragAct.findViewById(R.id.iv_more_stickers);
		ivMoreFrames = (ImageView) fragAct.findViewById(R.id.iv_more_frames);
		 
		// Building the popup during layout setup means qaBlurPopup exists before showBlurPopup can
		// be called.
		initBlurPopup();
		 llDummy = (LinearLayout) fragAct.findViewById(R.id.ll_dummy);
	}
	
	@Override
	protected void initValue() {
		// Every listener registered below is the same controller object, so all these buttons, the
		// filter strip and the seek bar report to it; the casts require it to be a
		// PhotoEditController.
		imageEditView.setListener((PhotoEditController)controller);
		btClose.setOnClickListener(controller);
		btFilter.setOnClickListener(controller);
		btSticker.setOnClickListener(controller);
		btFrame.setOnClickListener(controller);
		btAdjust.setOnClickListener(controller);
		btSaveShare.setOnClickListener(controller);
		btAdd.setOnClickListener(controller);
		btSave.setOnClickListener(controller);
		
		ivMoreStickers.setOnClickListener(controller);
		ivMoreFrames.setOnClickListener(controller);
		
		filterAdapter = new ImageAdapter();
		galleryFilters.setAdapter(filterAdapter);
		galleryFilters.setOnItemClickListener((PhotoEditController)controller);
		btSubBlur.setOnClickListener(controller);
		btSubSize.setOnClickListener(controller);
		btSubRotate.setOnClickListener(controller);
		btSubFlip.setOnClickListener(controller);
		btSubBrightness.setOnClickListener(controller);
		sbBrightness.setOnSeekBarChangeListener((PhotoEditController)controller);
				
		// Loaded after initLayout has set the panel fields their listeners touch; stickers and
		// frames slide down in and up out, while both submenus slide up in and down out.
		createAnim(R.anim.slide_down_in_quick, R.anim.slide_up_out_quick);
		createThumbFilterAnim(R.anim.slide_up_in_quick, R.anim.slide_down_out_quick);
		createThumbAdjustAnim(R.anim.slide_up_in_quick, R.anim.slide_down_out_quick);
	}
	
	/**
	 * Pauses the editing surface before cleaning it.
	 */
	public void cleanUp(){
		imageEditView.pauseSurface();
		imageEditView.cleanSurface();
	}
	
	/**
     * Sets up the blur popup menu
     */
    private void initBlurPopup(){        	
        ActionItem aiBlurCircle  = new ActionItem(BLUR_CIRCLE, fragAct.getResources().getDrawable(R.drawable.bt_blur_circle));
        ActionItem aiBlurClear  = new ActionItem(BLUR_CLEAR, fragAct.getResources().getDrawable(R.drawable.bt_blur_clear));
       
        qaBlurPopup = new QuickAction(fragAct, 2);
     
        qaBlurPopup.addActionItem(aiBlurCircle);
        qaBlurPopup.addActionItem(aiBlurClear);
       
        //setup the action item click listener
        qaBlurPopup.setOnActionItemClickListener((PhotoEditController)controller);
        qaBlurPopup.setOnDismissListener((PhotoEditController)controller);
    }
	
	/**
	 * Performs the filter button click, which the controller handles, both before and after
	 * creating the sticker and frame adapters from the current SharedInfo lists.
	 */
	public void initAdapters(){
		btFilter.performClick();
		stickerAdapter = new StickerPickerFragmentAdapter(fragAct.getSupportFragmentManager());
		stickersPager.setAdapter(stickerAdapter);
		frameAdapter = new FramePickerFragmentAdapter(fragAct.getSupportFragmentManager());
		framesPager.setAdapter(frameAdapter);
		btFilter.performClick();
	}
	
	/**
	 * Swaps in fresh adapters so both pagers rebuild their pages from the current SharedInfo
	 * sticker and frame lists.
	 */
	public void updateView(){
		stickerAdapter = new StickerPickerFragmentAdapter(fragAct.getSupportFragmentManager());
		stickersPager.setAdapter(stickerAdapter);
		stickerAdapter.notifyDataSetChanged();
		frameAdapter = new FramePickerFragmentAdapter(fragAct.getSupportFragmentManager());
		framesPager.setAdapter(frameAdapter);
		frameAdapter.notifyDataSetChanged();
	}

	/**
	 * Passing false also stores false under should_show_more_stickers; the sticker slide-in shows
	 * this image only while that preference is true (default true), so hiding it once keeps it
	 * hidden on later openings.
	 */
	public void showMoreStickersImage(boolean shouldShow) {
		if (shouldShow) {
			ivMoreStickers.setVisibility(View.VISIBLE);
		} else {
			ivMoreStickers.setVisibility(View.GONE);
			SharedPrefs.setPreference(fragAct, "should_show_more_stickers", false);
		}
	}
	
	/**
	 * Same rule as showMoreStickersImage, using the should_show_more_frames preference.
	 */
	public void showMoreFramesImage(boolean shouldShow) {
		if (shouldShow) {
			ivMoreFrames.setVisibility(View.VISIBLE);
		} else {
			ivMoreFrames.setVisibility(View.GONE);
			SharedPrefs.setPreference(fragAct, "should_show_more_frames", false);
		}
	}
	
	/**
	 * Anchors the popup to the blur button and marks the button selected; hideBlurPopup only
	 * clears that mark.
	 */
	public void showBlurPopup() {
		qaBlurPopup.show(btSubBlur);
		btSubBlur.setSelected(true);
	}
	
	public void hideBlurPopup() {
		btSubBlur.setSelected(false);
	}
	
	/**
	 * Resets indicator and pager to page 0 before sliding in; the panel turns visible as the
	 * animation starts and the indicator is bound to stickersPager when it ends.
	 */
	public void showStickers(){
		mIndicator.onPageSelected(0);
		stickersPager.setCurrentItem(0);
		rlStickersPager.startAnimation(animStickerIn);
		btSticker.setSelected(true);
		showAddButton();
	}

	/**
	 * Closing the sticker panel hides the more-stickers image and records that in preferences,
	 * then brings back the save button in place of the add button.
	 */
	public void hideStickers(){
		showMoreStickersImage(false);
		rlStickersPager.startAnimation(animStickerOut);
		btSticker.setSelected(false);
		hideAddButton();
	}
	
	/**
	 * The strip stays visible until the slide-out animation ends, when its listener sets it
	 * INVISIBLE.
	 */
	public void hideFilters(){
		submenuFilter.startAnimation(animThumbFilterOut);
		btFilter.setSelected(false);
	}

	/**
	 * The slide-in listener makes the strip visible at the animation's start and releases any
	 * touch block on llDummy.
	 */
	public void showFilters(){
		submenuFilter.startAnimation(animThumbFilterIn);
		btFilter.setSelected(true);
	}
	
	public void hideAdjust(){
		submenuAdjust.startAnimation(animThumbAjustOut);
		btAdjust.setSelected(false);
	}
	
	public void showAdjust(){
		submenuAdjust.startAnimation(animThumbAjustIn);
		btAdjust.setSelected(true);
	}

	/**
	 * These two only change the size button's background drawable; no image setting is changed
	 * here.
	 */
	public void setSubSize11() {
		btSubSize.setBackgroundResource(R.drawable.bt_photoedit_sub_size);
	}

	public void setSubSize43() {
		btSubSize.setBackgroundResource(R.drawable.bt_photoedit_sub_size_43);
	}

	/**
	 * Swaps in the disabled drawable and disables the button, so its clicks stop reaching the
	 * controller.
	 */
	public void disableRotatebt() {
		btSubRotate.setBackgroundResource(R.drawable.bt_photoedit_sub_rotate_disabled);
		btSubRotate.setEnabled(false);
	}
	
	public void enableRotatebt(){
		btSubRotate.setBackgroundResource(R.drawable.bt_photoedit_sub_rotate);
		btSubRotate.setEnabled(true);
	}

	public View getButtonSubSize() {
		return btSubSize;
	}

	/**
	 * Visibility of the brightness bar and the selected state of its button always change
	 * together.
	 */
	public void hideSbBrightness() {
		sbBrightness.setVisibility(View.GONE);
		btSubBrightness.setSelected(false);
		sbBrightness.invalidate();
	}

	public void showSbBrightness() {
		sbBrightness.setVisibility(View.VISIBLE);
		btSubBrightness.setSelected(true);
		sbBrightness.invalidate();
	}

	/**
	 * Scales by 50 and truncates toward zero to get the progress: 1.0 gives 50, 1.5 gives 75, 0.33
	 * gives 16.
	 */
	public void setSbBrightnessValue(float value) {
		sbBrightness.setProgress((int)(value * 50));
	}

	/**
	 * Visibility stays VISIBLE until a slide-out animation ends, so this reports true while the
	 * strip is still sliding away.
	 */
	public boolean isShowThumbsFilter(){
		return submenuFilter.getVisibility() == View.VISIBLE;
	}
	
	public boolean isShowThumbsAdjust(){
		return submenuAdjust.getVisibility() == View.VISIBLE;
	}

	/**
	 * Same sequence as showStickers, but the shared indicator is bound to framesPager when the
	 * slide-in ends.
	 */
	public void showFrames(){
		mIndicator.onPageSelected(0);
		framesPager.setCurrentItem(0);
		rlFramesPager.startAnimation(animFrameIn);
		btFrame.setSelected(true);
		showAddButton();
	}

	public void hideFrames(){
		showMoreFramesImage(false);
		rlFramesPager.startAnimation(animFrameOut);
		btFrame.setSelected(false);
		hideAddButton();
	}
	
	/**
	 * The add and save buttons are kept mutually exclusive: one VISIBLE, the other GONE.
	 */
	public void showAddButton() {
		btAdd.setVisibility(View.VISIBLE);
		btSave.setVisibility(View.GONE);
	}
	
	public void hideAddButton() {
		btAdd.setVisibility(View.GONE);
		btSave.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the save button's enabled state follows isEnable.
	 */
	public void enableButtons(boolean isEnable){
		btSave.setEnabled(isEnable);
	}

	public ImageEditingView getEditingView() {
		return imageEditView;
	}

	/**
	 * position indexes straight into SharedInfo.stickerItems; a new Sticker is built from that
	 * entry and the controller is told the image is no longer saved.
	 */
	public void addStickerToView(int position) {
		imageEditView.addSticker(new Sticker(SharedInfo.stickerItems.get(position)));
		((PhotoEditController)controller).setSaved(false);
	}

	/**
	 * Position 0 removes the frame instead of looking up an item; any other position picks
	 * frameItems at that index. Either way the image is marked unsaved.
	 */
	public void setFrameToView(int position) {
		if (position==0) {
			imageEditView.removeFrame();
		} else {
			imageEditView.setFrame(SharedInfo.frameItems.get(position));
		}
		((PhotoEditController)controller).setSaved(false);
	}

	/**
	 * Type 3 selects frameItems11 and type 4 selects frameItems43; any other value falls back to
	 * frameItems11. A new adapter then builds the pager's pages from the new list.
	 */
	public void setFramePickerType(int type) {
		switch (type) {
		case 3:
			SharedInfo.frameItems = SharedInfo.frameItems11;
			break;
		case 4:
			SharedInfo.frameItems = SharedInfo.frameItems43;
			break;
		default:
			SharedInfo.frameItems = SharedInfo.frameItems11;
			break;
		}
		frameAdapter = new FramePickerFragmentAdapter(fragAct.getSupportFragmentManager());
		framesPager.setAdapter(frameAdapter);
	}

	/**
	 * true puts the editing surface in blur mode and false in sticker mode, and the blur button's
	 * selected state mirrors the choice.
	 */
	public void setBlurMode(boolean isBlurModeOn) {
		if(isBlurModeOn){
			imageEditView.setMode(ImageEditingSurface.MODE_BLUR);
		}else{
			imageEditView.setMode(ImageEditingSurface.MODE_STICKER);
		}
		
		btSubBlur.setSelected(isBlurModeOn);
	}

	/**
	 * Moves the highlight in the filter strip to the given position.
	 */
	public void setFilterSelected(int position) {
		filterAdapter.setBackgroundSelected(position);
	}
	
	/**
	 * Adapter for the filter strip; item and id are both just the position, which the controller
	 * receives through the strip's item click listener.
	 */
	class ImageAdapter extends BaseAdapter {
		
	    /**
	     * Thumbnails and names are parallel arrays of 16 entries; getCount reads mThumbIds and
	     * getView indexes both, so they must keep the same length and order.
	     */
	    Integer[] mThumbIds = {
	    		R.drawable.filter_00_normal,
	    		R.drawable.filter_01_bright,
	    		R.drawable.filter_02_vivid,
	    		R.drawable.filter_03_bold,
	    		R.drawable.filter_04_cool,
	    		R.drawable.filter_05_calm,
	    		R.drawable.filter_06_poster,
	    		R.drawable.filter_07_bw,
	    		R.drawable.filter_08_sepia,
	    		R.drawable.filter_09_xpro,
	    		R.drawable.filter_10_hdr,
	    		R.drawable.filter_11_earlybird,
	    		R.drawable.filter_12_hudson,
	    		R.drawable.filter_13_lofi,
	    		R.drawable.filter_14_retro,
	    		R.drawable.filter_15_cyano
	    };
	    
	    String[] mFilter = {
	    	"Normal",
	    	"Bright",
	    	"Vivid",
	    	"Bold",
	    	"Cool",
	    	"Calm",
	    	"Poster",
	    	"B&W",
	    	"Sepia",
	    	"X-Pro",
	    	"HDR",
	    	"Early bird",
	    	"Hudson",
	    	"Lo-fi",
	    	"Retro",
	    	"Cyano"
	    };
	    
	    /**
	     * The one highlighted entry; it starts at 0, the first filter.
	     */
	    int selectedPosition = 0;
	    
	    @Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Inflates a new item layout on each call; convertView is not used.
	    	RelativeLayout layout = (RelativeLayout)((LayoutInflater)fragAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_edit_thumb_item, null);
	    	
	    	thumbImage = (ImageView)layout.findViewById(R.id.thumb_image);
	    	TextView filterName = (TextView) layout.findViewById(R.id.filter_name);
	    	thumbImage.setPadding(2, 2, 2, 2);        
	    	thumbImage.setImageResource(mThumbIds[position]);
	    	filterName.setText(mFilter[position]);
	    	
	    	// The selected item gets the 0xFFFF8001 color on both thumbnail background and name;
	    	// every other item gets a transparent background and white text.
	    	if(selectedPosition == position){
	    		thumbImage.setBackgroundColor(0xFFFF8001);
	    		filterName.setTextColor(0xFFFF8001);
	        }else{
	        	thumbImage.setBackgroundColor(Color.TRANSPARENT);
	        	filterName.setTextColor(Color.WHITE);
	        }
	        
	        return layout;
	    }
	    
	    /**
	     * notifyDataSetChanged makes the strip call getView again, which redraws the highlight at
	     * the new position.
	     */
	    public void setBackgroundSelected(int position){
	    	selectedPosition = position;
	    	notifyDataSetChanged();
	    }
	}

	/** Pager adapter that shows the stickers as ItemPickerFragment pages of nine items each. */
	class StickerPickerFragmentAdapter extends FragmentStatePagerAdapter {
		public StickerPickerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page position covers items from position*9 up to, but not including, the smaller of
			// position*9+9 and the list size. With 20 stickers getCount is 3, and page 2 covers
			// items 18 and 19.
			int listSize = SharedInfo.stickerItems.size();
			int startItem = position*9;
			int endItem = (startItem+9<listSize)? startItem+9 : listSize;
			ArrayList<String> itemList = new ArrayList<String>();
			for (int i=startItem; i<endItem; i++) {
				itemList.add(SharedInfo.stickerItems.get(i).getImagePath());
			}
			// Sticker pages pass 1 as the last argument and frame pages pass 2; each fragment
			// reports picks to the controller.
			ItemPickerFragment fragment = ItemPickerFragment.newInstance(itemList, position, 1);
			fragment.setListener((PhotoEditController)controller);
			return fragment;
		}

		@Override
		public int getCount() {
			// Rounds up so a partial last page still counts; 9 stickers give 1 page, 10 give 2,
			// and an empty list gives none.
			return (int) Math.ceil(SharedInfo.stickerItems.size()/9.0);
		}
	}

	/** Pager adapter that shows the frames as ItemPickerFragment pages of nine items each. */
	class FramePickerFragmentAdapter extends FragmentStatePagerAdapter {
		public FramePickerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Same slicing as the sticker pages, reading thumb paths from whichever list
			// setFramePickerType last assigned to SharedInfo.frameItems.
			int listSize = SharedInfo.frameItems.size();
			int startItem = position*9;
			int endItem = (startItem+9<listSize)? startItem+9 : listSize;
			ArrayList<String> itemList = new ArrayList<String>();
			for (int i=startItem; i<endItem; i++) {
				itemList.add(SharedInfo.frameItems.get(i).getThumbPath());
			}
			ItemPickerFragment fragment = ItemPickerFragment.newInstance(itemList, position, 2);
			fragment.setListener((PhotoEditController)controller);
			return fragment;
		}

		@Override
		public int getCount() {
			// Pages of the current frameItems list, rounded up as for stickers.
			return (int) Math.ceil(SharedInfo.frameItems.size()/9.0);
		}
	}

	/**
	 * Builds the sticker and frame pager animations from the same two resources, each with its own
	 * listener bound to its own panel.
	 */
	private void createAnim(int resourceFadeIn, int resourceFadeOut) {
		animStickerIn = AnimationUtils.loadAnimation(fragAct, resourceFadeIn);
		animStickerIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rlStickersPager.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The indicator is shown and bound only once the slide-in finishes, and the
				// more-stickers image appears only while its preference is still true.
				mIndicator.setVisibility(View.VISIBLE);
				mIndicator.setViewPager(stickersPager);
				if (SharedPrefs.getPreferenceBoolean(fragAct, "should_show_more_stickers", true)) {
					 showMoreStickersImage(true);
	       		 }
			}
		});

		animStickerOut = AnimationUtils.loadAnimation(fragAct, resourceFadeOut);
		animStickerOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The indicator hides at once, while the panel itself stays visible until the
				// slide-out ends.
				mIndicator.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				rlStickersPager.setVisibility(View.INVISIBLE);
			}
		});

		// The frame animations mirror the sticker ones but act on rlFramesPager, framesPager and
		// the frames preference.
		animFrameIn = AnimationUtils.loadAnimation(fragAct, resourceFadeIn);
		animFrameIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rlFramesPager.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mIndicator.setVisibility(View.VISIBLE);
				mIndicator.setViewPager(framesPager);
				if (SharedPrefs.getPreferenceBoolean(fragAct, "should_show_more_frames", true)) {
					 showMoreFramesImage(true);
	       		 }
			}
		});

		animFrameOut = AnimationUtils.loadAnimation(fragAct, resourceFadeOut);
		animFrameOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mIndicator.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				rlFramesPager.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Builds the filter strip animations; they switch the strip's visibility and the touch
	 * blocking on llDummy.
	 */
	private void createThumbFilterAnim(int resourceFadeIn, int resourceFadeOut) {
		animThumbFilterIn = AnimationUtils.loadAnimation(fragAct, resourceFadeIn);
		animThumbFilterIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Clearing the overlay listener here releases any touch block left by a slide-out
				// that a new slide-in cut short.
				submenuFilter.setVisibility(View.VISIBLE);
				llDummy.setOnTouchListener(null);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animThumbFilterOut = AnimationUtils.loadAnimation(fragAct, resourceFadeOut);
		animThumbFilterOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// swallow touches while the submenu slides out
				llDummy.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Touch blocking ends together with the slide-out, when the strip is hidden.
				llDummy.setOnTouchListener(null);
				submenuFilter.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Builds the adjust submenu animations with the same visibility and llDummy touch handling as
	 * the filter strip.
	 */
	private void createThumbAdjustAnim(int resourceFadeIn, int resourceFadeOut) {
		animThumbAjustIn = AnimationUtils.loadAnimation(fragAct, resourceFadeIn);
		animThumbAjustIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Visible from the start so the submenu can be seen while it slides in; any
				// leftover touch block is cleared at the same time.
				submenuAdjust.setVisibility(View.VISIBLE);
				llDummy.setOnTouchListener(null);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animThumbAjustOut = AnimationUtils.loadAnimation(fragAct, resourceFadeOut);
		animThumbAjustOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// swallow touches while the submenu slides out
				llDummy.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Touches reach the layout again once the submenu has finished sliding out and is
				// hidden.
				llDummy.setOnTouchListener(null);
				submenuAdjust.setVisibility(View.INVISIBLE);
			}
		});
	}

}

/*
 * Builds the photo-sharing screen. initLayout inflates the layout and finds its buttons, images
 * and caption field, and initValue gives the buttons two-state backgrounds and sets up
 * image-loading options. setController must come after initLayout, since it registers the
 * controller as click listener on those views. The set* toggles swap backgrounds to show on or
 * off, and setCurrentContest loads a remote contest image. setImagePath decodes a local photo and
 * scales it to the preview's height on the first global focus change, and getStringCaption returns
 * the typed caption.
 */
package com.vellelia.hcamera.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;

public class SharePhotoView extends CoreMobileView {

    public Button btFacebook;
    public Button btTwitter;
    public Button btShare;
    ImageButton imggotoContest;
    ImageButton imgEnable_contest;
    ImageButton imgContent;

    EditText edt_caption;
    ImageView ivCurrentContest;
    ImageButton ivLearnMore;
    /**
     * Both switch drawables are built once in initValue and reused by setEnableContest, so that
     * method depends on initValue having run.
     */
    StateListDrawable stateenableContest;
    StateListDrawable statedisableContest;
    /**
     * Scaled size of the previewed photo, written by the focus listener in setImagePath.
     */
    int newWidth;
    int newHeight;
    Button btSetWallpaper;
    Button btTrueLife;

    public SharePhotoView(CoreFragmentActivity act) {
        super(act);
    }

    public void setController(CoreController con) {
        controller = con;

        // Passing controller as a click listener means CoreController is a View.OnClickListener.
        // Every view used here must already be found by initLayout, or this throws
        // NullPointerException.
        btTrueLife.setOnClickListener(controller);
        btTwitter.setOnClickListener(controller);
        btShare.setOnClickListener(controller);
        ivLearnMore.setOnClickListener(controller);
        imgEnable_contest.setOnClickListener(controller);
        imggotoContest.setOnClickListener(controller);
        ivCurrentContest.setOnClickListener(controller);
    }

    @Override
    protected void initLayout() {
        fbAct.setContentView(R.layout.share_photo_new);
        btTrueLife = (Button) fbAct.findViewById(R.id.bt_share_truelife);
        btFacebook = (Button) fbAct.findViewById(R.id.bt_share_facebook);
        btTwitter = (Button) fbAct.findViewById(R.id.bt_share_twitter);
        btShare = (Button) fbAct.findViewById(R.id.bt_share);
        ivLearnMore = (ImageButton) fbAct.findViewById(R.id.iv_mylife_learn_more);
        imggotoContest = (ImageButton) fbAct.findViewById(R.id.img_gotocontest);
        imgContent = (ImageButton) fbAct.findViewById(R.id.img_content);
        edt_caption = (EditText) fbAct.findViewById(R.id.edt_caption);
        imgEnable_contest = (ImageButton) fbAct.findViewById(R.id.img_enable_contest);
        ivCurrentContest = (ImageView) fbAct.findViewById(R.id.iv_current_contest);
        tvLine = (TextView) fbAct.findViewById(R.id.tv_line);
        rlCurrentContest = (RelativeLayout) fbAct.findViewById(R.id.rl_current_contest);
        rlContest = (RelativeLayout) fbAct.findViewById(R.id.rl_contest);

        // The divider and contest row are made visible only when the saved isperiod flag is true;
        // otherwise they keep whatever visibility the layout gives them.
        if (SharedPrefs.getPreferenceBoolean(fbAct, "isperiod", false)) {
            tvLine.setVisibility(View.VISIBLE);
            rlContest.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initValue() {

        // Each pair is (resting image, pressed/focused/selected image), so the second drawable
        // appears while the control is touched or focused.
        StateListDrawable stategotoContest = createStateListDrawable(R.drawable.bt_share_contest_inact, R.drawable.bt_share_contest_act);
        stateenableContest = createStateListDrawable(R.drawable.bt_switch_on_inact, R.drawable.bt_switch_on_act);
        statedisableContest = createStateListDrawable(R.drawable.bt_switch_off_inact, R.drawable.bt_switch_off_act);
        StateListDrawable stateFacebook = createStateListDrawable(R.drawable.bt_facebook_unselected, R.drawable.bt_facebook_selected);
        StateListDrawable stateTwitter = createStateListDrawable(R.drawable.bt_twitter_unselected, R.drawable.bt_twitter_selected);
        StateListDrawable stateLife = createStateListDrawable(R.drawable.bt_mylife_unselected, R.drawable.bt_mylife_selected);
        StateListDrawable stateShare = createStateListDrawable(R.drawable.bt_send_share_inact, R.drawable.bt_send_share_act);

        imggotoContest.setBackgroundDrawable(stategotoContest);
        imgEnable_contest.setBackgroundDrawable(stateenableContest);

        btFacebook.setBackgroundDrawable(stateFacebook);
        btTwitter.setBackgroundDrawable(stateTwitter);
        btTrueLife.setBackgroundDrawable(stateLife);
        btShare.setBackgroundDrawable(stateShare);

        // Keeps the soft keyboard hidden when the screen opens, even though the caption field
        // exists.
        fbAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Fades images in over 800 ms and shows the border drawable while loading or for an empty
        // URI. It caches in memory and on disc and decodes as RGB_565, which is 2 bytes per pixel
        // instead of 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(800))
                .showImageForEmptyUri(R.drawable.display_border_bg)
                .showStubImage(R.drawable.display_border_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    public void cleanUp() {
    }

    public void setCurrentContest(String imageUrl) {
        // Spaces become plus signs before loading, e.g. "a b.jpg" becomes "a+b.jpg". A null
        // imageUrl throws NullPointerException here.
        imageUrl = imageUrl.replaceAll(" ", "+");
        imageLoader.displayImage(imageUrl, ivCurrentContest, options);
    }

    /**
     * On swaps the image pair so the selected image is the resting look and the unselected one
     * shows on press; off restores the order used in initValue. Each call builds a new
     * StateListDrawable.
     */
    public void setTrueLife(boolean isOn) {
        if (isOn) {
            StateListDrawable stateLife = createStateListDrawable(R.drawable.bt_mylife_selected, R.drawable.bt_mylife_unselected);
            btTrueLife.setBackgroundDrawable(stateLife);
        } else {
            StateListDrawable stateLife = createStateListDrawable(R.drawable.bt_mylife_unselected, R.drawable.bt_mylife_selected);
            btTrueLife.setBackgroundDrawable(stateLife);
        }
    }

    public void setFacebook(boolean isOn) {
        if (isOn) {
            StateListDrawable stateFacebook = createStateListDrawable(R.drawable.bt_facebook_selected, R.drawable.bt_facebook_unselected);
            btFacebook.setBackgroundDrawable(stateFacebook);
        } else {
            StateListDrawable stateFacebook = createStateListDrawable(R.drawable.bt_facebook_unselected, R.drawable.bt_facebook_selected);
            btFacebook.setBackgroundDrawable(stateFacebook);
        }
    }

    public void setTwitter(boolean isOn) {
        if (isOn) {
            StateListDrawable stateTwitter = createStateListDrawable(R.drawable.bt_twitter_selected, R.drawable.bt_twitter_unselected);
            btTwitter.setBackgroundDrawable(stateTwitter);
        } else {
            StateListDrawable stateTwitter = createStateListDrawable(R.drawable.bt_twitter_unselected, R.drawable.bt_twitter_selected);
            btTwitter.setBackgroundDrawable(stateTwitter);
        }
    }

    /**
     * Unlike the other toggles, this reuses the two drawables built in initValue rather than
     * creating new ones.
     */
    public void setEnableContest(boolean isOn) {
        if (isOn) {
            imgEnable_contest.setBackgroundDrawable(stateenableContest);
        } else {
            imgEnable_contest.setBackgroundDrawable(statedisableContest);
        }
    }


    /**
     * StateListDrawable uses the first added state set that the view's current states match.
     * Pressed, focused and selected therefore all show the focus image, and the empty set added
     * last is the fallback; added first, it would match every state and hide the others.
     */
    private StateListDrawable createStateListDrawable(int idfilenormal, int idfilefocus) {

        StateListDrawable states = new StateListDrawable();
        Drawable d_normal = fbAct.getResources().getDrawable(idfilenormal);
        Drawable d_focuss = fbAct.getResources().getDrawable(idfilefocus);
        states.addState(new int[]{android.R.attr.state_pressed}, d_focuss);
        states.addState(new int[]{android.R.attr.state_focused}, d_focuss);
        states.addState(new int[]{android.R.attr.state_selected}, d_focuss);

        states.addState(new int[]{}, d_normal);

        return states;
    }

    public String getStringCaption() {
        // Returns an empty string when nothing has been typed.
        return edt_caption.getText().toString();
    }

    public void setImagePath(File file_post) {
        // decodeFile returns null if the file can't be decoded; the listener then skips scaling
        // but still removes itself.
        final Bitmap bitmap = BitmapFactory.decodeFile(file_post.getAbsolutePath());

        final ViewTreeObserver vto = imgContent.getViewTreeObserver();
        // Scaling waits for a global focus change, by which point imgContent can report a height.
        // It runs once, on the first focus change, and then removes its listener.
        vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {

                if (bitmap != null) {

                    newHeight = imgContent.getHeight();

                    // The width keeps the photo's aspect ratio at the view's height. A 4000x3000
                    // photo in a 600-pixel-tall view gives 600*4000/3000 = 800 pixels wide, with
                    // integer division truncating any fraction.
                    newWidth = (newHeight * bitmap.getWidth()) / bitmap.getHeight();
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    imgContent.setImageBitmap(resizedBitmap);
                }
                // Removal goes through a freshly fetched observer because the one captured in vto
                // can stop being alive once the view tree changes.
                imgContent.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);

            }
        });
    }

	private RelativeLayout rlCurrentContest;
	private TextView tvLine;
	private RelativeLayout rlContest;
	/**
	 * Built in initValue and read by setCurrentContest, so contest images can only be loaded after
	 * initValue.
	 */
	DisplayImageOptions options;

}

/*
 * Login choice screen for the contest with two buttons whose backgrounds change image with press,
 * focus and selection state. It works through fbAct, looks up its buttons in initValue rather than
 * initLayout, and gets its controller only later. setController must be called after initValue has
 * run, because it attaches click listeners to the buttons looked up there.
 */
package com.vellelia.hcamera.views;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.LoginContestController;

public class LoginContestView extends CoreMobileView {
	Button	bt_facebook;
	Button	bt_mylife;

	public LoginContestView(CoreFragmentActivity act) {
		super(act);
	}

	@Override
	protected void initLayout() {
		fbAct.setContentView(R.layout.logincontest_activity);

	}

	@Override
	protected void initValue() {
		bt_mylife = (Button) fbAct.findViewById(R.id.bt_logincontest_mylife);
		bt_facebook = (Button) fbAct.findViewById(R.id.bt_logincontest_facbook);
		
		StateListDrawable statebtnFacebook = createStateListDrawable(R.drawable.bt_login_facebook_active , R.drawable.bt_login_facebook_inactive);
		StateListDrawable statebtnMylife = createStateListDrawable(R.drawable.bt_login_truelife_active , R.drawable.bt_login_trulife_inactive);

		bt_mylife.setBackgroundDrawable(statebtnMylife);		
		bt_facebook.setBackgroundDrawable(statebtnFacebook);
	}

	@Override
	public void cleanUp() {

	}

	public void setController(LoginContestController loginContestController) {
		controller = loginContestController;
		bt_facebook.setOnClickListener(controller);
		bt_mylife.setOnClickListener(controller);
	}

	/**
	 * StateListDrawable uses the first state set that matches, so the empty set, which matches
	 * everything, goes last; the second drawable shows when pressed, focused or selected, and the
	 * first otherwise.
	 */
	private StateListDrawable createStateListDrawable(int idfilenormal, int idfilefocus) {
	    StateListDrawable states = new StateListDrawable();
	    Drawable d_normal = fbAct.getResources().getDrawable(idfilenormal);
	    Drawable d_focuss = fbAct.getResources().getDrawable(idfilefocus);
	    
	    states.addState(new int[] { android.R.attr.state_pressed }, d_focuss);
	    states.addState(new int[] { android.R.attr.state_focused }, d_focuss);
	    states.addState(new int[] { android.R.attr.state_selected }, d_focuss);
	    states.addState(new int[] { }, d_normal);
	    return states;
	}
}

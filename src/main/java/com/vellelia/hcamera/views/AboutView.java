/*
 * Builds the about screen in one of two layouts, chosen by whether a username_contest preference
 * is stored: a login prompt when it is blank, or a profile page with logout, update and display
 * picture when it is not. initLayout inflates the layout and binds views, initValue wires clicks
 * to the controller and fills the version text, and the setters let the controller fill the
 * profile later. Fields bound only in the profile layout stay null in the login layout, so the
 * profile setters and toggleButton rely on a user being stored.
 */
package com.vellelia.hcamera.views;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.LoginContestActivity;
import com.vellelia.hcamera.utils.SharedPrefs;

public class AboutView extends CoreMobileView {

	TextView tvVersion;
	TextView tvEmail;
	TextView tvTel;
	Button btLogout;
	Button bt_info_login;
	Button bt_update_info;
	Button btFeedback;
	
	//Profile user page
	TextView info_displayname;
	ImageView iv_info_displaypicture;
	DisplayImageOptions optionsDisplayImage;
	String username_contest = "";

	public AboutView(CoreController controller) {
		super(controller);
	}

	@Override
	protected void initLayout() { 
		// Kept in a field because initValue reads it again to decide which buttons exist.
		username_contest = SharedPrefs.getPreferenceString(act, "username_contest", "");
		if(username_contest.trim().length() == 0){
			act.setContentView(R.layout.about_login);
			tvVersion = (TextView) act.findViewById(R.id.tv_about_version);
			bt_info_login = (Button) act.findViewById(R.id.bt_info_login);
			tvEmail = (TextView) act.findViewById(R.id.tv_email);
			tvTel = (TextView) act.findViewById(R.id.tv_tel);
			btFeedback = (Button) act.findViewById(R.id.bt_feedback);
			
			bt_info_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the contest login with an aboutlogin extra and finishes this screen.
					Intent t = new Intent(act, LoginContestActivity.class);
					t.putExtra("aboutlogin", "aboutlogin");
					act.startActivity(t);
					act.finish();
				}
			});
		}else{
			act.setContentView(R.layout.about);
			tvVersion = (TextView) act.findViewById(R.id.tv_about_version);
			tvEmail = (TextView) act.findViewById(R.id.tv_email);
			tvTel = (TextView) act.findViewById(R.id.tv_tel);
			btLogout = (Button) act.findViewById(R.id.bt_logout_all);
			//Profile user page
			info_displayname = (TextView) act.findViewById(R.id.tv_info_displayname);
			bt_update_info = (Button) act.findViewById(R.id.bt_update_info);
			iv_info_displaypicture = (ImageView) act.findViewById(R.id.iv_info_displaypicture);
			btFeedback = (Button) act.findViewById(R.id.bt_feedback);
		}
	}

	@Override
	protected void initValue() {
		// Missing or still loading pictures show the default person drawable; RGB_565 uses two
		// bytes per pixel instead of four.
		optionsDisplayImage = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_person).showStubImage(R.drawable.default_person).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		try {
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			String version = pInfo.versionName;
			tvVersion.setText(act.getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvEmail.setOnClickListener(controller);
		tvTel.setOnClickListener(controller);
		try{
			btFeedback.setOnClickListener(controller);
		}catch(NullPointerException e){
			
		}
		// Logout and update buttons are bound only in the profile layout, so they are wired only
		// when a user name is stored.
		if(username_contest.trim().length() != 0){
			btLogout.setOnClickListener(controller);
			bt_update_info.setOnClickListener(controller);
		}
	}

	@Override
	public void cleanUp() {

	}

	public void setInfoDisplayName(String display_name){
		info_displayname.setText(display_name);
	}
	public void setInfoDisplayPicture(String urlpath){
		try{
			imageLoader.displayImage(urlpath, iv_info_displaypicture, optionsDisplayImage);
		}catch(Exception e){
				
		}
	}

	/**
	 * Enables or disables the profile's update and logout buttons together.
	 */
	public void toggleButton(boolean setButtonFlag) {
		bt_update_info.setEnabled(setButtonFlag);
		btLogout.setEnabled(setButtonFlag);
	}
}

/*
 * Shows user details through an AboutController and keeps the latest UserInfo handed back by
 * another screen in a static field. When a result with request code 89 arrives, a serialized
 * "userupdate" extra, if present, replaces the stored info. The stored info's display name and
 * picture are then pushed to the controller. Leaving with Back clears the stored info.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.os.Bundle;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.controllers.AboutController;
import com.vellelia.hcamera.datamodels.UserInfo;
import com.vellelia.hcamera.utils.Logger;

/**
 * Activity for showing User Info.
 *
 */
public class AboutActivity extends CoreActivity {

	/**
	 * Static, so the last update is shared by every instance and readable through getNewUserInfo
	 * until Back clears it.
	 */
	static UserInfo userInfo;
	private AboutController mController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initActivity();
	}

	@Override
	protected void initController() {
		this.mController = new AboutController(this);
	}

	@Override
	protected void initValue() {
	}

	@Override
	protected void cleanUp() {
		this.mController.cleanUp();
	}

	@Override
	protected void onStart() {

		super.onStart();

		Logger.onStartLog(this);
	}

	@Override
	protected void onStop() {

		super.onStop();

		Logger.onStopLog(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {

		super.onConfirmDialogResult(requestCode, resultCode);
	}

	public static UserInfo getNewUserInfo(){
		return userInfo;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 89){
			if(data != null && data.hasExtra("userupdate")){
				userInfo = (UserInfo) data.getSerializableExtra("userupdate");
			}
			
			// Checked on its own so that a result without the extra still redisplays an earlier
			// stored update.
			if(userInfo != null){
				mController.updateInfoDisplayName(userInfo.getDisplay_name());
				mController.updateInfoDisplayPicture(userInfo.getDisplay_picture());
			}

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		userInfo = null;
	}
	
	
}

/*
 * Hosts the feedback screen. initController attaches a FeedbackController to this activity, and
 * the activity closes once a confirm dialog comes back under request code RC_FEEDBACK_SUCCESS.
 */
package com.vellelia.hcamera.activities;

import android.os.Bundle;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.controllers.FeedbackController;
import com.vellelia.hcamera.utils.Logger;

public class FeedbackActivity extends CoreActivity {
	
	/**
	 * Result values -1, 0 and 1 for a feedback attempt. Only RC_FEEDBACK_SUCCESS is tested here,
	 * as a dialog request code.
	 */
	public static final int RC_FEEDBACK_ERROR = -1, RC_FEEDBACK_FAILED = 0, RC_FEEDBACK_SUCCESS = 1;
	
	FeedbackController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity();
	}

	@Override
	protected void initController() {
		mController = new FeedbackController(this); 
	}

	@Override
	protected void initValue() {
		
	}

	@Override
	protected void cleanUp() {
		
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
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		switch (requestCode) {
			// Other request codes leave the activity open.
			case RC_FEEDBACK_SUCCESS:
				this.finish();
				break;
		}
	}

}

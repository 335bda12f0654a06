/*
 * Handles taps on the video-camera screen. It opens the about, access-blocking, image-picker or
 * external gallery screens, switches back to the photo camera, and toggles recording. Recording
 * state comes from the hosting VideoCameraPreviewActivity, and the view and activity are updated
 * together.
 */
package com.vellelia.hcamera.controllers;

import android.content.Intent;
import android.view.View;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.AboutActivity;
import com.vellelia.hcamera.activities.AccessBlockingActivity;
import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.activities.PickImageFromGalleryActivity;
import com.vellelia.hcamera.activities.VideoCameraPreviewActivity;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.VideoCameraPreviewView;

public class VideoCameraPreviewController extends CoreController implements ApplicationConfigs {

	VideoCameraPreviewView mView;
	
	/**
	 * Never changed here, so the gallery button always opens the in-app picker rather than the
	 * external gallery app.
	 */
	private int GALLERY_MODE = 0;
	
	public VideoCameraPreviewController(CoreActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mView = new VideoCameraPreviewView(this);
	}

	@Override
	protected void initValue() {
	}
	
	@Override
	public void cleanUp() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_info: {
				Intent intentAbout = new Intent(act, AboutActivity.class);
				act.startActivity(intentAbout);
				break;
			}
			case R.id.bt_contest: {
				Intent intentAccessBlocking = new Intent(act, AccessBlockingActivity.class);
				act.startActivity(intentAccessBlocking);
				break;
			}
			case R.id.iv_gallery_thumb: {
				goToGalleryApp();
				break;
			}
			// The current activity finishes with no transition animation, so the switch to the
			// photo preview replaces this screen instead of stacking on it.
			case R.id.bt_photo_video: {
				Intent intent = new Intent(act, CameraPreviewActivity.class);
				act.startActivity(intent);
				act.finish();
				act.overridePendingTransition(0, 0);
				break;
			}
			case R.id.bt_gallery: {
				if (GALLERY_MODE == 0)
					goToPickImageFromGallery();
				else
					goToGalleryApp();
				break;
			}
			// The activity's isRecording flag decides the direction. The view is updated before
			// the activity in both branches, and only starting a recording logs "video_shoot".
			case R.id.bt_record: {
				VideoCameraPreviewActivity parentAct = ((VideoCameraPreviewActivity) act);
				if (parentAct.isRecording) {
					mView.stopRecording();
					parentAct.stopRecording();
				}
				else {
					mView.startRecording();
					parentAct.startRecording();
					Logger.logEvent(act, "video_shoot");
				}
				break;
			}
		}
	}
	
	private void goToPickImageFromGallery() {
		Intent intentPickImage = new Intent(act, PickImageFromGalleryActivity.class);
	   	act.startActivity(intentPickImage);
	}
	
	private void goToGalleryApp() {
		// The target gallery is read from the "gallery_package" and "gallery_classname"
		// preferences. If either one is empty, the method returns without starting anything.
		String galleryPackage = SharedPrefs.getPreferenceString(act, "gallery_package", "");
		String galleryClassName = SharedPrefs.getPreferenceString(act, "gallery_classname", "");
		
		if (galleryPackage.equals("") || galleryClassName.equals(""))
			return;
		
		Intent intentGallery = new Intent();
		intentGallery.setClassName(galleryPackage, galleryClassName);
		act.startActivity(intentGallery);
	}

	public VideoCameraPreviewView getView() {
		return mView;
	}
}

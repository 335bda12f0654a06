/*
 * Acts as the launch gate that prepares storage and state before the camera opens. On create, if a
 * network connection is found, a background task saves the contest launch and period flags and
 * counts the contests. On start, it logs the user's number and carrier, then sets the sticker and
 * frame paths under the app's external downloads folder. On a first launch or a newer version it
 * extracts the asset archives before opening the camera; otherwise it opens the camera at once.
 * For an image-capture request it waits for the preview activity and passes that activity's result
 * back to the caller.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.DeviceUtility;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import http.connection.UtilHttpConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckSystemActivity extends CoreActivity implements ApplicationConfigs {

	/**
	 * Captured in onCreate so startCameraActivity can tell an image-capture request from a normal
	 * launch and forward its extras.
	 */
	Intent intent;
	String action;

	/**
	 * Request code for the missing-card dialog; onConfirmDialogResult finishes the activity only
	 * for this code.
	 */
	private static final int NO_SDCARD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtility.getCarrierName(this);
		Crashlytics.start(this);
		intent = getIntent();
		action = intent.getAction();
		// With no connection the contest task never runs, so SharedInfo.amountOfContests keeps
		// whatever value it already had.
		if (UtilHttpConnection.chkNetworkConnect(CheckSystemActivity.this)) {
			new CheckOnOffContest().execute("");
		}
	}

	class CheckOnOffContest extends AsyncTask<String, Integer, ArrayList<CurrentContestData>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<CurrentContestData> doInBackground(String... params) {
			// The contest flags are saved before the list is fetched, so they persist even if the
			// list request later fails; null data leaves the stored flags unchanged.
			CurrentContestData data = ContestParser.isContestPeriod();
			if (data != null) {
				SharedPrefs.setPreference(CheckSystemActivity.this, "launched", data.isLaunched());
				SharedPrefs.setPreference(CheckSystemActivity.this, "isperiod", data.isPeriod());
			}
			
			try {
				return  ContestParser.getContestList();
			} catch (Throwable t) {
				Log.e("error", "doInBackground error", t);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<CurrentContestData> result) {
			super.onPostExecute(result);
			if(result!=null){
				SharedInfo.amountOfContests = result.size();
			}else{
				SharedInfo.amountOfContests = 0 ;
			}
		}
	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		if (requestCode == NO_SDCARD) {
			finish();
		}
	}

	@Override
	protected void initController() {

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

		// An empty default means no number is stored; in that case CheckMSISDN tries to obtain
		// one. That task does not save the number, so later starts query again.
		String previousMSISDN = SharedPrefs.getPreferenceString(CheckSystemActivity.this, "msisdn", "");
		if (!previousMSISDN.equals("")) {
			Logger.setUserId(CheckSystemActivity.this, previousMSISDN);
			HashMap<String, String> paramsMSISDN = new HashMap<String, String>();
			paramsMSISDN.put("msisdn", previousMSISDN);
			Logger.logEvent(CheckSystemActivity.this, "msisdn", paramsMSISDN);
		} else {
			new CheckMSISDN().execute("");
		}

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		HashMap<String, String> paramsCarrier = new HashMap<String, String>();
		paramsCarrier.put("carrier", telephonyManager.getNetworkOperatorName());
		Logger.logEvent(CheckSystemActivity.this, "carrier", paramsCarrier);

		// Without a card the paths stay unset and only the dialog is shown; confirming it finishes
		// the activity through NO_SDCARD.
		if (FileSystemManager.isPlugSDCard()) {
			File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "HCamera");
			String mediaPath = mediaStorageDir.getPath();

			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("HCameraPlus", "failed to create directory");
				}
			}
			// For example, with mediaPath ".../Download/HCamera" stickers live in
			// ".../HCamera/stickers" and 4:3 frames in ".../HCamera/frames/Frame_4x3".
			SharedInfo.PATH_STICKERS = mediaPath + "/stickers";
			SharedInfo.PATH_FRAMES = mediaPath + "/frames";
			SharedInfo.PATH_FRAMES_43 = SharedInfo.PATH_FRAMES + "/Frame_4x3";
			SharedInfo.PATH_FRAMES_11 = SharedInfo.PATH_FRAMES + "/Frame_1x1";

			// check for application version
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// If the package lookup fails, APP_VERSION keeps its previous value.
				SharedInfo.APP_VERSION = Float.parseFloat(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The version is stored as a string by startCameraActivity; "1.0" is the default when
			// nothing has been saved yet.
			float previousVersion = Float.parseFloat(SharedPrefs.getPreferenceString(this, "version", "1.0"));

			// check if current saved version is less than
			// app new version and in case it is the first launch
			// if so, delete all files
			if (SharedPrefs.getPreferenceBoolean(this, "isFirstLaunch", true) || SharedInfo.APP_VERSION > previousVersion) {
				// For example, a stored version of 1.2 and an app version of 1.3 trigger
				// re-extraction. The task calls startCameraActivity when it finishes, so both
				// branches end at the camera.
				SetupFilesTask task = new SetupFilesTask();
				task.execute(mediaPath);
			} else {
				startCameraActivity();
			}
		} else {
			showConfirmDialog(getString(R.string.insert_sdcard), getString(R.string.ok), null, null, NO_SDCARD);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.onStopLog(this);
	}

	/**
	 * basic preparation before start the camera
	 */
	private void startCameraActivity() {
		long currTimestamp = System.currentTimeMillis();
		long launchTimestamp = SharedPrefs.getPreferenceLong(this, "launch_timestamp", 0);
		// The launch_app event fires at most once per 86,400,000 ms (24 hours); the default
		// timestamp of 0 makes the first run always log.
		if (currTimestamp - launchTimestamp >= (60 * 60 * 24 * 1000L)) {
			// log app start counter
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("lang", SharedInfo.CURRENT_LOCALE);
			Logger.logEvent(this, "launch_app", params);
			SharedPrefs.setPreference(this, "launch_timestamp", currTimestamp);
		}
		// update previous version and isFirstLaunch
		SharedPrefs.setPreference(this, "version", "" + SharedInfo.APP_VERSION);
		// After this write, a later start with the same version skips the asset setup in onStart.
		SharedPrefs.setPreference(this, "isFirstLaunch", false);

		// Start the preview activity
		Intent intentCamera = new Intent(this, CameraPreviewActivity.class);
		// For a capture request the extras are forwarded and this activity stays open under
		// request code 12, so onActivityResult can relay the photo. A normal launch finishes right
		// after starting the preview.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			intentCamera.putExtras(intent);
			intentCamera.putExtra("action", action);
			startActivityForResult(intentCamera, 12);
		} else {
			startActivity(intentCamera);
			finish();
		}
	}

	/**
	 * retrieve the MSISDN and log it when it is available
	 * 
	 */
	class CheckMSISDN extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return NetworkUtility.getMSISDNMobileIfPossible(CheckSystemActivity.this);
		}

		@Override
		protected void onPostExecute(String msisdnMobile) {
			super.onPostExecute(msisdnMobile);

			// only send msisdn log while MSISDN can be retrieved
			if (msisdnMobile != null && !msisdnMobile.equals("no_connection") && !msisdnMobile.equals("n/a")) {
				// The strings "no_connection" and "n/a" are treated as having no number. A real
				// number sets the logger user id, logs an event and then sends a separate stat log
				// in its own task.
				Logger.setUserId(CheckSystemActivity.this, msisdnMobile);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("msisdn", msisdnMobile);
				Logger.logEvent(CheckSystemActivity.this, "msisdn", params);

				LogMSISDN logMsisdnTask = new LogMSISDN();
				logMsisdnTask.execute(msisdnMobile);
			}
		}
	}

	/**
	 * create a stat log for MSISDN Mobile
	 * 
	 */
	class LogMSISDN extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// The literal "undefined" is passed as the second argument, and the number arrives as
			// the first task parameter.
			NetworkUtility.sendMobileStatLog(CheckSystemActivity.this, "undefined", params[0]);
			return null;
		}
	}

	/**
	 * extract zip files contains stickers and frames from assets
	 * 
	 */
	class SetupFilesTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Resources res = getResources();
			showProgressDialog(res.getString(R.string.please_wait), res.getString(R.string.setting_up_files), false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String mediaPath = params[0];

			File hcameraFolder = new File(mediaPath);
			// The whole HCamera folder is deleted first, so the folder checks below normally find
			// nothing and both archives are copied and extracted again.
			if (hcameraFolder.exists()) {
				FileSystemManager.deleteDirectory(hcameraFolder);
			}

			// copy and extract stickers
			File stickerFolder = new File(SharedInfo.PATH_STICKERS);
			if (!stickerFolder.exists()) {
				String targetPath = mediaPath;
				FileSystemManager.moveFileFromAssets(CheckSystemActivity.this, "stickers.zip", targetPath);
				// Each archive is copied into mediaPath and extracted from there, e.g. mediaPath +
				// "/stickers.zip".
				String fileName = targetPath + "/" + "stickers.zip";
				FileSystemManager.extractZipFile(fileName, true);
			}

			// copy and extract frames
			File frameFolder = new File(SharedInfo.PATH_FRAMES);
			if (!frameFolder.exists()) {
				String targetPath = mediaPath;
				FileSystemManager.moveFileFromAssets(CheckSystemActivity.this, "frames.zip", targetPath);
				String fileName = targetPath + "/" + "frames.zip";
				FileSystemManager.extractZipFile(fileName, true);
			}

			// check for external gallery package to preset use for share photo
			if ("".equals(SharedPrefs.getPreferenceString(CheckSystemActivity.this, "gallery_package", ""))) {
				// The gallery search runs only while no gallery package has been saved, and it
				// runs on the background thread.
				checkForGalleryApp();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This runs on the UI thread, so the dialog is dismissed before the camera starts.
			dismissProgressDialog();
			startCameraActivity();
		}
	}

	/**
	 * check for external gallery package to preset use for share photo
	 */
	private void checkForGalleryApp() {
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		// check if any custom gallery installed
		if (galleryPackage != null) {
			// galleryPackage and galleryClassName are read at the same index, so the class-name
			// array must be at least as long. The break exits only the inner loop, so a later
			// installed entry overwrites an earlier match.
			for (int i = 0; i < galleryPackage.length; i++) {
				String gallery = galleryPackage[i];
				for (ApplicationInfo info : list) {
					if (info != null && gallery.equalsIgnoreCase(info.packageName)) {
						SharedPrefs.setPreference(CheckSystemActivity.this, "gallery_package", galleryPackage[i]);
						SharedPrefs.setPreference(CheckSystemActivity.this, "gallery_classname", galleryClassName[i]);
						break;
					}
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, including a cancel, is reported as cancelled. On OK, the preview's
		// extras are copied when present. In both cases the activity then finishes.
		if (resultCode == RESULT_OK) {

			Intent resultData = new Intent();
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					resultData.putExtras(extras);
				}
			}
			setResult(RESULT_OK, resultData);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

}

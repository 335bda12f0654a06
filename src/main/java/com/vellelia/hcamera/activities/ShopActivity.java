/*
 * Shows a shop screen run by a ShopController and measures network traffic between onStart and
 * onStop. Bytes sent and received over each of two interfaces are logged as a data_usage event,
 * labelled with the shop kind. The intent's "type" extra picks both that label and the result code
 * returned when a confirm dialog closes the screen.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.os.Bundle;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.controllers.ShopController;
import com.vellelia.hcamera.datamodels.TrafficRecord;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;

import java.util.HashMap;

public class ShopActivity extends CoreActivity {

	private ShopController mController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity();
	}
	
	@Override
	protected void initController() {
		mController = new ShopController(this);
	}

	@Override
	protected void initValue() {

	}

	@Override
	protected void cleanUp() {
		mController.cleanUp();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        Logger.onStartLog(this);
        // Opens the measuring window that onStop reads and then closes with endTrafficStats.
        NetworkUtility.startTrafficStats(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Interface 1 is logged below as "edge/3g" and interface 2 as "wifi". A null record skips
		// its event.
		TrafficRecord trMobile = NetworkUtility.getTrafficStatsByInterface(this, 1);
		TrafficRecord trWifi = NetworkUtility.getTrafficStatsByInterface(this, 2);
		String activityStr;
		
		// A missing or unknown type falls back to the sticker label, so only type 2 gives "Frame
		// Shop".
		int activityType = getIntent().getIntExtra("type", 1);
		switch(activityType) {
		case 1:
			activityStr = "Sticker Shop";
			break;
		case 2:
			activityStr = "Frame Shop";
			break;
		default:
			activityStr = "Sticker Shop";
		}
		
		// An event is sent only when some bytes moved. For example, 0 sent and 2048 received still
		// logs download_usage "2048" and upload_usage "0".
		if(trMobile != null && (trMobile.sentBytes > 0 || trMobile.recievedBytes > 0)) {
			HashMap<String, String> paramsMobile = new HashMap<String, String>();
			paramsMobile.put("activity", activityStr);
			paramsMobile.put("type", "edge/3g");
			paramsMobile.put("download_usage", trMobile.recievedBytes+"");
			paramsMobile.put("upload_usage", trMobile.sentBytes+"");
			Logger.logEvent(this, "data_usage", paramsMobile);
		}
		
		if(trWifi != null && (trWifi.sentBytes > 0 || trWifi.recievedBytes > 0)) {
			HashMap<String, String> paramsWifi = new HashMap<String, String>();
			paramsWifi.put("activity", activityStr);
			paramsWifi.put("type", "wifi");
			paramsWifi.put("download_usage", trWifi.recievedBytes+"");
			paramsWifi.put("upload_usage", trWifi.sentBytes+"");
			Logger.logEvent(this, "data_usage", paramsWifi);
		}

		// Closed only after both interfaces have been read and logged.
		NetworkUtility.endTrafficStats();
        Logger.onStopLog(this);
	}
	
	@Override
	protected void onConfirmDialogResult(final int requestCode, final int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		
		if (requestCode == 5) {
			Intent intent = getIntent();
			// Here the default is 0 rather than 1, so a missing type sets no result before finish
			// and the caller gets the default result.
			int requestType = intent.getIntExtra("type", 0);
			switch(requestType) {
			case 1:
				setResult(1001, intent);
				break;
			case 2:
				setResult(1002, intent);
				break;
			}
			finish();
			
		} else if (requestCode == 401) {
			
		} else if (requestCode == 404) {
			// Dialog 404 closes the screen without setting a result, while 401 does nothing.
			finish();
		} 
	}
}

/*
 * Returns the network operator name from the telephony service, or an empty string when the
 * service or the name is missing, so callers need no null check.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Facts about the device.
 */
public class DeviceUtility {

	/** @return the name of the network operator, "" when there is none */
	public static String getCarrierName(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String name = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
		return name != null ? name : "";
	}
}

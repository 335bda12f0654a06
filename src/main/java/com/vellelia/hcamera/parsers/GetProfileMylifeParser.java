/*
 * Reads a MyLife profile for an access token through ProfileParser and reports the outcome to a
 * listener before returning.
 */
package com.vellelia.hcamera.parsers;

import android.content.Context;

import com.vellelia.hcamera.datamodels.ProfileInfo;

/**
 * Fetches the MyLife profile of an access token and hands it to a listener, on the calling
 * thread.
 */
public class GetProfileMylifeParser {

	/**
	 * The listener is called synchronously, exactly once, with either the profile or the error
	 * code.
	 */
	public static void GetProfileParser(Context ctx, String accessToken, GetProfileMylifeListener listener) {
		ProfileInfo profileInfo = ProfileParser.getProfileInfo(accessToken);
		// A profile that could not be read comes back empty, without a display name.
		if (profileInfo != null && profileInfo.getDisplayName() != null) {
			// The codes are the REQUEST_SUCCESS and REQUEST_ERROR constants that the listener
			// inherits from ReportParser.ReportListener.
			listener.dataReceived(GetProfileMylifeListener.REQUEST_SUCCESS, profileInfo);
		} else {
			listener.dataError(GetProfileMylifeListener.REQUEST_ERROR);
		}
	}

	/** Receives the profile (200) or the failure (400). */
	public static interface GetProfileMylifeListener extends ReportParser.ReportListener {
	}
}

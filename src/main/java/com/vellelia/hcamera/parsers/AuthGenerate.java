/*
 * Sets the contest API headers on a request before it is sent. It holds no state and reads the
 * credentials from SharedInfo on every call.
 */
package com.vellelia.hcamera.parsers;

import android.util.Base64;

import com.vellelia.hcamera.utils.SharedInfo;

import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Adds the contest API's authentication headers to a request: the app's id always, and the
 * contest user's credentials once SharedInfo holds them (they do not exist yet while the user
 * registers).
 */
public class AuthGenerate {

	private static final String APP_ID = "hcamera-android";

	public static void auth(HttpRequestBase request) {
		// setHeader replaces any earlier value of the same header, so calling auth twice still
		// leaves one of each header.
		request.setHeader("X-App-Id", APP_ID);
		String user = SharedInfo.USERContest;
		String password = SharedInfo.PSWContest;
		if (user != null && user.length() > 0 && password != null && password.length() > 0) {
			// The user and password are joined as user:password in UTF-8 and Base64-encoded
			// without line breaks; for example, "ann" and "pw" give "Basic YW5uOnB3".
			byte[] pair = (user + ":" + password).getBytes(Charset.forName("UTF-8"));
			request.setHeader("Authorization", "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP));
		}
	}
}

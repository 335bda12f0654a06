/*
 * Posts a feedback topic and message, with the device and app version, and returns the raw JSON
 * answer for the caller to read. The request runs on the calling thread. Any IOException during
 * encoding, sending or reading is caught here and turned into an empty string, so callers only
 * need to check the content of the result, never catch.
 */
package com.vellelia.hcamera.parsers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the user's feedback.
 */
public class FeedbackParser {

	private final static String TAG = "HCamera:FeedbackParser";

	/**
	 * @return the server's JSON answer ("code" is "200" when stored), or "" when it could not be
	 *         sent; never null
	 */
	public static String sendFeedback(Context ctx, String topic, String message) {
		try {
			HttpClient httpclient = NetworkUtility.newClient();
			HttpPost httpPost = new HttpPost(SharedInfo.URL_FEEDBACK);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("topic", topic));
			nameValuePairs.add(new BasicNameValuePair("message", message));
			// Manufacturer and model are joined with an underscore. For example, manufacturer
			// "Acme" and model "X1" give "Acme_X1".
			nameValuePairs.add(new BasicNameValuePair("device", Build.MANUFACTURER + "_" + Build.MODEL));
			// Concatenating with "" turns the version value into the text the form pair needs.
			nameValuePairs.add(new BasicNameValuePair("version", "" + SharedInfo.APP_VERSION));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);
			// The answer is trimmed before it is logged and returned, so callers can compare it
			// without stripping whitespace.
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			Log.d(TAG, json);
			return json;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}

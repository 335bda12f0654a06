/*
 * Uploads a contest entry as a multipart POST: location, phone details, user, caption, contest ID
 * and the JPEG file. AuthGenerate.auth is applied to the built request before it is sent. The
 * result is reported to a Handler as 1002 or 1004, and network or JSON failures are also thrown to
 * the caller after the handler is told.
 */
package com.vellelia.hcamera.parsers;

import android.os.Handler;
import android.util.Log;

import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a photo as an entry of a contest.
 */
public class SubmitContestParser {

	private final static String TAG = "HCamera:SubmitContestParser";

	/**
	 * These are the only two message codes the handler receives from this class.
	 */
	private static final int SUBMIT_DONE = 1002;
	private static final int SUBMIT_FAILED = 1004;

	/**
	 * Posts the entry. The outcome goes to the handler: 1002 stored, 1004 refused or not sent.
	 *
	 * @param province the formatted address of the location
	 */
	public static void postShareSocial(String lat, String lng, String province, String msisdn, String carrier,
			String contestUsername, String caption, File image, Handler handler, int contestId)
			throws JSONException, ClientProtocolException, IOException {
		Charset utf8 = Charset.forName("UTF-8");
		HttpClient httpclient = NetworkUtility.newClient();
		HttpPost httpPost = new HttpPost(SharedInfo.URL_CONTEST_SUBMIT);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		reqEntity.addPart("lat", new StringBody(lat, utf8));
		reqEntity.addPart("lng", new StringBody(lng, utf8));
		// String.valueOf sends a null province as the text "null". The other string parts are
		// passed as given.
		reqEntity.addPart("province", new StringBody(String.valueOf(province), utf8));
		reqEntity.addPart("msisdn", new StringBody(msisdn, utf8));
		reqEntity.addPart("carrier", new StringBody(carrier, utf8));
		reqEntity.addPart("username", new StringBody(contestUsername, utf8));
		reqEntity.addPart("caption", new StringBody(caption, utf8));
		// The int contest ID is sent as decimal text, for example 7 becomes "7".
		reqEntity.addPart("contest_id", new StringBody("" + contestId, utf8));
		reqEntity.addPart("image", new FileBody(image, "image/jpeg"));
		httpPost.setEntity(reqEntity);
		AuthGenerate.auth(httpPost);

		try {
			HttpResponse response = httpclient.execute(httpPost);
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			Log.d(TAG, json);
			// Both the HTTP status and the JSON "code" must be 200. Because of the short-circuit,
			// the body is parsed only for HTTP 200. For example, HTTP 200 with {"code":409} falls
			// through to the failure message below.
			if (response.getStatusLine().getStatusCode() == 200 && new JSONObject(json).getInt("code") == 200) {
				handler.sendEmptyMessage(SUBMIT_DONE);
				return;
			}
		} catch (IOException | JSONException e) {
			// The handler is told about the failure before the exception is rethrown, so a caller
			// that catches it must not post a second failure.
			handler.sendEmptyMessage(SUBMIT_FAILED);
			throw e;
		}
		// This is reached when the server answers without an exception but refuses the entry.
		handler.sendEmptyMessage(SUBMIT_FAILED);
	}
}

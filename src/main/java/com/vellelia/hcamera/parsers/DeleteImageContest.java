/*
 * Asks the server to delete one contest entry of a contest user and returns the result code from
 * its JSON answer. The form is built, passed to AuthGenerate.auth, and then sent on the calling
 * thread, so callers must run it off the UI thread. Network and JSON failures are thrown to the
 * caller.
 */
package com.vellelia.hcamera.parsers;

import android.content.Context;

import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes one of the contest user's entries.
 */
public class DeleteImageContest {

	/**
	 * @return the server's code: 200 deleted, 401 wrong credentials, 403 not the user's entry,
	 *         404 no such entry
	 */
	public static int deleteImage(Context ctx, String contestUsername, String contentId)
			throws ClientProtocolException, IOException, JSONException {
		HttpClient httpclient = NetworkUtility.newClient();
		HttpPost httpPost = new HttpPost(SharedInfo.URL_CONTEST_DELETE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", contestUsername));
		nameValuePairs.add(new BasicNameValuePair("content_id", contentId));
		// The form is encoded as UTF-8, so usernames and IDs outside ASCII reach the server
		// unchanged.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		// AuthGenerate.auth is called last, after the body is set, so it is applied to the request
		// exactly as it is sent.
		AuthGenerate.auth(httpPost);

		HttpResponse response = httpclient.execute(httpPost);
		String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
		// The HTTP status is not checked. The code comes only from the body, so a body that lacks
		// "code" or is not JSON throws JSONException rather than returning a number.
		return new JSONObject(json).getInt("code");
	}
}

/*
 * Holds three independent calls for sharing photos. One checks whether a MyLife account has
 * Facebook or Twitter linked, one uploads a Base64 photo to the MyLife API as a form, and one
 * sends a JPEG file as multipart to the backend for Facebook or Twitter. Each builds a fresh
 * client from NetworkUtility and blocks the calling thread. The first two turn failures into false
 * or null. The social post throws its failures, and it reports success only through the given
 * Handler.
 */
package com.vellelia.hcamera.parsers;

import android.os.Handler;
import android.util.Log;

import com.vellelia.hcamera.datamodels.ShareResponse;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing a photo to MyLife, and to Facebook and Twitter through the backend.
 */
public class ShareParser {

	private final static String TAG = "HCamera:ShareParser";

	/**
	 * @param network "facebook" or "twitter"
	 * @return true when the MyLife account of the token has that network linked
	 */
	public static boolean checkSocialConnection(String network, String accessToken) {
		try {
			// Both values are URL-encoded, so a token that contains characters such as '&' or '+'
			// cannot break the query string.
			String url = SharedInfo.URL_MYLIFE_API + "?method=get_social_connection&network="
					+ URLEncoder.encode(network, "UTF-8") + "&access_token="
					+ URLEncoder.encode(accessToken, "UTF-8") + "&format=json";
			HttpResponse response = NetworkUtility.newClient().execute(new HttpGet(url));
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			// Any failure, a missing key or a non-boolean value all give false. Callers therefore
			// cannot tell "not linked" apart from "could not check".
			return new JSONObject(json).optBoolean("connected", false);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shares a photo (Base64 JPEG) to MyLife.
	 *
	 * @return the server's status (200 stored, 400 bad request, 401/402 not TrueH, 404 not a
	 *         member), or null when it could not be reached
	 */
	public static ShareResponse postShareMyLife(String method, String image, String xMsisdn, String isTrueh,
			String accessTrans, String userId, String accessToken, String description, String socialShare,
			String format) {
		try {
			HttpPost httpPost = new HttpPost(SharedInfo.URL_MYLIFE_API);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("method", method));
			// The whole Base64 image goes into the URL-encoded form, so it is held in memory as
			// text and grows further when encoded.
			nameValuePairs.add(new BasicNameValuePair("image", image));
			nameValuePairs.add(new BasicNameValuePair("x_msisdn", xMsisdn));
			nameValuePairs.add(new BasicNameValuePair("is_trueh", isTrueh));
			nameValuePairs.add(new BasicNameValuePair("access_trans", accessTrans));
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
			nameValuePairs.add(new BasicNameValuePair("description", description));
			nameValuePairs.add(new BasicNameValuePair("social_share", socialShare));
			nameValuePairs.add(new BasicNameValuePair("format", format));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = NetworkUtility.newClient().execute(httpPost);
			// The HTTP status is kept as the fallback code for both the JSON and the non-JSON
			// answers below.
			int httpcode = response.getStatusLine().getStatusCode();
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			Log.d(TAG, json);
			try {
				JSONObject result = new JSONObject(json);
				// A "status_code" in the JSON wins over the HTTP code. For example, HTTP 200 with
				// {"status_code":401} gives 401, while HTTP 200 without that key gives 200.
				// Missing text fields become "".
				return new ShareResponse(result.optInt("status_code", httpcode), result.optString("status_text"),
						result.optString("description"));
			} catch (JSONException e) {
				// For a body that is not JSON, the HTTP code and reason phrase are used, and the
				// raw body becomes the description.
				return new ShareResponse(httpcode, response.getStatusLine().getReasonPhrase(), json);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Null means only that sending or reading failed. Any answer from the server, even an
			// error, gives a ShareResponse.
			return null;
		}
	}

	/**
	 * Posts the photo with its caption to Facebook and/or Twitter through the backend. The outcome
	 * goes to the handler: 200 shared, 404 failed.
	 *
	 * @param isFacebook "1" to share to Facebook, else "0"
	 * @param isTwitter "1" to share to Twitter, else "0"
	 */
	public static void postShareSocial(String fbToken, String fbUserId, String twToken, String twTokenSecret,
			String isFacebook, String isTwitter, String caption, File image, Handler handler)
			throws ClientProtocolException, IOException {
		Charset utf8 = Charset.forName("UTF-8");
		HttpPost httpPost = new HttpPost(SharedInfo.URL_SHARE_SOCIAL);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// String.valueOf turns a null token into the text "null", so the part is still sent. The
		// is_facebook, is_twitter and caption parts are passed as given.
		reqEntity.addPart("fb_token", new StringBody(String.valueOf(fbToken), utf8));
		reqEntity.addPart("fb_user_id", new StringBody(String.valueOf(fbUserId), utf8));
		reqEntity.addPart("tw_token", new StringBody(String.valueOf(twToken), utf8));
		reqEntity.addPart("tw_token_secret", new StringBody(String.valueOf(twTokenSecret), utf8));
		reqEntity.addPart("is_facebook", new StringBody(isFacebook, utf8));
		reqEntity.addPart("is_twitter", new StringBody(isTwitter, utf8));
		reqEntity.addPart("caption", new StringBody(caption, utf8));
		// The photo is sent as a file part with the JPEG MIME type, rather than as Base64 text as
		// in postShareMyLife.
		reqEntity.addPart("image", new FileBody(image, "image/jpeg"));
		httpPost.setEntity(reqEntity);

		HttpResponse response = NetworkUtility.newClient().execute(httpPost);
		int httpcode = response.getStatusLine().getStatusCode();
		// The body is only logged. The outcome depends on the HTTP status alone.
		Log.d(TAG, EntityUtils.toString(response.getEntity(), "UTF-8"));
		// Every status other than 200 is reported as 404. For example, a 500 still reaches the
		// handler as 404. An IOException is thrown before this line, so the handler gets no
		// message in that case.
		handler.sendEmptyMessage(httpcode == 200 ? 200 : 404);
	}
}

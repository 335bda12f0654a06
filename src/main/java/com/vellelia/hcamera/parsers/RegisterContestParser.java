/*
 * Signs a user up for a contest and keeps the credentials the server issues. registerContest can
 * first download a picture from a URL into a temporary file. It then posts the picture, the names
 * and the stored msisdn as a multipart form. On a 200 answer it stores the returned username and
 * password in SharedInfo fields and in shared preferences. The password is stored with the secret
 * string appended, and readPassword reads it back by cutting at that string.
 */
package com.vellelia.hcamera.parsers;

import android.content.Context;

import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterContestParser {

	private static final String TAG = "HCamera:RegisterContestParser";
	
	private static String secret = "PASSWORD_SECRET";


	public static String registerContest(final Context cxt, final String username,
			String first_name, String last_name, String imagepath)
			throws ClientProtocolException, IOException, JSONException {
		// Returned as is when the server answers with any status other than 200.
		String message = "contest is not available now";
		String xmlString = "";
		String url = "";
		File picture = null;
		url = SharedInfo.URL_REGISTER_CONTEST;
		// An empty imagepath skips the picture part entirely; a null one throws before any request
		// is made.
		if (imagepath.length() > 0) {
			// Download the profile picture into a temp file for upload
			URL url2 = new URL(imagepath);
			HttpURLConnection connection = (HttpURLConnection) url2
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			picture = writetempProfile(input);
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		if (picture != null) {
			reqEntity.addPart("picture", new FileBody(picture));
		}

		reqEntity.addPart("username", new StringBody(username));
		reqEntity.addPart("firstname", new StringBody(first_name));
		reqEntity.addPart("lastname", new StringBody(last_name));
		// The msisdn comes from preferences, with an empty string when none was saved.
		reqEntity.addPart("msisdn", new StringBody(SharedPrefs.getPreferenceString(cxt, "msisdn", "")));

		httpPost.setEntity(reqEntity);
		// AuthGenerate.auth receives the fully built request, entity included, just before it is
		// sent.
		AuthGenerate.auth(httpPost);
		HttpResponse response = httpclient.execute(httpPost);
		int httpcode = response.getStatusLine().getStatusCode();
		// A 200 answer must carry message, password and username; a missing key throws
		// JSONException out of this method.
		if (httpcode == 200) {
			xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");
			xmlString = xmlString.trim();
			JSONObject obj = new JSONObject(xmlString);
			message = obj.getString("message");
			String password = obj.getString("password");
			String pusername = obj.getString("username");
			SharedInfo.USERContest = pusername;
			SharedInfo.PSWContest = password;
			
			// The preference holds the password followed by secret; readPassword undoes this by
			// splitting on secret.
			SharedPrefs.setPreference(cxt, "password_contest",
					encryptPassword(password));
			SharedPrefs.setPreference(cxt, "username_contest", pusername);
           NetworkUtility.sendMobileStatLog(cxt,pusername,SharedPrefs.getPreferenceString(cxt, "msisdn", "")) ;
		}
		httpclient.getConnectionManager().shutdown();

		if (picture != null) {
			picture.delete();
		}
		return message;

	}
	private static String encryptPassword(String password){
		return password+ secret;
		
				
	}
	public static String readPassword(Context cxt, String passwordIN){
		String passwordDECRYPT = SharedPrefs.getPreferenceString(cxt, "password_contest",
				"");
		// split treats secret as a regular expression and keeps the text before its first match;
		// with no match the whole stored value comes back.
		passwordDECRYPT = passwordDECRYPT.split(secret)[0];
		return passwordDECRYPT;
		
	}
	/**
	 * Copies the stream in 1024-byte chunks into a new temp file whose prefix is the current time
	 * in milliseconds, and closes both streams even when a read or write fails.
	 */
	private static File writetempProfile(InputStream inputStream)
			throws IOException {
		String filename = System.currentTimeMillis() + "";
		File file = File.createTempFile(filename, ".png");
		FileOutputStream out = null;
		byte buf[] = new byte[1024];
		int len;
		file.deleteOnExit();
		try {
			out = new FileOutputStream(file);
			while ((len = inputStream.read(buf)) != -1)
				out.write(buf, 0, len);
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (out != null)
				out.close();
		}
		return file;
	}
}

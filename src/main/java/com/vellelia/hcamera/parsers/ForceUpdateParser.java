/*
 * Fetches the newest app version with its English and Thai update messages and its store URL in
 * one GET, and wraps them in a ForceUpdateData. The request runs on the calling thread. Every
 * network or parse failure is logged and turned into null.
 */
package com.vellelia.hcamera.parsers;

import com.vellelia.hcamera.datamodels.ForceUpdateData;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the newest version of the app.
 */
public class ForceUpdateParser {

	/** @return the newest version with its messages and store URL, or null on failure */
	public static ForceUpdateData getForceUpdateData() {
		try {
			HttpClient httpclient = NetworkUtility.newClient();
			HttpResponse response = httpclient.execute(new HttpGet(SharedInfo.URL_FORCE_UPDATE));
			// The body is trimmed and parsed whatever the HTTP status, so an error page without
			// JSON fails here as a JSONException.
			JSONObject data = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8").trim());
			// All four fields are required. If any one is missing, getString throws and the whole
			// result is null.
			return new ForceUpdateData(data.getString("version"), data.getString("update_message_en"),
					data.getString("update_message_th"), data.getString("update_url"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

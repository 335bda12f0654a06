/*
 * Fetches contest data over HTTP and turns the JSON answers into the data models. Each fetch
 * builds its URL from a SharedInfo constant plus a timestamp, reads it through get, and hands the
 * body to the matching parser. Network or JSON failures give null, or an empty or partial list for
 * the feeds. Every connection from getConnectionInstance shares one lazily created cache.
 */
package com.vellelia.hcamera.parsers;

import android.content.Context;
import android.util.Log;

import com.changnoi.mobile.android.util.file.CacheObj;
import com.vellelia.hcamera.datamodels.ContestDataInfo;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.TimeUtility;

import http.connection.UtilHttpConnection;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contest API: the current contest, the contest list and the entry feeds.
 */
public class ContestParser {

	private final static String TAG = "HCamera:ContestParser";

	/** The JSON array of each feed type: 1 live feed, 2 leaderboard, 3 my entries. */
	private static final String[] FEED_KEYS = { "", "live_feed", "leaderboard", "my_entries" };

	/**
	 * Shared by every connection that getConnectionInstance makes; getCache creates it once.
	 */
	private static CacheObj cache;

	/**
	 * A connection that answers the listener and caches what it fetches.
	 *
	 * @param cacheTimeout how long a cached answer stays fresh, in milliseconds
	 */
	public static UtilHttpConnection getConnectionInstance(Context ctx,
			UtilHttpConnection.OnHttpListener listener, int cacheTimeout) {
		UtilHttpConnection connection = new UtilHttpConnection(ctx);
		connection.setOnHttpListener(listener);
		// Every call makes a new connection, but all of them read and write the one cache.
		connection.setCache(getCache(ctx), cacheTimeout);
		return connection;
	}

	/**
	 * Synchronized so that two threads cannot create two caches. The application context keeps the
	 * static cache from holding on to an activity.
	 */
	private static synchronized CacheObj getCache(Context ctx) {
		if (cache == null) {
			cache = new CacheObj(ctx.getApplicationContext(), "contest_cache");
		}
		return cache;
	}

	/**
	 * @return the current contest; id -1 when none runs; null when the answer is not readable
	 */
	public static CurrentContestData parseCurrentContest(String json) {
		try {
			JSONObject mJSONObject = new JSONObject(json);
			// optJSONObject gives null when "contest" is missing or is not an object, which marks
			// the no-contest answer.
			JSONObject contest = mJSONObject.optJSONObject("contest");
			if (contest == null) {
				// The top-level launched and period values are required here. If either is
				// missing, a JSONException is thrown and the method returns null.
				return new CurrentContestData(-1, "", "", "", "", mJSONObject.getBoolean("launched"),
						mJSONObject.getBoolean("period"), "");
			}
			return parseContest(contest);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static CurrentContestData parseContest(JSONObject contest) throws JSONException {
		// Every key except url is required; url becomes empty text when missing.
		return new CurrentContestData(contest.getInt("id"), contest.getString("title"),
				contest.getString("banner"), contest.getString("start_date"), contest.getString("end_date"),
				contest.getBoolean("launched"), contest.getBoolean("period"), contest.optString("url"));
	}

	/** @return the current contest, or null on failure */
	public static CurrentContestData getCurrentContest() {
		// The timestamp is joined with "&", so it becomes a further query parameter only when the
		// URL constant already has a query.
		String json = get(SharedInfo.URL_CURRENT_CONTEST + "&timestamp=" + TimeUtility.getRequestTimestamp());
		return json == null ? null : parseCurrentContest(json);
	}

	/** @return whether a contest is launched and open for entries, or null on failure */
	public static CurrentContestData isContestPeriod() {
		return getCurrentContest();
	}

	/** @return every launched contest, newest first, or null on failure */
	public static ArrayList<CurrentContestData> getContestList() {
		String json = get(SharedInfo.URL_CONTEST_LIST + "&timestamp=" + TimeUtility.getRequestTimestamp());
		if (json == null) {
			return null;
		}
		try {
			JSONArray contests = new JSONObject(json).getJSONArray("contests");
			ArrayList<CurrentContestData> list = new ArrayList<CurrentContestData>();
			for (int i = 0; i < contests.length(); i++) {
				// If one entry is missing a required key, the parse throws and the whole list is
				// dropped as null rather than returned in part.
				list.add(parseContest(contests.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param type 1 live feed, 2 leaderboard, 3 my entries
	 * @return the entries read, empty when the answer holds none
	 */
	public static ArrayList<ContestDataInfo> parseContestLiveFeedInfo(String json, int type) {
		ArrayList<ContestDataInfo> list = new ArrayList<ContestDataInfo>();
		try {
			// type must be 1 to 3. A value of 4 or more, or below 0, throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			JSONArray entries = new JSONObject(json).getJSONArray(FEED_KEYS[type]);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				list.add(new ContestDataInfo(entry.getString("id"), entry.optString("display_name"),
						entry.optString("vote", "0"), entry.optString("caption"), entry.getString("created_on"),
						entry.getString("url"), entry.optString("display_picture")));
			}
		} catch (JSONException e) {
			// Entries read before a bad one stay in the list. For example, with three entries
			// where the second lacks url, one entry is returned.
			e.printStackTrace();
		}
		return list;
	}

	private static String get(String url) {
		try {
			HttpClient httpclient = NetworkUtility.newClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			// The body is read and logged whatever the status, then returned only for HTTP 200.
			// Any other status, or an IOException, gives null.
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			Log.d(TAG, json);
			return response.getStatusLine().getStatusCode() == 200 ? json : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

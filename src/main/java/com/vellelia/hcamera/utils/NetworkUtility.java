/*
 * Network helpers: the carrier's MSISDN lookup and stat log over Apache HttpClient, the type of
 * the active connection, and per-app byte counts split between mobile and wifi. The counters are
 * static state shared by startTrafficStats, changeConnection, getTrafficStatsByInterface and
 * endTrafficStats, all synchronized. closeStretch adds the bytes since the last mark to the
 * network in use and moves the mark. A caller must therefore start the window, report each network
 * change, and read the totals before ending it.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.vellelia.hcamera.datamodels.TrafficRecord;

import http.connection.UtilHttpConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The carrier's MSISDN lookup and its stat log, the connected network, and the bytes the app
 * moves on each network (1 mobile, 2 wifi) while a screen counts them.
 */
public class NetworkUtility {

	private final static String TAG = "HCamera:NetworkUtility";

	// Counting window: bytes per network (index 1 mobile, 2 wifi) and the counters where the
	// current stretch on the current network began.
	private static final long[] sentBytes = new long[3];
	private static final long[] recievedBytes = new long[3];
	private static boolean counting = false;
	private static int countedNetwork = 0;
	private static long startTx, startRx;

	/** An HTTP client that gives up after a minute without a connection or an answer. */
	public static HttpClient newClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect and the read timeout are 60 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Asks the carrier for this line's number and keeps a number found in the pref "msisdn".
	 *
	 * @return the number, "n/a" when the carrier gives none, "no_connection" when offline
	 */
	public static String getMSISDNMobileIfPossible(Context ctx) {
		if (!UtilHttpConnection.chkNetworkConnect(ctx)) {
			return "no_connection";
		}
		String msisdn = "n/a";
		try {
			HttpResponse response = newClient().execute(new HttpGet(SharedInfo.URL_MSISDN));
			// Expects a JSON object with a string msisdn; any failure, from the network to a
			// missing key, leaves n/a.
			msisdn = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8").trim()).getString("msisdn");
		} catch (Exception e) {
			Log.w(TAG, "no MSISDN", e);
		}
		// An empty or n/a answer leaves any number saved earlier in place.
		if (msisdn.length() > 0 && !msisdn.equals("n/a")) {
			SharedPrefs.setPreference(ctx, "msisdn", msisdn);
		}
		return msisdn;
	}

	/** Logs the number with the user it belongs to ("undefined" before a contest account exists). */
	public static void sendMobileStatLog(Context ctx, String username, String msisdn) {
		try {
			HttpPost httpPost = new HttpPost(SharedInfo.URL_STAT_LOG);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("msisdn", msisdn));
			// Also sends the operator name and manufacturer_model, form-encoded as UTF-8; failures
			// are only logged.
			nameValuePairs.add(new BasicNameValuePair("carrier", DeviceUtility.getCarrierName(ctx)));
			nameValuePairs.add(new BasicNameValuePair("device", Build.MANUFACTURER + "_" + Build.MODEL));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = newClient().execute(httpPost);
			Log.d(TAG, EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.w(TAG, "stat log not sent", e);
		}
	}

	/** @return 0 none, 1 mobile, 2 wifi */
	public static int getConnectedNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Every connected type other than wifi counts as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	/** Bytes moved from now on count for the given network. */
	public static synchronized void changeConnection(Context ctx, int network) {
		// Closing the stretch first books the bytes so far to the old network before the switch.
		if (counting) {
			closeStretch();
		}
		countedNetwork = network;
	}

	/** Opens the counting window on the connected network. */
	public static synchronized void startTrafficStats(Context ctx) {
		Arrays.fill(sentBytes, 0);
		Arrays.fill(recievedBytes, 0);
		countedNetwork = getConnectedNetwork(ctx);
		startTx = TrafficStats.getUidTxBytes(Process.myUid());
		startRx = TrafficStats.getUidRxBytes(Process.myUid());
		// When the platform cannot count per-app bytes, counting stays off and reads return null.
		counting = startTx != TrafficStats.UNSUPPORTED && startRx != TrafficStats.UNSUPPORTED;
	}

	/**
	 * @param iface 1 mobile, 2 wifi
	 * @return the bytes moved on that network since startTrafficStats, or null when nothing is
	 *         counted
	 */
	public static synchronized TrafficRecord getTrafficStatsByInterface(Context ctx, int iface) {
		if (!counting || iface < 1 || iface > 2) {
			return null;
		}
		// Reads include the current stretch; the totals are not reset, so later reads keep
		// growing.
		closeStretch();
		TrafficRecord record = new TrafficRecord();
		record.sentBytes = sentBytes[iface];
		record.recievedBytes = recievedBytes[iface];
		return record;
	}

	/** Closes the counting window. */
	public static synchronized void endTrafficStats() {
		// The totals stay in the arrays until the next start, but reads return null and network
		// changes no longer book bytes.
		counting = false;
	}

	private static void closeStretch() {
		// Example: with the mark at 1000 sent bytes on wifi, a switch to mobile at 1500 adds 500
		// to wifi, and a read at 1800 adds 300 to mobile. Bytes counted while no network is
		// connected go to slot 0, which no read returns.
		long tx = TrafficStats.getUidTxBytes(Process.myUid());
		long rx = TrafficStats.getUidRxBytes(Process.myUid());
		sentBytes[countedNetwork] += tx - startTx;
		recievedBytes[countedNetwork] += rx - startRx;
		startTx = tx;
		startRx = rx;
	}
}

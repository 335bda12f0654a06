/*
 * Runs the share screen and prepares sharing, location, traffic logging and contest registration.
 * onCreate builds the location request and client, a Twitter instance and a Facebook session, then
 * creates the controller and wires the Facebook button. onResume connects the location client,
 * whose onConnected starts updates that feed controller.setLocation. onStop stops them and logs
 * mobile and wifi traffic. Facebook session changes reach updateView through
 * SessionStatusCallback; after a login it caches the token and may register a contest on a worker
 * thread. Those threads return to the UI thread through dissmissDialog.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.SharePhotoController;
import com.vellelia.hcamera.datamodels.TrafficRecord;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.twitter.TwitterHelper;
import com.vellelia.hcamera.utils.FacebookUtils;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import http.connection.UtilHttpConnection;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import twitter4j.TwitterFactory;

/**
 * The share photo activity
 */
public class SharePhotoNewActivity extends CoreFragmentActivity implements
		LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	boolean isNetworkOn;
	SharePhotoController mController;
	/**
	 * One callback shared by session restore, openFacebookSession and uiHelper, and added in
	 * onStart and removed in onStop, so every session change ends in updateView.
	 */
	Session.StatusCallback statusCallback = new SessionStatusCallback();
	private UiLifecycleHelper uiHelper;
	public String token;
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	/**
	 * Counts Facebook button taps; odd means the button is on, so the next tap turns it off.
	 * onResume resets it from the stored preferences.
	 */
	int status = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isNetworkOn = UtilHttpConnection.chkNetworkConnect(this);
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Use high accuracy
		mLocationRequest.setInterval(500);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Updates are asked for every 500 ms, but may come as often as every 100 ms.
		mLocationRequest.setFastestInterval(100);

		// Create a new location client, using the enclosing class to handle
		// callbacks.
		mLocationClient = new LocationClient(this, this, this);

		// TWITTER stuff

		// Create twitter instance..
		SharedInfo.mTwitter = new TwitterFactory().getInstance();

		// Set consumer key & secret..
		SharedInfo.mTwitter.setOAuthConsumer(SharedInfo.TWITTER_CONSUMER_KEY,
				SharedInfo.TWITTER_CONSUMER_SECRET);

		// Restore the twitter session..
		SharedInfo.is_restoreTwitterSession = TwitterHelper.getInstance()
				.restoreTwitterSession(this);
		// A restored Twitter session marks Twitter as on for the share buttons.
		if (SharedInfo.is_restoreTwitterSession) {
			SharedPrefs.setPreference(this, "twitter_on", true);
		}

		// Setup Facebook
		Session session = Session.getActiveSession();
		// With no active session, one is restored from saved state or else built new. A
		// CREATED_TOKEN_LOADED session has a cached token, so it is opened at once without showing
		// a login.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(this)
						.setApplicationId(SharedInfo.FB_APP_ID).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
				FacebookUtils.openFacebookSession(this, statusCallback);
			}
		} else {
			// Already have a session
			if (session.isOpened()) {
				// An already open session only marks Facebook as on; the button look is set
				// elsewhere.
				SharedPrefs.setPreference(this, "facebook_on", true);
			}
		}

		// uiHelper gets the same callback, so session changes it drives also reach updateView.
		uiHelper = new UiLifecycleHelper(this,
				statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// Init controller for this activity
		mController = new SharePhotoController(this);
		mController.mView.btFacebook.setOnClickListener(onclickFacebook);
	}

	View.OnClickListener onclickFacebook = new View.OnClickListener() {

		public void onClick(View v) {
			Session session = Session.getActiveSession();
			token = session.getAccessToken();
			// Every tap stores "pressed" under IS_FIRST_OPEN_APP, whether or not the session is
			// open.
			SharedPrefs.setPreference(SharePhotoNewActivity.this,
					SharedInfo.IS_FIRST_OPEN_APP, "pressed");
			if (session != null) {
				// Check if session is opened
				if (session.isOpened()) {
					// Example: status 0 takes the else branch, selects and goes to 1; the next tap
					// sees 1, unselects and goes to 2.
					if (status % 2 == 1) {
						mController.mView.btFacebook.setBackgroundResource(R.drawable.bt_facebook_unselected);
						SharedPrefs.setPreference(SharePhotoNewActivity.this, "facebook_on", false);
						SharedPrefs.setPreference(SharePhotoNewActivity.this, SharedInfo.state_facebook, false);
					} else {
						mController.mView.btFacebook
								.setBackgroundResource(R.drawable.bt_facebook_selected);
						SharedPrefs.setPreference(SharePhotoNewActivity.this, "facebook_on", true);
						SharedPrefs.setPreference(SharePhotoNewActivity.this, SharedInfo.state_facebook, true);
					}
					status++;
				} else {
					// With no open session, login starts and its outcome comes back through
					// statusCallback to updateView.
					onClickLogin();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Connect the client.
		mLocationClient.connect();
		if (mController != null) {
			mController.setupShareButtons();
		}
		// The Facebook button's taps count on from the state the button now shows.
		status = SharedPrefs.getPreferenceBoolean(this, "facebook_on", false)
				&& SharedPrefs.getPreferenceBoolean(this, SharedInfo.state_facebook, false) ? 1 : 0;

		if (uiHelper != null) {
			uiHelper.onResume();
		}

		 // Unlike setupShareButtons above, this call has no null check on the controller.
		 mController.updateImageContent();
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.onStartLog(this);

		// Counting starts here and is read and ended in onStop, so logged usage covers the visible
		// period.
		NetworkUtility.startTrafficStats(this);

		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		// If the client is connected
		if (mLocationClient.isConnected()) {
			// Updates are removed only while connected, then the client always disconnects.
			stopPeriodicUpdates();
		}
		// Disconnect the client.
		mLocationClient.disconnect();

		TrafficRecord trMobile = NetworkUtility
				.getTrafficStatsByInterface(this, 1);
		TrafficRecord trWifi = NetworkUtility
				.getTrafficStatsByInterface(this, 2);
		// Interface 1 is logged as edge/3g and 2 as wifi, each only when it sent or received some
		// bytes.
		if (trMobile != null
				&& (trMobile.sentBytes > 0 || trMobile.recievedBytes > 0)) {
			HashMap<String, String> paramsMobile = new HashMap<String, String>();
			paramsMobile.put("activity", "Share");
			paramsMobile.put("type", "edge/3g");
			paramsMobile.put("download_usage", trMobile.recievedBytes + "");
			paramsMobile.put("upload_usage", trMobile.sentBytes + "");
			
			Logger.logEvent(this, "data_usage", paramsMobile);
		}

		if (trWifi != null
				&& (trWifi.sentBytes > 0 || trWifi.recievedBytes > 0)) {
			HashMap<String, String> paramsWifi = new HashMap<String, String>();
			paramsWifi.put("activity", "Share");
			paramsWifi.put("type", "wifi");
			paramsWifi.put("download_usage", trWifi.recievedBytes + "");
			paramsWifi.put("upload_usage", trWifi.sentBytes + "");
			
			Logger.logEvent(this, "data_usage", paramsWifi);
		}
		NetworkUtility.endTrafficStats();

		Logger.onStopLog(this);
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Saved here so onCreate can restore it through restoreSession.
		Session.saveSession(session, outState);
	}

	@Override
	protected void initController() {
	}

	@Override
	protected void initValue() {
	}

	@Override
	protected void cleanUp() {
		// this method should reset fields which could cause memory leak
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the session and uiHelper get the result so a Facebook login can finish.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 202) {

			String contestid = SharedPrefs.getPreferenceString(
					SharePhotoNewActivity.this, "username_contest", "");
			// Registration from request 202 runs only when no username_contest is stored and
			// TOKEN_STATUS is 1.
			if (!(contestid.length() > 0) && SharedInfo.TOKEN_STATUS == 1) {
				SharedPrefs.setPreference(this, SharedInfo.state_mylife, true);
				showProgressDialog("", getString(R.string.loading), true);
				// The network call runs off the UI thread; each caught exception still closes the
				// dialog.
				new Thread(new Runnable() {
					public void run() {

						try {
							// Falls back to SSO_ID when the result has no username (or no data,
							// as when MyLife's screen is left with back). The contest id is "ml"
							// plus SSO_ID.
							String username = SharedInfo.SSO_ID, pathpic = "";
							if (data != null
									&& data.hasExtra("username")) {
								username = data.getStringExtra("username");
							}
							if (data != null && data.hasExtra("pathpic")) {
								pathpic = data.getStringExtra("pathpic");
							}
							// http request

							String msg = RegisterContestParser
									.registerContest(
											SharePhotoNewActivity.this, "ml"
													+ SharedInfo.SSO_ID,
											username, "", pathpic);

							Log.d("message from server :", msg);
							
							dissmissDialog();
						} catch (ClientProtocolException e) {
							dissmissDialog();
							e.printStackTrace();
						} catch (IOException e) {
							dissmissDialog();
							e.printStackTrace();
						} catch (JSONException e) {
							dissmissDialog();
							e.printStackTrace();
						}

					}
				}).start();

			}

		} else if(requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE && resultCode == RESULT_OK) {
			// Facebook returned a result
			SharedPrefs.setPreference(SharePhotoNewActivity.this, SharedInfo.state_facebook, true);
		}
	}

	/**
	 * Runs on every session state change. An open session with a token longer than two characters
	 * caches the token, selects the button and fetches the user. A closed session unselects it and
	 * stores facebook_on as false. An open session with a shorter token changes nothing.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			token = session.getAccessToken();
			if (token != null && token.length() > 2) {
				SharedPrefs.setPreference(this, "facebook_on", true);
				// caching here

				SharedPrefs.setPreference(getApplicationContext(),
						"facebook_token", token);

				mController.mView.btFacebook
						.setBackgroundResource(R.drawable.bt_facebook_selected);
				
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {

							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null) {

									SharedInfo.graphUser = user;
									// Example: a user id of 42 gives SERVER +
									// "/42/picture?type=large", saved as the default profile under
									// "fb42".
									final String url = SharedInfo.SERVER + "/"
											+ SharedInfo.graphUser.getId()
											+ "/picture?type=large";
									SharedInfo.setProfileDefault(
											SharePhotoNewActivity.this,
											"fb" + SharedInfo.graphUser.getId(),
											url);

									String contestid = SharedPrefs
											.getPreferenceString(
													SharePhotoNewActivity.this,
													"username_contest", "");
									// The user's first name, last name and picture url are
									// registered only when no contest username is stored yet.
									if (!(contestid.length() > 0)) {
										showProgressDialog(
												"",
												getString(R.string.loading),
												true);

										new Thread(new Runnable() {
											public void run() {

												try {
													// http request

													String msg = RegisterContestParser
															.registerContest(
																	SharePhotoNewActivity.this,
																	"fb"
																			+ SharedInfo.graphUser
																					.getId(),
																	user.getFirstName(),
																	user.getLastName(),
																	url);

													Log.d("message from server :",
															msg);

													dissmissDialog();

												} catch (ClientProtocolException e) {
													dissmissDialog();
													e.printStackTrace();
												} catch (IOException e) {
													dissmissDialog();
													e.printStackTrace();
												} catch (JSONException e) {
													dissmissDialog();
													e.printStackTrace();
												}
											}

										}).start();

									}

								}
							}
						});

			}
		} else {
			mController.mView.btFacebook
					.setBackgroundResource(R.drawable.bt_facebook_unselected);
			SharedPrefs.setPreference(this, "facebook_on", false);
		}

	}


	public void onClickLogin() {
		FacebookUtils.openFacebookSession(this, statusCallback);
	}

	private void onClickLogout() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state,
				Exception exception) {
			updateView();
		}
	}

	private void dissmissDialog() {
		// Worker threads call this, so the dialog and share-button refresh are posted to the UI
		// thread.
		this.runOnUiThread(new Runnable() {
			public void run() {

				dismissProgressDialog();
				mController.setupShareButtons();
			}
		});

	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		switch (requestCode) {
		case 250:
			// Result 111 on request 250 opens the system wireless settings; other answers do
			// nothing.
			if (resultCode == 111) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(this);
	}

	private void startPeriodicUpdates() {
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		// The last known location can be null before a first fix, and it goes to the controller as
		// is.
		Location currentLocation = mLocationClient.getLastLocation();
		mController.setLocation(currentLocation);
	}

	@Override
	public void onLocationChanged(Location location) {
		mController.setLocation(location);
	}

}

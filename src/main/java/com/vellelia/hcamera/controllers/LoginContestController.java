/*
 * Drives a login screen with two entry points: one button opens SettingsActivity for a result, and
 * the other opens a Facebook session for reading. When the session callback reports an open
 * session with a token, the token is saved to preferences and the Graph "me" user is fetched. A
 * worker thread then registers that user through RegisterContestParser before the UI thread
 * finishes or leaves this activity. Registration failures reach the Handler given to setHandler as
 * one of three message codes, so the code expects setHandler to run before a login completes.
 */
package com.vellelia.hcamera.controllers;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.AboutActivity;
import com.vellelia.hcamera.activities.AccessBlockingActivity;
import com.vellelia.hcamera.activities.LoginContestActivity;
import com.vellelia.hcamera.activities.SettingsActivity;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.LoginContestView;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class LoginContestController extends CoreController{
	
	/**
	 * Request code sent with the SettingsActivity intent, so the owning activity can tell that
	 * result apart.
	 */
	public static final int REQ_SETTING_MYLIFE = 301;
	
	/**
	 * Message codes sent to bhan: 401 for a JSON error, 402 for an I/O error or a null Graph user,
	 * and 403 for a protocol error.
	 */
	private final int KEY_ERROR_CONTESTSYSYEM_JSONException = 401;
	private final int KEY_ERROR_CONTEST_IO = 402;
	private final int KEY_ERROR_CONTEST_PROTOCAL = 403;
	
	/**
	 * Both open paths in onClick use this one callback, so every session state change reaches
	 * SessionStatusCallback.
	 */
	public Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	LoginContestView loginContestView;
	
	Handler bhan;

	public LoginContestController(CoreActivity activity) {
		super(activity);
	}
	
	public LoginContestController(CoreFragmentActivity activity) {
		super(activity);
	}

	@Override
	public void cleanUp() {
	}

	@Override
	protected void initView() {
		loginContestView = new LoginContestView(fragAct);
		loginContestView.setController(this);
	}

	@Override
	protected void initValue() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.bt_logincontest_mylife:
                Intent intentSettings = new Intent(fragAct, SettingsActivity.class);
                fragAct.startActivityForResult(intentSettings, REQ_SETTING_MYLIFE);
                break;
            case R.id.bt_logincontest_facbook:
            	// With no active session, the Facebook click does nothing.
            	Session session = Session.getActiveSession();
            	if (session != null){
            		// A session that is neither opened nor closed is opened in place. Otherwise
            		// openActiveSession is asked for a new active session, and it may show login
            		// UI.
            		if (!session.isOpened() && !session.isClosed()) {
                        session.openForRead(new Session.OpenRequest(fragAct).setCallback(statusCallback));
                    } else {
            			try {
    						Session.openActiveSession(fragAct, true, statusCallback);
    					} catch (Exception e) {
    						// fall back to a fresh session built with the app id
    						session = new Session.Builder(fragAct).setApplicationId(SharedInfo.FB_APP_ID).build();
    						Session.setActiveSession(session);
    						session.openForRead(new Session.OpenRequest(fragAct).setCallback(statusCallback));
    					}
                    }
            	}
                break;
        }
	}
	
	/**
	 * The handler is read on the registration thread and in the Graph callback to report errors.
	 */
	public void setHandler(Handler bhan){
		this.bhan = bhan;
	}

	
	/***************************************************************************************
	 * Facebook statuscallback
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// The callback fires on every state change. Only an opened session whose token is
			// longer than two characters goes on; every other state is ignored without any
			// message.
			if (session != null && session.isOpened()) {
				String accesstoken = session.getAccessToken();
				if (accesstoken != null && accesstoken.length() > 2 ) {
					SharedPrefs.setPreference(fragAct, "facebook_on", true);
					SharedPrefs.setPreference(fragAct, "facebook_token", accesstoken);
					// The dialog stays up through both the Graph request and the registration
					// thread. It closes in that thread's finally block, or at once when the user
					// is null.
					fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
					Request
							.executeMeRequestAsync(session,
									new Request.GraphUserCallback() {

										@Override
										public void onCompleted(GraphUser user,
												Response response) {
											// A null user (the request failed) closes the loading
											// dialog with a network error message.
											if (user != null) {
												SharedInfo.graphUser = user;
												// The picture URL is SERVER plus the user id; for
												// example, id 123 gives SERVER +
												// "/123/picture?type=large". It is saved as the
												// default profile under key "fb" + id and is also
												// sent to registration.
												final String url = SharedInfo.SERVER + "/"
														+ SharedInfo.graphUser.getId()
														+ "/picture?type=large";
												SharedInfo.setProfileDefault(fragAct, "fb"
														+ SharedInfo.graphUser.getId(), url);
												// Registration does network I/O, so it runs on a new
												// thread. Navigation is posted back with
												// runOnUiThread because it touches the activity.
												Thread t = new Thread(new Runnable() {
													public void run() {
														try {
															RegisterContestParser.registerContest(fragAct, "fb"
																	+ SharedInfo.graphUser.getId(), SharedInfo.graphUser.getFirstName(), SharedInfo.graphUser.getLastName(), url);
															fragAct.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	
																	// Two static flags of LoginContestActivity are
																	// checked in this order. is_finish returns result
																	// code 200 to the caller, isAbout opens
																	// AboutActivity, and otherwise
																	// AccessBlockingActivity opens; every branch
																	// finishes this activity.
																	if(LoginContestActivity.is_finish){
																		fragAct.setResult(200);
																		fragAct.finish();
																		
																	}else if(LoginContestActivity.isAbout){
																		Intent intent = new Intent(fragAct,AboutActivity.class);
																		fragAct.startActivity(intent);
																		fragAct.finish();
																	}
																	else{
																		Intent intent = new Intent(fragAct,AccessBlockingActivity.class);
																		fragAct.startActivity(intent);
																		fragAct.finish();
																	}
																}
															});
														} catch (ClientProtocolException e) {
															// On failure the loading dialog closes and the error goes
															// to the handler; no navigation happens and this activity
															// stays open.
															bhan.sendEmptyMessage(KEY_ERROR_CONTEST_PROTOCAL);
															e.printStackTrace();
														} catch (IOException e) {
															bhan.sendEmptyMessage(KEY_ERROR_CONTEST_IO);
															e.printStackTrace();
														} catch (JSONException e) {
															bhan.sendEmptyMessage(KEY_ERROR_CONTESTSYSYEM_JSONException);
															e.printStackTrace();
														} finally {
															// This runs after success and after each caught
															// error. On success the navigation is only posted,
															// so the dialog can close before it runs.
															fragAct.dismissProgressDialog();
														}
													}
												});
												t.start();
											} else {
												fragAct.dismissProgressDialog();
												bhan.sendEmptyMessage(KEY_ERROR_CONTEST_IO);
											}
										}
									});
				}
			}
		}
	}
}

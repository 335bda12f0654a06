/*
 * Runs contest login. It keeps a Facebook session alive through the activity lifecycle and, when a
 * settings screen returns, registers the user with the contest server on a background thread. The
 * login controller supplies the session status callback and receives the bhan handler.
 * Registration failures come back through bhan, which closes the progress dialog and shows a
 * matching toast. After a successful registration the static flags read from the launch intent
 * choose the exit: return a result, open About, or open AccessBlockingActivity.
 */
package com.vellelia.hcamera.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.LoginContestController;
import com.vellelia.hcamera.parsers.RegisterContestParser;
import com.vellelia.hcamera.utils.FacebookUtils;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class LoginContestActivity extends CoreFragmentActivity {
	LoginContestController loginContestController;
	UiLifecycleHelper uiHelper;
	/**
	 * Private message codes that the registration thread sends to bhan, one for each exception
	 * type it catches.
	 */
	private final int KEY_ERROR_CONTESTSYSYEM_JSONException = 401;
	private final int KEY_ERROR_CONTEST_IO = 402;
	private final int KEY_ERROR_CONTEST_PROTOCAL = 403;
	public static boolean is_finish = false;
	public static boolean isAbout = false;
	

	@SuppressLint("HandlerLeak")
	Handler bhan = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The failed registration's progress dialog goes first, so the screen takes taps again.
			dismissProgressDialog();
			switch (msg.what) {
			case KEY_ERROR_CONTESTSYSYEM_JSONException:
				Toast.makeText(
						LoginContestActivity.this,
						getString(R.string.ERROR_CONTESTSYSYEM_JSONException),
						Toast.LENGTH_SHORT).show();
				break;
			case KEY_ERROR_CONTEST_IO:
				Toast.makeText(LoginContestActivity.this,
						getString(R.string.ERROR_CONTEST_IO),
						Toast.LENGTH_SHORT).show();
				break;
			case KEY_ERROR_CONTEST_PROTOCAL:
				Toast.makeText(LoginContestActivity.this,
						getString(R.string.ERROR_CONTEST_PROTOCA),
						Toast.LENGTH_SHORT).show();
				break;

			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity();

		// facebook
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		// Reuses an active Facebook session. Otherwise it restores one from saved state, or
		// creates a new one, and opens it straight away only if a cached token was loaded.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null,
						loginContestController.statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = FacebookUtils.createFacebookSession(this,loginContestController.statusCallback);
			}

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				FacebookUtils.openFacebookSession(this,loginContestController.statusCallback);
			}
		}

		// The UI helper has to see onCreate, onResume, onActivityResult and onDestroy so the
		// Facebook session follows this activity's lifecycle.
		uiHelper = new UiLifecycleHelper(this,loginContestController.statusCallback);
		uiHelper.onCreate(savedInstanceState);

		Intent t = getIntent();
		// is_finish and isAbout are static and outlive this instance, so both are set again on every
		// create.
		if (t.hasExtra("finished")) {
			is_finish = true;
		}
		else
			is_finish = false;
		if (t.hasExtra("aboutlogin")) {
			isAbout = true;
		}
		else
			isAbout = false;

	}

	@Override
	public void onStart() {
		super.onStart();

		// facebook
		Session.getActiveSession().addCallback(loginContestController.statusCallback);
		Logger.onStartLog(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// facebook
		Session.getActiveSession().removeCallback(loginContestController.statusCallback);
		Logger.onStopLog(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Saves the session so that onCreate can bring it back through restoreSession after the
		// activity is recreated.
		Session.saveSession(session, outState);
	}

	@Override
	@SuppressLint("HandlerLeak")
	protected void initController() {
		loginContestController = new LoginContestController(this);
		loginContestController
				.setHandler(bhan);
	}

	@Override
	protected void initValue() {

	}

	@Override
	protected void cleanUp() {

	}

	@Override
	protected void onResume() {

		// onResume can run before uiHelper is assigned, hence the null check.
		if (uiHelper != null) {
			uiHelper.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestcode, int resultcode,final Intent data) {

		switch (requestcode) {
		case LoginContestController.REQ_SETTING_MYLIFE: {
			// Registration runs only when the token status is 1 and the settings screen returns
			// 200. The same token status with another result code shows a failure dialog instead.
			if (SharedInfo.TOKEN_STATUS == 1) {
				if (resultcode == 200) {
					showProgressDialog("", getString(R.string.loading), false);
					// The network registration runs off the UI thread while a progress dialog
					// blocks input.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The username defaults to SSO_ID and pathpic to empty unless the
							// returned intent supplies them. The account id sent is "ml" followed
							// by SSO_ID.
							String username = SharedInfo.SSO_ID;
							String pathpic = "";
							if (data.hasExtra("username")) {
								username = data.getStringExtra("username");
							}
							if (data.hasExtra("pathpic")) {
								pathpic = data.getStringExtra("pathpic");
							}
							try {
								RegisterContestParser.registerContest(LoginContestActivity.this, "ml" + SharedInfo.SSO_ID, username, "",pathpic);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgressDialog();

										// is_finish takes priority over isAbout. If neither is
										// set, the user goes on to AccessBlockingActivity.
										if (is_finish) {
											setResult(200);
											finish();
										} else if (isAbout) {
											Intent t = new Intent(LoginContestActivity.this,AboutActivity.class);
											startActivity(t);
											finish();
										} else {
											Intent t = new Intent(LoginContestActivity.this,AccessBlockingActivity.class);
											startActivity(t);
											finish();
										}
									}
								});
							} catch (ClientProtocolException e) {
								// Each exception type maps to its own message code, so bhan can
								// pick the matching toast on the UI thread.
								bhan.sendEmptyMessage(KEY_ERROR_CONTEST_PROTOCAL);
								e.printStackTrace();
							} catch (IOException e) {
								bhan.sendEmptyMessage(KEY_ERROR_CONTEST_IO);
								e.printStackTrace();
							} catch (JSONException e) {
								bhan.sendEmptyMessage(KEY_ERROR_CONTESTSYSYEM_JSONException);
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					this.showConfirmDialog(getString(R.string.ERROR_REGISTER_FAIL),getString(android.R.string.ok), null, null,400);
				}

			}

		}
			break;
		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE: {
			// Passes the Facebook login activity result to the UI helper so that it can finish the
			// login.
			uiHelper.onActivityResult(requestcode, resultcode, data);
		}
			break;
		}
	}

	@Override
	protected void onConfirmDialogResult(int requestCode, int resultCode) {
		super.onConfirmDialogResult(requestCode, resultCode);
		switch (requestCode) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

}

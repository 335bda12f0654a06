/*
 * Drives the about screen. On start it reads the stored username_contest value and, if it is not
 * blank and the network is up, loads that user's profile in the background to fill in the display
 * name and picture. Clicks send an email or place a call to the address or number shown in the
 * clicked text view. Other clicks open feedback or the profile editor, or log out through
 * LogoutSocial and then return to the camera preview. userInfo is shared: GetUserInfo writes it
 * and the update button reads it.
 */
package com.vellelia.hcamera.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.AboutActivity;
import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.activities.FeedbackActivity;
import com.vellelia.hcamera.activities.UpdateInfoActivity;
import com.vellelia.hcamera.datamodels.UserInfo;
import com.vellelia.hcamera.parsers.InfoParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.LogoutSocial;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.AboutView;

import http.connection.UtilHttpConnection;

public class AboutController extends CoreController implements ApplicationConfigs {

	/**
	 * Created in initView; initValue and the click handlers use it afterwards.
	 */
	AboutView mView;

	/**
	 * Written by GetUserInfo on its background thread and read when the update button is clicked;
	 * stays null until a fetch returns a profile.
	 */
	UserInfo userInfo;

	String username_contest = "";

	public AboutController(CoreActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mView = new AboutView(this);
	}

	@Override
	protected void initValue() {
		username_contest = SharedPrefs.getPreferenceString(act,
				"username_contest", "");
		// A blank name skips both the network check and the fetch, so the button state set below
		// is left unchanged.
		if (username_contest.trim().length() != 0) {
			if (!UtilHttpConnection.chkNetworkConnect(act)) {
				Toast.makeText(act,
						act.getString(R.string.internet_disconnect),
						Toast.LENGTH_SHORT).show();
				mView.toggleButton(false);
			} else {
				new GetUserInfo().execute(username_contest);
				mView.toggleButton(true);
			}
		}
	}

	@Override
	public void cleanUp() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_email:
			// findViewById with the clicked view's own id returns that view, so the address comes
			// from whatever text it currently shows.
			TextView tvEmail = (TextView) act.findViewById(v.getId());
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { tvEmail.getText().toString() });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			act.startActivity(Intent.createChooser(emailIntent, "Email:"));

			break;
		case R.id.tv_tel:
			try {
				TextView tvTel = (TextView) act.findViewById(v.getId());
				// ACTION_CALL dials right away instead of opening the dialer; a device with no
				// handler lands in the catch below.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + tvTel.getText().toString()));
				act.startActivity(callIntent);
			} catch (android.content.ActivityNotFoundException anfe) {
				Toast toast = Toast.makeText(act, act.getString(R.string.no_phone), Toast.LENGTH_LONG);
                toast.show();
			}
			break;
		case R.id.bt_feedback:
			Intent intentFeedback = new Intent(act, FeedbackActivity.class);
			act.startActivity(intentFeedback);
			break;
		case R.id.bt_logout_all:
			// The shown name and picture are cleared at once, so the screen never shows the old
			// profile during the delay.
			LogoutSocial.logout(act, true, true, true);
            mView.setInfoDisplayPicture("");
            mView.setInfoDisplayName("");
            act.showProgressDialog("", act.getString(R.string.logoutall), false);

            Handler delayHandler = new Handler();
            // After 1200 ms the dialog closes and the camera preview is started with CLEAR_TOP and
            // NEW_TASK. This screen is then finished so Back cannot return to it.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    act.dismissProgressDialog();
                    Intent intentCamera = new Intent(act, CameraPreviewActivity.class);
                    intentCamera.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(intentCamera);
                    act.finish();
                }
            }, 1200);
			break;
		case R.id.bt_update_info:
			// A profile held by AboutActivity takes priority over the one fetched here; without
			// either, a null extra is sent to the editor.
			if (AboutActivity.getNewUserInfo() != null) {
                userInfo = AboutActivity.getNewUserInfo();
            }
            Intent intentInfoUpdate = new Intent(act, UpdateInfoActivity.class);
            intentInfoUpdate.putExtra("TempUserInfo", userInfo);
            // Request code 89 identifies this editor's result when it comes back to the activity.
            act.startActivityForResult(intentInfoUpdate, 89);
			break;
		}
	}

	public void updateInfoDisplayName(String display_name){
		mView.setInfoDisplayName(display_name);
	}

	public void updateInfoDisplayPicture(String display_picture){
		mView.setInfoDisplayPicture(display_picture);
	}

	/**
	 * Shows a loading dialog, fetches the profile for the name given to execute, and fills the
	 * view on the UI thread.
	 */
	class GetUserInfo extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			act.showProgressDialog("", act.getString(R.string.loading), false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			userInfo = InfoParser.getProfileInfo(params[0]);
			// Always returns true, so onPostExecute decides by checking userInfo rather than this
			// result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			act.dismissProgressDialog();
			// No profile (a network error or an unknown user) leaves the screen as it was.
			if (userInfo == null)
				return;
            mView.setInfoDisplayName(userInfo.getDisplay_name());
            try {
                // An empty picture value is replaced by the default picture URL built for the
                // username.
                if (userInfo.getDisplay_picture().length() < 1) {
                    String url = SharedInfo.getProfileDefault(act,
                            userInfo.getUsername());
                    mView.setInfoDisplayPicture(url);
                } else {
                    mView.setInfoDisplayPicture(userInfo.getDisplay_picture());
                }
            } catch (NullPointerException e) {

            }

		}

	}

}

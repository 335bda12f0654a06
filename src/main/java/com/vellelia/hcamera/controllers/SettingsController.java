/*
 * Runs a settings screen that starts on a web login page and switches to a profile view once login
 * succeeds, with the state field tracking which page is showing for onBackPressed. onLoginSuccess
 * stores the token and SSO id in SharedInfo and preferences, then fetches the profile on a worker
 * thread. The listener for that fetch finishes the activity with result 200 plus the name and
 * avatar, or with 400 on error. retryConnection checks the stored token and then loads the profile
 * or returns to the login page. logout clears the stored login and social flags.
 */
package com.vellelia.hcamera.controllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.LoginInfo;
import com.vellelia.hcamera.datamodels.ProfileInfo;
import com.vellelia.hcamera.listeners.OnLoginListener;
import com.vellelia.hcamera.parsers.GetProfileMylifeParser;
import com.vellelia.hcamera.parsers.ProfileParser;
import com.vellelia.hcamera.parsers.ShareParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.SettingsView;

public class SettingsController extends CoreController implements ApplicationConfigs, OnLoginListener {
    SettingsView mView;
    private static final int STATE_LOGIN = 1;
    private static final int STATE_PROFILE = 2;
    private static final int STATE_SOCIAL = 3;
    /**
     * Set to STATE_LOGIN whenever the login page is shown, and to STATE_PROFILE after login, a
     * profile load or a social check.
     */
    int state;

    public SettingsController(CoreFragmentActivity activity) {
        super(activity);
    }

    @Override
    public void cleanUp() {

    }

    @Override
    protected void initView() {
        mView = new SettingsView(this);
    }

    @Override
    protected void initValue() {
        // The login URL ends with the current locale code. The same URL is built again in logout
        // and in CheckTokenTask, so any change must be made in all three places.
        mView.showWebView("https://accounts.example/accounts/login.php?appid=YOUR_APP_ID&secretkey=YOUR_SECRET_KEY&ln="
                + SharedInfo.CURRENT_LOCALE);
        state = STATE_LOGIN;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * GetProfileTask fills this on its worker thread. The listener below uses its own profileInfo
     * parameter, not this field.
     */
    ProfileInfo profileInfo;

    /**
     * Returns true when the back press is handled here. On the login page the press is passed to
     * the web view fragment. The profile page returns false so the caller handles it. The social
     * state starts a social check and consumes the press.
     */
    public boolean onBackPressed() {
        boolean result = false;
        switch (state) {
            case STATE_LOGIN:
                result = mView.getWebViewFragment().onBackPressed();
                break;
            case STATE_PROFILE:
                break;
            case STATE_SOCIAL:
                // CheckSocialConnectTask.onPreExecute moves to the profile page and STATE_PROFILE
                // before the checks run.
                new CheckSocialConnectTask().execute(new String[] {
                        SharedInfo.ACCESS_TOKEN
                });
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onLoginSuccess(LoginInfo loginInfo) {
        // The token and id live both in memory and in preferences under "access_token" and
        // "sso_id"; logout overwrites both copies with empty strings.
        SharedInfo.ACCESS_TOKEN = loginInfo.getAccessToken();
        SharedInfo.SSO_ID = loginInfo.getSsoId();
        SharedInfo.TOKEN_STATUS = 1;
        SharedPrefs.setPreference(fragAct, "access_token", SharedInfo.ACCESS_TOKEN);
        SharedPrefs.setPreference(fragAct, "sso_id", SharedInfo.SSO_ID);
        mView.showProfile();
        state = STATE_PROFILE;
        // An empty SSO id skips setting the logger's user id.
        if (!SharedInfo.SSO_ID.equals("")) {
            Logger.setUserId(fragAct, SharedInfo.SSO_ID);
        }
        // Both listener callbacks close this dialog, and each also finishes the activity.
        fragAct.showProgressDialog("", fragAct.getString(R.string.loading), true);
        // The parser call runs on its own thread and reports its result only through
        // getProfileMylifeListener.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                GetProfileMylifeParser.GetProfileParser(fragAct, SharedInfo.ACCESS_TOKEN, getProfileMylifeListener);

            }
        });
        t.start();
    }

    @Override
    public void onRegisterSuccess() {

    }

    @Override
    public void onForgetPassSuccess() {

    }

    @Override
    public void onLoadPageError(int errorCode) {
        // The error code passes unchanged as the dialog's last argument.
        fragAct.showConfirmDialog(fragAct.getString(R.string.http_error), fragAct.getString(R.string.ok), null, null,
                errorCode);
    }

    public SettingsView getView() {
        return mView;
    }

    /**
     * The outcome of the token check is handled in CheckTokenTask.onPostExecute.
     */
    public void retryConnection() {
        new CheckTokenTask().execute(new String[] {
                SharedInfo.ACCESS_TOKEN
        });
    }

    /**
     * Undoes what onLoginSuccess set, also turns off both social "_on" and "_connect" flags, and
     * then shows the login page again.
     */
    public void logout() {
        SharedInfo.ACCESS_TOKEN = "";
        SharedInfo.SSO_ID = "";
        SharedInfo.TOKEN_STATUS = 0;
        SharedPrefs.setPreference(fragAct, "access_token", SharedInfo.ACCESS_TOKEN);
        SharedPrefs.setPreference(fragAct, "sso_id", SharedInfo.SSO_ID);
        SharedPrefs.setPreference(fragAct, "facebook_on", false);
        SharedPrefs.setPreference(fragAct, "twitter_on", false);
        SharedPrefs.setPreference(fragAct, "facebook_connect", false);
        SharedPrefs.setPreference(fragAct, "twitter_connect", false);
        Logger.setUserId(fragAct, "");
        mView.showWebView("https://accounts.example/accounts/login.php?appid=YOUR_APP_ID&secretkey=YOUR_SECRET_KEY&ln="
                + SharedInfo.CURRENT_LOCALE);
        state = STATE_LOGIN;
    }

    class GetProfileTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the token at index 0 is read, even when more parameters are passed.
            String mAccessToken = params[0];
            boolean result = false;
            profileInfo = ProfileParser.getProfileInfo(mAccessToken);
            // A null profile skips the social checks and returns false, which leads onPostExecute
            // to show the HTTP error dialog.
            if (profileInfo != null) {
                SharedInfo.isFacebookConnected = ShareParser.checkSocialConnection("facebook", mAccessToken);
                SharedInfo.isTwitterConnected = ShareParser.checkSocialConnection("twitter", mAccessToken);
                // A disconnected account clears its "_on" flag, while a connected one keeps its
                // current value. The "_connect" flags always match the check.
                if (!SharedInfo.isFacebookConnected) {
                    SharedPrefs.setPreference(fragAct, "facebook_on", false);
                }
                if (!SharedInfo.isTwitterConnected) {
                    SharedPrefs.setPreference(fragAct, "twitter_on", false);
                }
                SharedPrefs.setPreference(fragAct, "facebook_connect", SharedInfo.isFacebookConnected);
                SharedPrefs.setPreference(fragAct, "twitter_connect", SharedInfo.isTwitterConnected);
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            fragAct.dismissProgressDialog();
            if (result) {
                mView.showProfile();
                state = STATE_PROFILE;
            } else {
                fragAct.showErrorDialog(fragAct.getString(R.string.http_error));
            }
        }
    }

    class CheckTokenTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String mAccessToken = params[0];
            return ProfileParser.checkToken(mAccessToken);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            fragAct.dismissProgressDialog();
            // checkToken results: 1 loads the profile, 0 shows the login page again, and any other
            // value shows the HTTP error dialog.
            if (result == 1) {
                new GetProfileTask().execute(new String[] {
                        SharedInfo.ACCESS_TOKEN, SharedInfo.SSO_ID
                });
            } else if (result == 0) {
                mView.showWebView("https://accounts.example/accounts/login.php?appid=YOUR_APP_ID&secretkey=YOUR_SECRET_KEY&ln="
                        + SharedInfo.CURRENT_LOCALE);
                state = STATE_LOGIN;
            } else {
                fragAct.showErrorDialog(fragAct.getString(R.string.http_error));
            }
        }
    }

    class CheckSocialConnectTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view switches to the profile page on the UI thread before the background checks
            // start.
            mView.showProfile();
            state = STATE_PROFILE;
            fragAct.showProgressDialog("", fragAct.getString(R.string.loading), false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String mAccessToken = params[0];
            SharedInfo.isFacebookConnected = ShareParser.checkSocialConnection("facebook", mAccessToken);
            SharedInfo.isTwitterConnected = ShareParser.checkSocialConnection("twitter", mAccessToken);
            // Unlike GetProfileTask, both "_on" flags are set to match the check, so a connected
            // account turns its flag on.
            if (!SharedInfo.isFacebookConnected) {
                SharedPrefs.setPreference(fragAct, "facebook_on", false);
            } else {
                SharedPrefs.setPreference(fragAct, "facebook_on", true);
            }
            if (!SharedInfo.isTwitterConnected) {
                SharedPrefs.setPreference(fragAct, "twitter_on", false);
            } else {
                SharedPrefs.setPreference(fragAct, "twitter_on", true);
            }
            SharedPrefs.setPreference(fragAct, "facebook_connect", SharedInfo.isFacebookConnected);
            SharedPrefs.setPreference(fragAct, "twitter_connect", SharedInfo.isTwitterConnected);

            // onPostExecute only closes the dialog and does not read this value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            fragAct.dismissProgressDialog();
        }
    }

    /**
     * Receives the profile fetch started in onLoginSuccess. Both outcomes close the dialog and
     * finish the activity, so the settings screen does not stay open after a login.
     */
    GetProfileMylifeParser.GetProfileMylifeListener getProfileMylifeListener = new GetProfileMylifeParser.GetProfileMylifeListener() {

        @Override
        public void dataReceived(int status, ProfileInfo profileInfo) {
            fragAct.dismissProgressDialog();

            Intent t = new Intent();
            // The avatar URL is stored as the default profile under "ml" + SSO id; for example, id
            // 42 gives key "ml42". The avatar URL and the display name are also returned in the
            // extras "username" and "pathpic".
            SharedInfo.setProfileDefault(fragAct, "ml" + SharedInfo.SSO_ID, profileInfo.getAvatarUrl());
            t.putExtra("username", profileInfo.getDisplayName());
            t.putExtra("pathpic", profileInfo.getAvatarUrl());
            fragAct.setResult(200, t);
            fragAct.finish();
        }

        @Override
        public void dataError(int status) {
            fragAct.dismissProgressDialog();
            // Result code 400 carries no intent data, so the caller gets only the failure code.
            fragAct.setResult(400);
            fragAct.finish();
        }

    };

}

/*
 * Clears stored login data for the services selected by the three flags and, for Facebook, closes
 * the active SDK session. The block after the three ifs runs on every call, so all three state
 * preferences, the first-open value and FLAG_REG are reset even when only one service is logged
 * out.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;

/**
 * for logout easier
 * use LogoutSocial.logout() parameter facebook, mylife, contest
 */
public class LogoutSocial {
    public static void logout(Context context, boolean iscontest, boolean isfacebook, boolean ismylife) {

        if (iscontest) {
            // The saved contest user name and password are overwritten with empty strings, not
            // removed.
            SharedPrefs.setPreference(context, "username_contest", "");
            SharedPrefs.setPreference(context, "password_contest", "");
        }

        if (isfacebook) {
            SharedPrefs.setPreference(context, "facebook_on", false);
            SharedPrefs.setPreference(context, "facebook_token", "");
            SharedPrefs.setPreference(context, "facebook_connect", false);

            Session session = Session.getActiveSession();
            // Only an open session is closed; any exception while clearing token information is
            // logged and swallowed so the remaining preferences still get reset.
            if (session != null && !session.isClosed()) {
                try {
                    session.closeAndClearTokenInformation();
                } catch (Exception e) {
                    Log.d("Exception error : " , "closeAndClearTokenInformation");
                }
            }
        }

        if (ismylife) {
            SharedPrefs.setPreference(context, "sso_id", "");
            SharedPrefs.setPreference(context, "access_token", "");
            // The shared in-memory token status is reset as well, so code reading SharedInfo sees
            // the logout without rereading preferences.
            SharedInfo.TOKEN_STATUS = 0;
        }

        SharedPrefs.setPreference(context, SharedInfo.state_mylife, false);
        SharedPrefs.setPreference(context, SharedInfo.state_facebook, false);
        SharedPrefs.setPreference(context, SharedInfo.state_contest, false);
        SharedPrefs.setPreference(context, SharedInfo.IS_FIRST_OPEN_APP,
                "");
        // FLAG_REG is stored with its own name as the value.
        SharedPrefs.setPreference(context, SharedInfo.FLAG_REG,
                "FLAG_REG");


    }
}

/*
 * Manages the app's active Facebook session. openFacebookSession reuses the active session or
 * builds one with createFacebookSession, then opens it for reading according to its state.
 * Repeated calls while a session is opening or open do nothing, so they do not restart login.
 */
package com.vellelia.hcamera.utils;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Creates and opens the app's active Facebook session.
 */
public class FacebookUtils {

	/**
	 * Builds a session for the app's Facebook id and makes it the active session.
	 */
	public static Session createFacebookSession(Activity activity, Session.StatusCallback callback) {
		Session session = new Session.Builder(activity).setApplicationId(SharedInfo.FB_APP_ID).build();
		Session.setActiveSession(session);
		return session;
	}

	/**
	 * Opens the active session for reading, creating one first if there is none. A new session is
	 * opened directly, a closed one is replaced through openActiveSession, and one that is opening
	 * or open is left alone.
	 */
	public static void openFacebookSession(Activity activity, Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = createFacebookSession(activity, callback);
		}
		SessionState state = session.getState();
		// Both states are sessions not yet opened; a closed session cannot be reopened, so
		// openActiveSession builds a fresh active one with the login UI allowed.
		if (state == SessionState.CREATED || state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(callback));
		} else if (session.isClosed()) {
			Session.openActiveSession(activity, true, callback);
		}
	}
}

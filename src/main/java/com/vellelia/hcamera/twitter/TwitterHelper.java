/*
 * Finishes the Twitter OAuth sign-in and keeps its access token across launches. setAccessToken
 * runs once the browser returns to the callback: it trades SharedInfo.requestToken and the
 * verifier for an access token through SharedInfo.mTwitter, then stores token and secret in
 * private preferences. restoreTwitterSession later hands the stored pair back to mTwitter. Both
 * need mTwitter to be built beforehand, and setAccessToken also needs the request token of the
 * same sign-in.
 */
package com.vellelia.hcamera.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token of SharedInfo.mTwitter in the "twitter-session" preferences.
 */
public class TwitterHelper {

	private static final String PREFS_SESSION = "twitter-session";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOKEN_SECRET = "token_secret";

	private static TwitterHelper instance;

	/**
	 * Lazily creates the one shared helper; synchronized so two threads cannot each build one.
	 */
	public static synchronized TwitterHelper getInstance() {
		if (instance == null) {
			instance = new TwitterHelper();
		}
		return instance;
	}

	/**
	 * Trades the request token and the verifier of the OAuth callback for an access token and saves
	 * it. The session then counts as restored, and Twitter sharing is turned on.
	 */
	public void setAccessToken(Context ctx, Uri callbackUri) {
		String verifier = callbackUri != null ? callbackUri.getQueryParameter("oauth_verifier") : null;
		// A denied authorisation comes back without a verifier.
		if (verifier == null) {
			return;
		}
		try {
			AccessToken accessToken = SharedInfo.mTwitter.getOAuthAccessToken(
					SharedInfo.requestToken, verifier);
			// commit writes the pair before returning, so a restore right after sees it.
			ctx.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE).edit()
					.putString(KEY_TOKEN, accessToken.getToken())
					.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
			SharedInfo.is_restoreTwitterSession = true;
			SharedPrefs.setPreference(ctx, "twitter_on", true);
		} catch (TwitterException e) {
			Log.e("TwitterHelper", "access token", e);
		}
	}

	/**
	 * Gives SharedInfo.mTwitter the saved access token.
	 * 
	 * @return true if a token was saved
	 */
	public boolean restoreTwitterSession(Context ctx) {
		SharedPreferences savedSession = ctx.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		String token = savedSession.getString(KEY_TOKEN, "");
		String tokenSecret = savedSession.getString(KEY_TOKEN_SECRET, "");
		// A missing key reads as the default, so if either part is empty no session counts as
		// saved and mTwitter is left untouched.
		if (token.length() == 0 || tokenSecret.length() == 0) {
			return false;
		}
		SharedInfo.mTwitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		return true;
	}
}

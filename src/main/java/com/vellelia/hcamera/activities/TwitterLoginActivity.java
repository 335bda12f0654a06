/*
 * Runs a Twitter OAuth sign-in. On creation it fetches a request token off the main thread, stores
 * it in SharedInfo and opens the authentication URL in a browser. When the callback intent arrives
 * through onNewIntent, the returned URI goes to TwitterHelper and the screen closes itself.
 */
package com.vellelia.hcamera.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.vellelia.hcamera.twitter.TwitterHelper;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.SharedInfo;

import twitter4j.TwitterException;

public class TwitterLoginActivity extends Activity implements ApplicationConfigs {

	private static Thread threadtwitt = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OAuthLogin();
	}

	void OAuthLogin() {
		new AsyncTask<String, String, String>() {
			
			@Override
			protected String doInBackground(String... params) {
				try {
					// This is a network call, hence the background task. A TwitterException is
					// logged and closes the screen without opening the browser.
					SharedInfo.requestToken = SharedInfo.mTwitter.getOAuthRequestToken(SharedInfo.TWITTER_CALLBACK);
					String authUrl = SharedInfo.requestToken.getAuthenticationURL();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
				} catch (TwitterException e) {
					Log.e("in Main.OAuthLogin", e.getMessage());
					finish();
				}
				
				return null;
			}

			
			
		}.execute("");
	}

	// while app open and receive callback from twitter 
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// The callback URI is handed over on a plain thread, and finish is posted back to the UI
		// thread once setAccessToken returns.
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
				final Uri uri = intent.getData();

				TwitterHelper.getInstance().setAccessToken(TwitterLoginActivity.this, uri);
				
				TwitterLoginActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				});
			}
        });
        thread.start(); 
	}

	public void onBackPressed() {
		// Any exception from interrupt is swallowed, so back navigation always goes on to the
		// superclass.
		if(threadtwitt!=null){
			try{ threadtwitt.interrupt(); }catch(Exception e){}
		}
		
		super.onBackPressed();
	};
}

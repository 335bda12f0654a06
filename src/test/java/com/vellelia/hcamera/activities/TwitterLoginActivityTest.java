/*
 * Follows Twitter sign-in from the share screen's button through TwitterLoginActivity, the browser
 * page and the callback intent, then checks that a new share screen picks up the stored session.
 * The browser's part is played by opening the ACTION_VIEW URL over HTTP without following
 * redirects, so the Location header yields the callback URI that goes back in through newIntent.
 * The token and secret in the twitter-session preferences are the state the second
 * SharePhotoNewActivity reads.
 */
package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Twitter sign-in from the share screen, against the stand-in's OAuth steps. */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginActivityTest {

    @Before
    public void freshProcess() {
        StandIn.freshProcess();
    }

    @Test
    public void callbackSavesTheAccessTokenAndTheShareScreenRestoresIt() throws Exception {
        StandIn.wifi(true);
        Activity share = Robolectric.setupActivity(SharePhotoNewActivity.class);
        share.findViewById(R.id.bt_share_twitter).performClick();
        Intent login = shadowOf(share).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());

        // The controller is kept so that newIntent later reaches this same activity instance, as
        // the browser's callback would.
        ActivityController<TwitterLoginActivity> controller = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup();
        final TwitterLoginActivity act = controller.get();
        // The browser is started after setup returns, so the test waits until an intent is queued
        // before taking it.
        StandIn.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser opens the sign-in page, which sends it back to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible instead of
        // being chased to the app's own scheme.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri callback = Uri.parse(page.getHeaderField("Location"));
        // Only scheme and host are compared; the rest of the callback URI goes to the activity
        // unchanged.
        assertEquals("hcamera://twitter", callback.getScheme() + "://" + callback.getHost());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        StandIn.await(act::isFinishing);

        SharedPreferences session = act.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
        // Read with an empty default, so a non-empty value proves the callback step stored both
        // token parts.
        assertFalse(session.getString("token", "").isEmpty());
        assertFalse(session.getString("token_secret", "").isEmpty());
        assertTrue(SharedPrefs.getPreferenceBoolean(act, "twitter_on", false));

        // The next share screen restores the session: the Twitter button toggles sharing instead.
        share = Robolectric.setupActivity(SharePhotoNewActivity.class);
        share.findViewById(R.id.bt_share_twitter).performClick();
        // A null here shows the second tap started no login, because the restored session already
        // counts as signed in.
        assertNull(shadowOf(share).getNextStartedActivity());
        // twitter_on is read with a default of true, so false shows the tap wrote it, turning
        // sharing off after the first screen had left it on.
        assertFalse(SharedPrefs.getPreferenceBoolean(share, "twitter_on", true));
    }
}

package com.vellelia.hcamera.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelia.hcamera.R;
import com.vellelia.hcamera.StandIn;
import com.vellelia.hcamera.utils.SharedPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MyLife sign-in: the login page's answers to SettingsActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** A fresh app process: no MyLife session in memory (also for the tests after these). */
    @Before
    @After
    public void freshProcess() {
        StandIn.freshProcess();
    }

    private static WebView webView(SettingsActivity act) {
        return (WebView) act.findViewById(R.id.webview);
    }

    private static WebViewClient page(SettingsActivity act) {
        // The client is the one the activity set on its WebView; calling its methods directly is
        // how these tests stand in for the page.
        return shadowOf(webView(act)).getWebViewClient();
    }

    @Test
    public void loginSuccessStoresSessionAndReturnsProfile() throws Exception {
        final SettingsActivity act = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(shadowOf(webView(act)).getLastLoadedUrl().contains("/accounts/login.php"));
        // The user signs in on the page; the page answers the app with app://<login JSON>.
        String answer = StandIn.call("/accounts/login", "username=Dana");
        page(act).shouldOverrideUrlLoading(webView(act), "app://" + answer);

        // Waiting for isFinishing orders the preference and result checks after the activity has
        // handled the answer on its own schedule.
        StandIn.await(act::isFinishing);
        JSONObject login = new JSONObject(answer).getJSONObject("parameters");
        assertEquals(login.getString("access_token"), SharedPrefs.getPreferenceString(act, "access_token", ""));
        assertEquals(login.getString("sso_id"), SharedPrefs.getPreferenceString(act, "sso_id", ""));
        assertEquals(200, shadowOf(act).getResultCode());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals("Dana", result.getStringExtra("username"));
        // The picture path is checked by its suffix, because only the sso_id part of it is known
        // to the test.
        assertTrue(result.getStringExtra("pathpic").endsWith("/mylife/" + login.getString("sso_id") + "/picture"));
    }

    @Test
    public void loadErrorsCloseTheScreenOrCheckTheTokenAgain() throws Exception {
        // The login page fails to load: dialog 8, and OK closes settings.
        SettingsActivity act = Robolectric.setupActivity(SettingsActivity.class);
        String login = shadowOf(webView(act)).getLastLoadedUrl();
        // The failing URL is the login page itself, which is what leads to dialog 8 here;
        // failLaterPage reports a different URL to reach dialog 9.
        page(act).onReceivedError(webView(act), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", login);
        ok();
        assertTrue(act.isFinishing());

        // A later page of the sign-in fails: dialog 9, whose OK checks the token again. Without a
        // valid one the login page comes back, and the user signs in on it.
        final SettingsActivity first = Robolectric.setupActivity(SettingsActivity.class);
        failLaterPage(first);
        // The WebView fragment shown again means the token check found no valid token and the
        // login page was reloaded into it.
        StandIn.await(() -> !first.getSupportFragmentManager().findFragmentById(R.id.frag_webview).isHidden());
        assertEquals(login, shadowOf(webView(first)).getLastLoadedUrl());
        page(first).shouldOverrideUrlLoading(webView(first), "app://" + StandIn.call("/accounts/login", "username=Eve"));
        StandIn.await(first::isFinishing);

        // In the next app process the stored token is valid: the profile and its (unconnected) social
        // networks are loaded.
        StandIn.freshProcess();
        // freshProcess dropped the in-memory session but not the preferences written by Eve's
        // sign-in, so this screen checks that stored token.
        final SettingsActivity second = Robolectric.setupActivity(SettingsActivity.class);
        failLaterPage(second);
        // Both connect flags are read with a default of true, so reading false proves the profile
        // load wrote them rather than them being absent.
        StandIn.await(() -> !SharedPrefs.getPreferenceBoolean(second, "facebook_connect", true));
        StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SharedPrefs.getPreferenceBoolean(second, "twitter_connect", true));
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.frag_webview).isHidden());
        // The loaded profile is the screen's state: back closes settings, not the pages visited.
        shadowOf(webView(second)).setCanGoBack(true);
        second.onBackPressed();
        assertEquals(300, shadowOf(second).getResultCode());
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void failLaterPage(SettingsActivity act) {
        // The newpage call moves the sign-in past the login page, so the error that follows for
        // another URL counts as a later-page failure and its OK rechecks the token.
        page(act).shouldOverrideUrlLoading(webView(act),
                "app://{\"method\":\"newpage\",\"parameters\":{\"url\":\"https://accounts.example/register.php?step=2\"}}");
        page(act).onReceivedError(webView(act), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://accounts.example/help.php");
        ok();
    }
}

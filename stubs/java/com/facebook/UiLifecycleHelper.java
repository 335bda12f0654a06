// Stand-in for the Facebook SDK's UiLifecycleHelper: keeps the active sign-in session and the activity's
// callback in step with the activity's lifecycle.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.restoreSession(activity, null, callback, savedInstanceState);
            if (session == null) session = new Session.Builder(activity).build();
            Session.setActiveSession(session);
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        // Only the callback is re-added; the SDK's helper also opens a session still in
        // CREATED_TOKEN_LOADED here.
        if (session != null) session.addCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) session.removeCallback(callback);
    }
}

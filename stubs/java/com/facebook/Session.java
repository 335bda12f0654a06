// Stand-in for the Facebook SDK's Session (sign-in service stand-in). A login opens the session only when the
// run names the Facebook user in the system property hcamera.facebook.user ("First Last"); otherwise it fails
// as a cancelled login does. Every login issues a new token; the token is cached in SharedPreferences.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    static final String USER_PROPERTY = "hcamera.facebook.user";

    private static final String TAG = "FacebookStandIn";
    private static final String PREFS = "com.facebook.stand_in";
    private static final String KEY_STATE = "com.facebook.stand_in.state";
    private static final String KEY_TOKEN = "com.facebook.stand_in.token";
    private static final String KEY_USER = "com.facebook.stand_in.user";

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private String userName;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            Session session = new Session(context, applicationId);
            SharedPreferences prefs = session.prefs();
            if (prefs.contains(KEY_TOKEN)) {
                session.accessToken = prefs.getString(KEY_TOKEN, null);
                session.userName = prefs.getString(KEY_USER, null);
                session.state = SessionState.CREATED_TOKEN_LOADED;
            }
            return session;
        }
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    Session(Context context, String applicationId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A null application id is simply kept here; the SDK's Session looks the id up in the app
        // manifest and throws when it finds none.
        this.applicationId = applicationId;
        this.state = SessionState.CREATED;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null) return;
        bundle.putString(KEY_STATE, session.state.name());
        bundle.putString(KEY_TOKEN, session.accessToken);
        bundle.putString(KEY_USER, session.userName);
    }

    /** The token cache argument is ignored: this stand-in always caches in SharedPreferences. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
                                         Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KEY_STATE)) return null;
        Session session = new Session(context, null);
        session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
        session.accessToken = bundle.getString(KEY_TOKEN);
        session.userName = bundle.getString(KEY_USER);
        session.addCallback(callback);
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final String getAccessToken() {
        return isOpened() ? accessToken : null;
    }

    String getUserName() {
        return isOpened() ? userName : null;
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** A session holding a cached token opens at once; otherwise the login runs on the main looper. */
    public final void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Cannot open a session that is " + state);
        }
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            // Callbacks run synchronously inside setState, so with a cached token the callback
            // fires before openForRead returns; the SDK's Session posts status callbacks through a
            // handler instead.
            setState(SessionState.OPENED, null);
            return;
        }
        setState(SessionState.OPENING, null);
        // No login activity is started, so DEFAULT_AUTHORIZE_ACTIVITY_CODE goes unused; the SDK
        // launches its login activity here and completes the login from onActivityResult.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                finishLogin();
            }
        });
    }

    /** The stand-in starts no login activity, so no result is ever its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        prefs().edit().clear().commit();
        accessToken = null;
        userName = null;
        setState(SessionState.CLOSED, null);
    }

    private void finishLogin() {
        if (state != SessionState.OPENING) return;
        String user = System.getProperty(USER_PROPERTY, "").trim();
        if (user.isEmpty()) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
            return;
        }
        userName = user;
        accessToken = "stand-in-" + UUID.randomUUID().toString().replace("-", "");
        prefs().edit().putString(KEY_TOKEN, accessToken).putString(KEY_USER, userName).commit();
        setState(SessionState.OPENED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        Log.d(TAG, "session " + newState + (applicationId != null ? " for app " + applicationId : ""));
        List<StatusCallback> copy;
        synchronized (callbacks) {
            copy = new ArrayList<StatusCallback>(callbacks);
        }
        for (StatusCallback callback : copy) {
            callback.call(this, newState, exception);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

// Stand-in for Google Analytics v3's EasyTracker: activity tracking, fields and hits only go to android.util.Log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
    private static final String TAG = "AnalyticsStandIn";
    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<String, String>();

    /**
     * The context is ignored; the SDK's EasyTracker reads its settings from the app's
     * analytics.xml resources.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activity start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activity stop " + activity.getClass().getSimpleName());
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.d(TAG, "send " + all);
    }
}

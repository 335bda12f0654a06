// Stand-in for the Flurry analytics SDK: every call only writes to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName() + " key " + apiKey);
    }

    public static void onPageView() {
        Log.d(TAG, "page view");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void setUserId(String userId) {
        // The id is only logged and not kept, while Flurry attaches it to the sessions it reports.
        Log.d(TAG, "user id " + userId);
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.d(TAG, "event " + event + " " + parameters);
    }
}

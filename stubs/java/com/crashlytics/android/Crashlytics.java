// Stand-in for the Crashlytics crash-report SDK: starting it only writes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    public static void start(Context context) {
        Log.d("CrashlyticsStandIn", "started for " + context.getPackageName());
    }
}

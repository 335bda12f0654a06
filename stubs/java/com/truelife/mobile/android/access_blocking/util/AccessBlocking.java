// Stand-in for TrueLife's access-blocking service: the check always refuses, so the previous screen is started.
package com.truelife.mobile.android.access_blocking.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccessBlocking {
    private final Context context;
    private final Intent previous;

    private AccessBlocking(Context context, Intent previous) {
        this.context = context;
        this.previous = previous;
    }

    public static AccessBlocking getInstance(Context context, Intent next, Intent previous) {
        return new AccessBlocking(context, previous);
    }

    public void checking(String appId, String version, String imei, String platform) {
        Log.d("AccessBlockingStandIn", "refused " + appId + " " + version + " on " + platform);
        previous.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(previous);
    }
}

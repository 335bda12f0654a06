// Stand-in for TrueLife's TrueAppUtility: the device id the access-blocking check is sent.
package com.truelife.mobile.android.access_blocking.util;

import android.content.Context;
import android.provider.Settings;

public class TrueAppUtility {
    public static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

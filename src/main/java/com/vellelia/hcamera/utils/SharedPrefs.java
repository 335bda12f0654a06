/*
 * Every read and write goes to the one private preferences file named by PREFS_NAME, which is
 * fetched again from the given Context on each call. Reads return the caller's default when the
 * key is absent, and each setter commits its single value before returning.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "hcamera";

    /**
     * Any Context of the app reaches the same file, since the name and the mode are fixed.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreferenceString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static boolean getPreferenceBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static int getPreferenceInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static long getPreferenceLong(Context ctx, String key, long def) {
        return prefs(ctx).getLong(key, def);
    }

    public static void setPreference(Context ctx, String key, String value) {
        // commit() writes on the calling thread, so the value is stored by the time the method
        // returns.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static void setPreference(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static void setPreference(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    public static void setPreference(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).commit();
    }
}

/*
 * Shows a pop-up ad on every fifth call to init, keeping the running count in shared preferences
 * between launches.
 */
package com.vellelia.trueads;

import android.app.Activity;

import com.vellelia.hcamera.utils.SharedPrefs;

/**
 * Pop up ads
 */
public class TrueAds {

    private static final String PREF_ADS_LAUNCH_COUNT = "trueads_launch_count";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static Activity mActivity;
    private static String adsLink;

    /**
     * initial activity and link
     *
     * @param activity - activity
     * @param link     - ads url
     */
    public static void init(Activity activity, String link) {
        mActivity = activity;
        adsLink = link;

        int launch_count = SharedPrefs.getPreferenceInt(activity,
                PREF_ADS_LAUNCH_COUNT, 0) + 1;
        SharedPrefs.setPreference(activity,
                PREF_ADS_LAUNCH_COUNT, launch_count);
        // Stored counts 0 to 3 become 1 to 4 and are saved. A stored 4 becomes 5, so the count is
        // reset to 0 and the dialog is shown.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {

            launch_count = 0;

            SharedPrefs.setPreference(mActivity,
                    PREF_ADS_LAUNCH_COUNT, launch_count);

            new AdsDialog(mActivity, adsLink).show();
        }

    }
}

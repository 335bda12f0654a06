/*
 * Routes the user on start-up from a stored "launched" flag and a stored contest username. If the
 * flag is unset, a confirm dialog is shown and answering it closes the activity. Otherwise a
 * non-empty contest username opens the contest main screen, and an empty one opens contest login.
 * Either way this activity finishes.
 */
package com.vellelia.hcamera.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.truelife.mobile.android.access_blocking.util.AccessBlocking;
import com.truelife.mobile.android.access_blocking.util.TrueAppUtility;

public class AccessBlockingActivity extends CoreActivity {

    ProgressDialog pg;
    /**
     * Read from the "launched" preference on each check; it is false when the preference is
     * absent.
     */
    boolean launched;

    /**
     * Ties the first-launch confirm dialog to onConfirmDialogResult.
     */
    private static final int REQUEST_CURRENT_CONTEST = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_blocking);
        pg = ProgressDialog.show(this, "", getString(R.string.loading));
        runCheckContestAvailable();
    }

    @Override
    protected void initController() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void initValue() {

    }

    private void runCheckContestAvailable() {
        launched = SharedPrefs.getPreferenceBoolean(AccessBlockingActivity.this, "launched", false);
        // The loading dialog from onCreate is dismissed right after the preference read, before
        // any routing.
        pg.dismiss();
        if (!launched) {
            showConfirmDialog(getString(R.string.check_contest_dialog),getString(R.string.ok) ,null,null, REQUEST_CURRENT_CONTEST);

        } else {
            String contestid = SharedPrefs.getPreferenceString(this, "username_contest", "");
            // A contest username of any nonzero length counts as signed in; the empty default
            // sends the user to login instead.
            if (contestid.length() > 0) {
                startActivity(new Intent(this, ContestMainFragmentActivity.class));
                // Finishing removes this routing screen, so Back from the next screen does not
                // return here.
                finish();
            } else {
                Intent loginIntent = new Intent(this,LoginContestActivity.class);
                // Only the presence of "finished" is carried over, always with the fixed value
                // "finished".
                if(getIntent().hasExtra("finished")){
                    loginIntent.putExtra("finished","finished");
                }
                startActivity(loginIntent);
                finish();
            }
        }
    }

    /**
     * Passes the app's version name, the device IMEI and the platform name "android" to
     * AccessBlocking. The camera preview is given as the previous screen, and the next screen is
     * chosen the same way as in runCheckContestAvailable.
     */
    private void runAccessBlocking(){
        Intent previousIntent = new Intent(this,CameraPreviewActivity.class);
        String contestid = SharedPrefs.getPreferenceString(this, "username_contest", "");
        if (contestid.length() > 0) {
            Intent nextIntent = new Intent(this, ContestMainFragmentActivity.class);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                AccessBlocking ac = AccessBlocking.getInstance(this, nextIntent, previousIntent);
                ac.checking("YOUR_ACCESS_BLOCKING_APP_ID", version, TrueAppUtility.getIMEI(this), "android");
                finish();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Intent nextIntent = new Intent(this,LoginContestActivity.class);
            if(getIntent().hasExtra("finished")){
                nextIntent.putExtra("finished","finished");
            }
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                AccessBlocking ac = AccessBlocking.getInstance(this, nextIntent, previousIntent);
                ac.checking("YOUR_ACCESS_BLOCKING_APP_ID", version, TrueAppUtility.getIMEI(this), "android");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onConfirmDialogResult(int requestCode, int resultCode) {

        super.onConfirmDialogResult(requestCode, resultCode);

        // Any answer to the first-launch dialog closes the activity, whatever the resultCode.
        if (requestCode == REQUEST_CURRENT_CONTEST) {
            finish();
        }
    }

    @Override
    protected void cleanUp() {

    }
}

/*
 * Hosts the settings screen, with its work done in SettingsController. The activity passes back
 * presses, connection retries and confirm-dialog answers on to the controller. A back press the
 * controller does not take ends the screen with result code 300.
 */
package com.vellelia.hcamera.activities;

import android.os.Bundle;

import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.controllers.SettingsController;
import com.vellelia.hcamera.utils.Logger;

public class SettingsActivity extends CoreFragmentActivity {
    SettingsController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    @Override
    protected void initController() {
        mController = new SettingsController(this);
    }

    @Override
    protected void initValue() {
        // no value that needs to be initialized
    }

    @Override
    protected void cleanUp() {
        // no cleanup needed
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.onStartLog(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.onStopLog(this);
    }

    @Override
    public void onBackPressed() {
        if (!mController.onBackPressed()) {
            // Only this exit sets 300; finishing from confirm dialog 8 leaves the result unset.
            setResult(300);
            finish();
        }
    }

    @Override
    protected void retry() {
        super.retry();
        // The base retry runs first, then the controller retries its own connection.
        mController.retryConnection();
    }

    @Override
    protected void onConfirmDialogResult(int requestCode, int resultCode) {
        super.onConfirmDialogResult(requestCode, resultCode);
        // Request 8 finishes and request 9 reshows the profile whatever the dialog's resultCode
        // was.
        if (requestCode == 8) {
            finish();
        } else if (requestCode == 9) {
            // Show profile again
            mController.getView().showProfile();
        }
    }

}

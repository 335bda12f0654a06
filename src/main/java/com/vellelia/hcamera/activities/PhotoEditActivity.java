/*
 * Hosts the photo editor, with the editing work delegated to the controller built in
 * initController. The activity pauses the editing surface in onPause and restarts it on every
 * resume except the first. Back presses and sticker or frame results are passed to the controller.
 * Leaving with unsaved edits goes through a confirm dialog with request code 4, whose answer
 * either saves or finishes.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.os.Bundle;

import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.PhotoEditController;
import com.vellelia.hcamera.utils.Logger;

public class PhotoEditActivity extends CoreFragmentActivity {
    private PhotoEditController mController;
    /**
     * Stays false until the first onResume, which only sets it; the surface is restarted only on
     * later resumes, after onPause has paused it.
     */
    private boolean isCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
    }

    @Override
    protected void initController() {
        mController = new PhotoEditController(this);
    }

    @Override
    protected void initValue() {
        // no value that needs to be initialized
    }

    @Override
    protected void cleanUp() {
        mController.cleanUp();
    }

    @Override
    protected void onPause() {
        // let's get rid of the surface for now
        super.onPause();
        // If the controller, its view or the editing view is not there yet, the
        // NullPointerException is swallowed and the pause is skipped.
        try {
            mController.getView().getEditingView().pauseSurface();
        } catch (NullPointerException e) {
        }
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
    protected void onResume() {
        super.onResume();

        if (isCreated) {
            mController.getView().getEditingView().restartSurface();
            mController.getView().enableButtons(true);
        } else {
            isCreated = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance; a true answer means it used the back press itself,
        // so the page stays open.
        if (!mController.onBackPressed()) {
            leaveEditPage();
        }
    }

    @Override
    protected void onConfirmDialogResult(int requestCode, int resultCode) {
        super.onConfirmDialogResult(requestCode, resultCode);
        // Code 4 is the request code leaveEditPage gives showConfirmDialog. Result 111 saves with
        // a null argument, 0 finishes without saving, and any other result leaves the page open.
        if (requestCode == 4) {
            if (resultCode == 111) {
                mController.saveEditedPhoto(null);
            } else if (resultCode == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7) {
            switch (resultCode) {
                case 1001 :
                    mController.refreshStickers();
                    break;
                case 1002 :
                    mController.refreshFrames();
                    break;
                // Case 1003 falls through into default, which only breaks, so nothing runs after
                // leaveEditPage here.
                case 1003 :
                    leaveEditPage();
                default :
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void leaveEditPage() {
      // When the controller reports saved edits, the page finishes at once with no dialog.
      if (!mController.isSaved()) {
          showConfirmDialog(getString(R.string.alert_leaving_edit),
                  getString(R.string.save),
                  getString(R.string.cancel), getString(R.string.discard),
                  4);
      } else {
          finish();
      }
    }


}

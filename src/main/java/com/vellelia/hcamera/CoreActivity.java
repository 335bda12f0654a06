/*
 * Gives plain activities a common lifecycle. onCreate fills the shared screen, locale and session
 * globals through CoreActivityHelper.setUp, and subclasses then call initActivity to build their
 * controller and values. onDestroy runs cleanUp before the platform teardown. Every dialog call
 * goes to one CoreActivityHelper per activity, which holds the open progress dialog, and confirm
 * answers come back through onConfirmDialogResult.
 */
package com.vellelia.hcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the app's plain activities: the controller set-up, the confirm dialog and the progress
 * dialogs.
 */
public abstract class CoreActivity extends Activity {

    /**
     * Built with the activity itself before onCreate runs; the helper only stores it until a
     * dialog is shown. The anonymous listener passes every button press to the overridable
     * onConfirmDialogResult, so subclasses get answers by overriding that method.
     */
    private final CoreActivityHelper helper = new CoreActivityHelper(this,
            new CoreActivityHelper.ListenerDialog() {
                @Override
                public void onConfirmDialogResult(int requestCode, int resultCode) {
                    CoreActivity.this.onConfirmDialogResult(requestCode, resultCode);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before a subclass's own onCreate code that follows its
        // super call, so SharedInfo's screen size and restored token are ready when initActivity
        // runs.
        CoreActivityHelper.setUp(this);
    }

    @Override
    protected void onDestroy() {
        // cleanUp runs before super.onDestroy, while the window and its views still exist.
        cleanUp();
        super.onDestroy();
    }

    /**
     * Creates the controller, then runs initValue. Subclasses call it themselves.
     */
    protected void initActivity() {
        initController();
        initValue();
    }

    protected abstract void initController();

    protected abstract void initValue();

    /** Called from onDestroy. */
    protected abstract void cleanUp();

    /**
     * The answer to showConfirmDialog.
     *
     * @param resultCode positive = 111, negative = -111, neutral = 0
     */
    protected void onConfirmDialogResult(int requestCode, int resultCode) {
    }

    /**
     * A dialog that cannot be cancelled; a null label leaves its button out. The answer goes to
     * {@link #onConfirmDialogResult(int, int)}.
     */
    public void showConfirmDialog(String msg, String positive, String negative, String neutral,
            int requestCode) {
        helper.showConfirmDialog(msg, positive, negative, neutral, requestCode);
    }

    public void showProgressDialog(String title, String message, boolean cancelable) {
        helper.showProgressDialog(title, message, cancelable);
    }

    /** Closes the progress or percentage dialog; may be called from any thread. */
    public void dismissProgressDialog() {
        helper.dismissProgressDialog();
    }

    public void showPercentageProgressDialog(String message, boolean cancelable) {
        helper.showPercentageProgressDialog(message, cancelable);
    }

    public void setPercentageProgressDialog(int percent) {
        helper.setPercentageProgressDialog(percent);
    }

    /** May be called from any thread; a null title keeps the title. */
    public void setProgressDialogText(String title, String message) {
        helper.setProgressDialogText(title, message);
    }

    protected void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

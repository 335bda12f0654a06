/*
 * Gives fragment activities the same lifecycle as CoreActivity: setUp in onCreate, initActivity
 * called by the subclass, and cleanUp before the platform destroys the activity. It adds two
 * preset confirm dialogs that go through showConfirmDialog with fixed request codes. One is an
 * error dialog whose OK answer reaches retry; the other is an offline notice whose answer is left
 * to subclasses.
 */
package com.vellelia.hcamera;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import http.connection.UtilHttpConnection;

/**
 * Base of the app's fragment activities: the controller set-up, the confirm dialog, the progress
 * dialog and the connection checks.
 */
public abstract class CoreFragmentActivity extends FragmentActivity {

    /** Raised by checkInternet when offline. */
    private static final int REQUEST_NO_INTERNET = 250;
    /** Raised by showErrorDialog; its positive answer retries. */
    private static final int REQUEST_ERROR = 9;

    /**
     * Answers reach onConfirmDialogResult, so a subclass that overrides it must call super to keep
     * the retry on the error dialog.
     */
    private final CoreActivityHelper helper = new CoreActivityHelper(this,
            new CoreActivityHelper.ListenerDialog() {
                @Override
                public void onConfirmDialogResult(int requestCode, int resultCode) {
                    CoreFragmentActivity.this.onConfirmDialogResult(requestCode, resultCode);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreActivityHelper.setUp(this);
    }

    @Override
    protected void onDestroy() {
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
     * The answer to showConfirmDialog. A positive answer to the error dialog calls retry.
     *
     * @param resultCode positive = 111, negative = -111, neutral = 0
     */
    protected void onConfirmDialogResult(int requestCode, int resultCode) {
        // Only OK on the error dialog retries. OK gives 111 and Cancel gives -111, and any other
        // request code passes through untouched.
        if (requestCode == REQUEST_ERROR && resultCode == 111) {
            retry();
        }
    }

    /** Tries the failed connection again; raised from the error dialog. */
    protected void retry() {
    }

    /**
     * A dialog that cannot be cancelled; a null label leaves its button out. The answer goes to
     * {@link #onConfirmDialogResult(int, int)}.
     */
    public void showConfirmDialog(String msg, String positive, String negative, String neutral,
            int requestCode) {
        helper.showConfirmDialog(msg, positive, negative, neutral, requestCode);
    }

    /** An error with OK (retry) and Cancel, raised as request 9. */
    public void showErrorDialog(String msg) {
        // OK is the positive button and Cancel the negative one; no neutral button is shown.
        showConfirmDialog(msg, getString(R.string.ok), getString(R.string.cancel), null, REQUEST_ERROR);
    }

    /** When offline, asks to open the wireless settings (request 250). */
    public void checkInternet() {
        // Nothing is shown while connected. The answer comes back as request 250, which the base
        // onConfirmDialogResult does not act on.
        if (!UtilHttpConnection.chkNetworkConnect(this)) {
            showConfirmDialog(getString(R.string.internet_disconnect), getString(R.string.ok),
                    getString(R.string.cancel), null, REQUEST_NO_INTERNET);
        }
    }

    public void showProgressDialog(String title, String message, boolean cancelable) {
        helper.showProgressDialog(title, message, cancelable);
    }

    /** May be called from any thread. */
    public void dismissProgressDialog() {
        helper.dismissProgressDialog();
    }
}

/*
 * Holds the start-up set-up and the dialog handling that both activity bases use. The static setUp
 * fills SharedInfo's global screen size, locale and MyLife session. Each activity owns one
 * instance: confirm dialogs are shown on the calling thread, and every progress-dialog change
 * except the percentage is posted to the UI thread. The single progressDialog field is the only
 * shared state: each show replaces it and closeProgressDialog empties it, after which the percent
 * and text setters do nothing.
 */
package com.vellelia.hcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

/**
 * The start-up set-up, the confirm dialog and the progress dialog that CoreActivity and
 * CoreFragmentActivity share. The dialogs follow SharePhotoController's helpers.
 */
class CoreActivityHelper {

    /**
     * Gets the answer of a confirm dialog: positive = 111, negative = -111, neutral = 0.
     */
    interface ListenerDialog {
        void onConfirmDialogResult(int requestCode, int resultCode);
    }

    private final Activity act;
    private final ListenerDialog listener;
    /**
     * The one open progress or percentage dialog, or null. Only the UI thread touches it, except
     * setPercentageProgressDialog.
     */
    private ProgressDialog progressDialog;

    CoreActivityHelper(Activity act, ListenerDialog listener) {
        this.act = act;
        this.listener = listener;
    }

    /**
     * Starts the image loader once, reads the screen and locale, and restores the MyLife session
     * that SettingsController stored. A restored token is to be checked again (TOKEN_STATUS 2).
     */
    static void setUp(Activity act) {
        // The loader is a process-wide singleton, so only the first activity's start initialises
        // it. The application context keeps it from holding on to this activity.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(act.getApplicationContext()));
        }
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        SharedInfo.SCREEN_WIDTH = metrics.widthPixels;
        SharedInfo.SCREEN_HEIGHT = metrics.heightPixels;
        SharedInfo.SCREEN_DENSITY = metrics.density;
        // Only the language code, such as "en" or "th", with no country.
        SharedInfo.CURRENT_LOCALE = act.getResources().getConfiguration().locale.getLanguage();
        // ACCESS_TOKEN must not be null here. Preferences are read only while no token is in
        // memory, so when another activity starts, a session already held is not replaced by the
        // stored one.
        if (SharedInfo.ACCESS_TOKEN.equals("")) {
            SharedInfo.ACCESS_TOKEN = SharedPrefs.getPreferenceString(act, "access_token", "");
            SharedInfo.SSO_ID = SharedPrefs.getPreferenceString(act, "sso_id", "");
            if (!SharedInfo.ACCESS_TOKEN.equals("")) {
                SharedInfo.TOKEN_STATUS = 2;
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; a null label leaves its button out. Every button
     * reports to the listener.
     */
    void showConfirmDialog(String msg, String positive, String negative, String neutral,
            final int requestCode) {
        // Unlike the progress methods, this is not posted to the UI thread, so callers show it
        // from there. Because the dialog is not cancelable, only a button closes it, so callers
        // pass at least one label.
        AlertDialog.Builder builder = new AlertDialog.Builder(act).setMessage(msg).setCancelable(false);
        if (positive != null) {
            builder.setPositiveButton(positive, answer(requestCode, 111));
        }
        if (negative != null) {
            builder.setNegativeButton(negative, answer(requestCode, -111));
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, answer(requestCode, 0));
        }
        builder.create().show();
    }

    private DialogInterface.OnClickListener answer(final int requestCode, final int resultCode) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener hears the answer before cancel closes the dialog.
                listener.onConfirmDialogResult(requestCode, resultCode);
                dialog.cancel();
            }
        };
    }

    void showProgressDialog(final String title, final String message, final boolean cancelable) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closes any dialog still showing, so repeated calls leave one dialog on
                    // screen. Exceptions, such as a BadTokenException when the activity's window
                    // is gone, are printed and dropped.
                    closeProgressDialog();
                    progressDialog = ProgressDialog.show(act, title, message, true, cancelable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A horizontal dialog running from 0 to 100.
     */
    void showPercentageProgressDialog(final String message, final boolean cancelable) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    closeProgressDialog();
                    progressDialog = new ProgressDialog(act);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // With a maximum of 100, the value given to setPercentageProgressDialog reads
                    // directly as a percentage; for example, 45 fills 45 of 100.
                    progressDialog.setMax(100);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and sets the dialog directly. A value set before a posted show
     * has run goes to the previous dialog, or is dropped when there is none.
     */
    void setPercentageProgressDialog(int percent) {
        if (progressDialog != null) {
            progressDialog.setProgress(percent);
        }
    }

    /**
     * May be called from any thread. A null title keeps the title.
     */
    void setProgressDialogText(final String title, final String message) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted block, so text for a dialog dismissed in the meantime
                // is dropped.
                if (progressDialog != null) {
                    if (title != null) {
                        progressDialog.setTitle(title);
                    }
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    /**
     * May be called from any thread.
     */
    void dismissProgressDialog() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    closeProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void closeProgressDialog() {
        // The dialog is dismissed only while showing, but the field is cleared either way, so a
        // dialog the user cancelled is forgotten too.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}

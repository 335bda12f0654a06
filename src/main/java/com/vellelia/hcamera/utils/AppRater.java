/*
 * Shows a rate-the-app dialog on every seventh launch, counted in preferences, until the user
 * rates or declines for good. appLaunched bumps the stored count and, once it reaches
 * LAUNCHES_UNTIL_PROMPT, resets it and calls showRateDialog. Both dialog choices that end the
 * prompts set the same don't-show flag, which appLaunched checks first.
 */
package com.vellelia.hcamera.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.vellelia.hcamera.R;

/**
 * Asks the user to rate the app in the store once it has been launched often enough.
 */
public class AppRater {

	private static final String PREF_LAUNCH_COUNT = "apprater_launch_count";
	private static final String PREF_DONT_SHOW_AGAIN = "apprater_dont_show_again";
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts a launch. On the seventh the count starts again at 0 and the prompt shows, until the
	 * user rates the app or declines for good.
	 * 
	 * @param ctx the launching activity, which shows the dialog
	 * @param appName the name in the prompt
	 */
	public static void appLaunched(final Context ctx, String appName) {
		if (SharedPrefs.getPreferenceBoolean(ctx, PREF_DONT_SHOW_AGAIN, false)) {
			return;
		}
		// Example: a stored 6 becomes 7, which reaches the limit, so the dialog shows and 0 is
		// saved; the next prompt needs seven more launches.
		int launch_count = SharedPrefs.getPreferenceInt(ctx, PREF_LAUNCH_COUNT, 0) + 1;
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			launch_count = 0;
			showRateDialog(ctx, appName);
		}
		SharedPrefs.setPreference(ctx, PREF_LAUNCH_COUNT, launch_count);
	}

	private static void showRateDialog(final Context ctx, String appName) {
		// Not cancelable, so the dialog closes only through a button; Later has no listener, so
		// the count simply runs on toward the next prompt.
		new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.rate_app, appName))
				.setMessage(ctx.getString(R.string.rate_app_message, appName))
				.setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.rate_app, appName), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is set before opening the store, so the prompt stops even when
						// no store app can take the link.
						SharedPrefs.setPreference(ctx, PREF_DONT_SHOW_AGAIN, true);
						try {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + ctx.getPackageName())));
						} catch (ActivityNotFoundException e) {
							// no store app on this device
						}
					}
				})
				.setNeutralButton(R.string.rate_app_later, null)
				.setNegativeButton(R.string.rate_app_never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPrefs.setPreference(ctx, PREF_DONT_SHOW_AGAIN, true);
					}
				}).show();
	}
}

/*
 * Shows a notice dialog when the activity was started from the launcher, then reports the activity
 * to ActivityTracker. A launch counts if the intent has the launcher category or, failing that,
 * the main action. The notice appears only while a boolean in the default shared preferences is
 * false, and this method only reads that flag.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.MovementMethod;
import android.widget.TextView;

public final class ActivityTheme {
	public static void showLaunchNotice(Activity activity) {
		do {
			if (activity == null)
				break;
			boolean launcher = false;
			Intent intent;
			// An activity with no intent counts as not launched from the launcher, so no notice
			// appears.
			if (activity != null && (intent = activity.getIntent()) != null) {
				boolean hasCategory = intent
						.hasCategory(Intent.CATEGORY_LAUNCHER);

				launcher = hasCategory;

				if (!hasCategory) {
					String action = intent.getAction();
					if (action != null) {
						launcher = action.equals(Intent.ACTION_MAIN);
					}
				}
			}
			if (launcher) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(activity);
				String launchNoticeShownKey = "launch_notice_shown";
				// The flag defaults to false, so on a fresh install the dialog is shown.
				boolean launchNoticeShown = settings.getBoolean(
						launchNoticeShownKey, false);
				if (!launchNoticeShown) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity)
							.setTitle(R.string.launch_notice_title)
							.setMessage(
									Html.fromHtml(activity
											.getString(R.string.launch_notice_text)))
							.setCancelable(false);
					
					builder.setIcon(R.drawable.ic_launcher_icon);
					
					builder.setPositiveButton(android.R.string.ok,
							new OkClickListener(activity));
					AlertDialog dialog = builder.show();
					if (dialog != null) {
						// The message view is looked up after show(), and its movement method
						// makes links in the HTML text tappable.
						TextView view = ((TextView) dialog
								.findViewById(android.R.id.message));
						if (view != null) {
							String failureMessage = activity
									.getString(R.string.failed_to_open_url);
							LinkMovementHelper.getInstance();
							MovementMethod method = LinkMovementHelper
									.getMovementMethod(failureMessage);
							view.setMovementMethod(method);
						}
					}
				}
			}
			// This call runs for every non-null activity, whether or not the notice was shown.
			ActivityTracker.activityCreated(activity);
		} while (false);
	}
}

/*
 * Decides whether the screen counts as large by comparing its pixel height with 500. An activity
 * supplies its default display's metrics. Any other context uses its resources' metrics, or empty
 * metrics when it has no resources.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public final class ScreenSizes {
	public static boolean isLargeScreen(Context context) {
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		if (context != null) {
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;

				final Display display = activity.getWindowManager()
						.getDefaultDisplay();
				display.getMetrics(mDisplayMetrics);
			} else {
				Resources resources = context.getResources();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				if (resources != null) {
					displayMetrics = resources.getDisplayMetrics();
				}

				mDisplayMetrics = displayMetrics;
			}
		}
		// Without a context or metrics the screen counts as large
		boolean result = true;
		if (context != null && mDisplayMetrics != null) {
			// The comparison is strict, so a 500-pixel-high screen is small and one of 501 pixels
			// is large. Empty metrics have a height of 0 and so count as small.
			result = mDisplayMetrics.heightPixels > 500;
		}
		return result;
	}
}

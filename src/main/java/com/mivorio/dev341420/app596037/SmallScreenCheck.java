/*
 * Negates the large-screen test, so a null context counts as not small.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;

public final class SmallScreenCheck {
	public static boolean isSmallScreen(Context context) {
		return !ScreenSizes.isLargeScreen(context);
	}
}

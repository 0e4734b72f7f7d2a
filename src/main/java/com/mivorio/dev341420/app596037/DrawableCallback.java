/*
 * Receives an icon drawable once the icon loader has finished loading it.
 */
package com.mivorio.dev341420.app596037;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
	void onLoaded(Drawable drawable);
}

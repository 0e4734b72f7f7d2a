/*
 * Declares two callbacks: one binds a view with its activity, one releases.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.view.View;

public interface ViewCallback {
	void release();
	void bindView(Activity activity, View view);
}

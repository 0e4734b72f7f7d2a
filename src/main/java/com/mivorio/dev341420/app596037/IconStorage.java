/*
 * Drawable cache keyed by icon index, checked before the loader reads resources.
 */
package com.mivorio.dev341420.app596037;

import android.graphics.drawable.Drawable;

public interface IconStorage {
	Drawable get(int iconId);
	
	void put(int iconId, Drawable drawable);
	
	boolean contains(int iconId);
}

/*
 * Applies a loaded drawable to an ImageView only while the view still exists and its tag equals
 * this target's Integer. The view is held by a soft reference, so a pending load does not keep it
 * alive.
 */
package com.mivorio.dev341420.app596037;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewDrawableTarget implements DrawableCallback {
	private final SoftReference viewRef;
	private final int tagId;
	
	public ImageViewDrawableTarget(ImageView target, int tagId) {
		this.viewRef = new SoftReference(target);
		this.tagId = tagId;
	}
	
	@Override
	public final void onLoaded(Drawable drawable) {
		//Declare variables
		final SoftReference ref;
		ref = this.viewRef;
		Object view = ref.get();
		
		if (view != null) {
			final ImageView iv;
			iv = (ImageView) view;
			Object tag = iv.getTag();
			
			// Clearing the tag makes a second delivery for the same id skip the view.
			if ((tag != null) && (tag instanceof Integer) && ((Integer) tag).intValue() == tagId) {
				//Update tag
				iv.setTag(null);
				
				//Apply source
				iv.setImageDrawable(drawable);
			}
		}
	}
}

/*
 * Swaps a view in its parent for one freshly inflated from a layout resource, keeping the same
 * child index.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {
	public static View replaceWithLayout(View i_pInputView, int i_nResourceId) {
		View result = null;
		do {
			if (i_pInputView == null)
				break;
			Context context = i_pInputView.getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater == null)
				break;
			ViewGroup parentView = (ViewGroup) i_pInputView.getParent();
			if (parentView == null)
				break;
			// The index is read before removal so the replacement lands in the old slot. With no
			// inflater or no parent, the method returns null and nothing changes.
			int index = parentView.indexOfChild(i_pInputView);
			parentView.removeView(i_pInputView);
			// Passing the parent with attachToRoot false gives the new view the parent's layout
			// params without adding it, so addView adds it only once.
			View replacement = inflater.inflate(i_nResourceId, parentView,
					false);
			parentView.addView(replacement, index);
			result = replacement;
		} while (false);
		return result;
	}
}

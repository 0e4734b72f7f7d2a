/*
 * Wraps an activity start in a Runnable so the start can run later, with the context and intent
 * fixed at construction.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.Intent;

public final class DeferredStart implements Runnable {
	private final Context context;
	private final Intent intent;
	
	public DeferredStart(Context _context, Intent _intent) {
		context = _context;
		intent = _intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}

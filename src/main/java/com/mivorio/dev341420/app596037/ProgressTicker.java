package com.mivorio.dev341420.app596037;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop(). The screens use it to
 * blink their progress views.
 */
public final class ProgressTicker {
	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			runnable.run();
			if (running) handler.postDelayed(this, PERIOD);
		}
	};

	public ProgressTicker(Runnable r) {
		runnable = r;
	}

	//Begin the periodic runs; a second start does nothing
	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, PERIOD);
	}

	//Cancel the periodic runs
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

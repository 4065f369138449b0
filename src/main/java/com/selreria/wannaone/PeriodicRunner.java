/*
 * Posts a tick to a main-looper Handler. The tick runs the task and reposts itself only while
 * running is true. The first run comes one period after start, not at once.
 */
package com.selreria.wannaone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop.
 */
public class PeriodicRunner {

	static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// The flag is checked after the task runs, so a task that calls stop prevents its own
			// next run.
			if (running) handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public PeriodicRunner(Runnable task) {
		this.task = task;
	}

	/** Starts the runs; a runner already started goes on as it is. */
	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}

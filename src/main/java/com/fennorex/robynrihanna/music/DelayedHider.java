package com.fennorex.robynrihanna.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis while running is set. The caller starts it by posting runnable
 * with delayMillis and setting running; restart() stops it.
 */
public class DelayedHider {
	// fields
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public long delayMillis = 500;

	/**
	 * Constructor
	 */
	public DelayedHider(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					// Reposts itself only while running; clearing running ends the chain after the
					// current run.
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}

	// stops the runs; the next start begins afresh
	public void restart() {
		// Removing the pending post means no run follows the restart.
		handler.removeCallbacks(runnable);
		running = false;
	}
}

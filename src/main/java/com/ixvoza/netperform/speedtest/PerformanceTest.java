package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Base of a performance test that runs as a sequence of steps. Every message the running test
 * sends moves it on to its next step until it is cancelled.
 */
public abstract class PerformanceTest implements Handler.Callback {

	private final Context context;
	private final SpeedTestListener listener;
	/**
	 * Never reset, so one test object runs through its steps once.
	 */
	private boolean started;
	/**
	 * Never reset; after a cancel every later message is dropped.
	 */
	private boolean cancelled;

	protected PerformanceTest(Context context, SpeedTestListener listener) {
		this.context = context;
		this.listener = listener;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Cancels the test; later messages no longer move it on. Whether it had started stays as it
	 * was, so a subclass can still tell a started run that needs stopping.
	 */
	public void a() {
		cancelled = true;
	}

	/**
	 * Reports that the test will not be started.
	 */
	protected void a(SpeedTestListener.SkipReason reason) {
		if (listener != null) {
			listener.onSpeedTestDidNotStart(reason);
		}
	}

	/**
	 * Runs the next step; the first call marks the test as started.
	 */
	protected void b() {
		started = true;
	}

	/**
	 * @return true once the first step has run.
	 */
	protected boolean d() {
		return started;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves the message unhandled, so a cancelled test never reaches b().
		if (cancelled) {
			return false;
		}
		// Subclasses override b() and call super.b() on the first step, which makes d() true.
		b();
		return true;
	}
}

package com.tm.ims;

import android.os.SystemClock;

import com.tm.system.api.TimeSource;

import java.util.Date;

/**
 * The platform clocks. getElapsedRealtimeNanos is read in nanoseconds of elapsed realtime; its callers
 * divide time spans by 1e6.
 */
public class ClockSource implements TimeSource {

	ClockSource() {
	}

	@Override
	public long getUptimeMillis() {
		return SystemClock.uptimeMillis();
	}

	@Override
	public long getElapsedMillis() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public long getElapsedRealtimeNanos() {
		return SystemClock.elapsedRealtimeNanos();
	}

	@Override
	public Date getCurrentDate() {
		return new Date(System.currentTimeMillis());
	}
}

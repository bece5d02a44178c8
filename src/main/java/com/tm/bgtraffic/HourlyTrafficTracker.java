/*
 * Accumulates mobile-data bytes per hour of day, keyed by the serving data cell state, and renders
 * them as a bracketed text report. Cell callbacks keep currentKey in step with the data cell and
 * roaming flag. update books the mobile rx/tx growth since the previous call into the current
 * hour. When the day of year changes, the previous day's map is pushed onto a stack. writeReport
 * emits the current day first and then each stacked day, choosing for every hour the cell key with
 * the largest totals. It clears both afterwards.
 */
package com.tm.bgtraffic;

import android.net.TrafficStats;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.listeners.CellListener;
import com.tm.monitoring.Monitor;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.consent.CellState;
import com.tm.timeutil.DateUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

public class HourlyTrafficTracker implements CellListener {

	/**
	 * Totals for the current day: each cell state maps to totals indexed by hour of day, 0 to 23.
	 */
	private HashMap<CellState, SparseArray<TrafficTotals>> hourlyStats = new HashMap<>();
	/**
	 * Finished days, each tagged with the lastCheck time at rotation; writeReport pops them all.
	 */
	private Stack<Pair<Long, HashMap<CellState, SparseArray<TrafficTotals>>>> snapshots = new Stack<>();

	private GregorianCalendar now = new GregorianCalendar();
	private GregorianCalendar lastCheck = new GregorianCalendar();

	/**
	 * Baselines are read at construction, so the first update counts only traffic since then.
	 */
	private long lastRxBytes = TrafficStats.getMobileRxBytes();
	private long lastTxBytes = TrafficStats.getMobileTxBytes();

	/**
	 * currentKey is mutated in place by onCellLocationChanged, which is why getStatsFor stores a
	 * separate copy as the map key.
	 */
	private CellState currentKey = new CellState();

	public HourlyTrafficTracker() {
		Monitor.getInstance().getListenerRegistry().register(this);
	}

	@Override
	public void onCellLocationChanged(CellLocationInfo cellInfo, int level) {
		try {
			if (cellInfo.hasServiceType(CellEvent.CellEventType.DATA)) {
				boolean mobileFlag = NetworkUtil.isSimRoaming();
				currentKey.update(cellInfo, mobileFlag);
			}
		} catch (Exception ex) {
			Monitor.logError(ex);
		}
	}

	@Override
	public void onSignalStrengthChanged(CellSignalInfo signal, int level) {
	}

	public void update() {
		try {
			// Deltas are taken since the previous update and booked to the hour of the current
			// wall-clock time.
			long rxDelta = TrafficStats.getMobileRxBytes() - lastRxBytes;
			long txDelta = TrafficStats.getMobileTxBytes() - lastTxBytes;

			now.setTimeInMillis(SystemStats.getCurrentTimeMillis());

			// lastCheck advances only when traffic is booked, so rotation compares against the
			// last day that saw traffic. For example, traffic last booked at 23:50 on day 100 and
			// next seen at 00:10 on day 101 snapshots day 100, then books into hour 0.
			if (rxDelta > 0 || txDelta > 0) {
				rotateDayIfNeeded();

				SparseArray<TrafficTotals> traffic = getStatsFor(currentKey);

				int key = now.get(Calendar.HOUR_OF_DAY);
				TrafficTotals totals = traffic.get(key);

				if (totals == null) {
					totals = new TrafficTotals();
					traffic.put(key, totals);
				}

				totals.rxBytes += rxDelta;
				totals.txBytes += txDelta;

				lastCheck.setTimeInMillis(now.getTimeInMillis());
			}

			lastRxBytes = TrafficStats.getMobileRxBytes();
			lastTxBytes = TrafficStats.getMobileTxBytes();
		} catch (Exception ex) {
			Monitor.logError(ex);
		}
	}

	public void writeReport(StringBuilder report) {
		if (report == null || hourlyStats.size() == 0) {
			return;
		}

		// Layout: "BGCT{v{3}" opens the report, each day is an "e{dt{time}...}" entry, and the
		// final "}" closes it.
		report.append("BGCT{v{3}");
		report.append("e{");
		report.append("dt{");
		report.append(DateUtil.formatTimestamp(SystemStats.getCurrentTimeMillis()));
		report.append("}");

		appendHourly(report, hourlyStats);

		report.append("}");

		// Stacked days come out newest first because the stack is popped.
		while (!snapshots.isEmpty()) {
			Pair<Long, HashMap<CellState, SparseArray<TrafficTotals>>> snapshot = snapshots
					.pop();
			report.append("e{");
			report.append("dt{");
			report.append(DateUtil.formatTimestamp(snapshot.first));
			report.append("}");

			appendHourly(report, snapshot.second);

			report.append("}");
		}

		report.append("}");

		// Only the current day needs clearing here, because the loop above has already emptied the
		// stack.
		hourlyStats.clear();
	}

	private void rotateDayIfNeeded() {
		if (now.get(Calendar.DAY_OF_YEAR) != lastCheck.get(Calendar.DAY_OF_YEAR)) {
			Pair<Long, HashMap<CellState, SparseArray<TrafficTotals>>> snapshot = new Pair<>(
					lastCheck.getTimeInMillis(), hourlyStats);
			snapshots.push(snapshot);

			hourlyStats = new HashMap<>();
		}
	}

	private SparseArray<TrafficTotals> getStatsFor(CellState keyState) {
		SparseArray<TrafficTotals> map = hourlyStats.get(keyState);

		if (map != null) {
			return map;
		} else {
			CellState key = new CellState();
			key.copyFrom(keyState);

			map = new SparseArray<>();
			hourlyStats.put(key, map);

			return map;
		}
	}

	private void appendHourly(StringBuilder report,
			HashMap<CellState, SparseArray<TrafficTotals>> stats) {
		// For each hour, the first key with totals seeds the maximum, and a later key replaces it
		// only when its totals exceed it. An hour with no totals under any key is omitted, and an
		// emitted hour looks like "e{h{14}t{rx#tx}c{key}}".
		for (int i = 0; i < 24; i++) {
			TrafficTotals maxTotals = null;
			CellState maxKey = null;

			for (CellState key : stats.keySet()) {
				TrafficTotals totals = stats.get(key).get(i);

				if (maxTotals == null && totals != null) {
					maxTotals = totals;
					maxKey = key;
				} else if (totals != null && totals.exceeds(maxTotals)) {
					maxTotals = totals;
					maxKey = key;
				}
			}

			if (maxTotals != null && maxKey != null) {
				report.append("e{");
				report.append("h{");
				report.append(i);
				report.append("}");
				report.append("t{");
				report.append(maxTotals.rxBytes);
				report.append("#");
				report.append(maxTotals.txBytes);
				report.append("}");
				report.append("c{");
				report.append(maxKey.toString());
				report.append("}");
				report.append("}");
			}
		}
	}
}

package com.tm.monitoring.telephony.calllog;

import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The radio log entries of one call window, as RilLogTrace.getSnapshot takes them: alerting and
 * connect times, and the disconnect and call fail causes by time.
 */
public class IdListReport {
	private final List<Long> ratChanges;
	private final List<Long> connectTimes;
	private final Map<Long, String> disconnectCauses;
	private final Map<Long, String> callFailCauses;

	public IdListReport(ArrayList<Long> ratChanges, ArrayList<Long> connectTimes,
			HashMap<Long, String> disconnectCauses, HashMap<Long, String> callFailCauses) {
		// The lists and maps are kept as given, not copied. The lists are sorted in place, so the
		// caller's lists are reordered too, and they may hold no null, which the sort cannot
		// compare.
		this.ratChanges = ratChanges;
		this.connectTimes = connectTimes;
		this.disconnectCauses = disconnectCauses;
		this.callFailCauses = callFailCauses;
		// The snapshot is built from sets, so the times are put in order here.
		Collections.sort(this.ratChanges);
		Collections.sort(this.connectTimes);
	}

	/**
	 * The first alerting time of the window, or -1 when there is none.
	 */
	public long minPrimaryId() {
		// After the sort, the first element is the smallest time.
		return ratChanges.isEmpty() ? -1 : ratChanges.get(0);
	}

	/**
	 * The first connect time of the window, or -1 when there is none.
	 */
	public long minSecondaryId() {
		return connectTimes.isEmpty() ? -1 : connectTimes.get(0);
	}

	/**
	 * Appends the entries in the tags RilLogTrace uses for its own record.
	 */
	public void appendTo(StringBuilder sb) {
		sb.append("RL{");
		// All rat tags come before all rct tags, each group in time order.
		for (Long item : ratChanges) {
			sb.append("rat{");
			sb.append(DateUtil.formatTimestamp(item));
			sb.append("}");
		}
		for (Long item : connectTimes) {
			sb.append("rct{");
			sb.append(DateUtil.formatTimestamp(item));
			sb.append("}");
		}
		appendCauses(sb, "rdc{", disconnectCauses);
		appendCauses(sb, "rfc{", callFailCauses);
		sb.append("}");
	}

	private static void appendCauses(StringBuilder sb, String tag, Map<Long, String> causes) {
		// Copied into a TreeMap for time order, so the map may hold no null key. Causes with a
		// null value are left out.
		for (Map.Entry<Long, String> entry : new TreeMap<>(causes).entrySet()) {
			if (entry.getValue() != null) {
				// A disconnect cause "X{1}" at time t gives rdc{t|X1}.
				sb.append(tag);
				sb.append(DateUtil.formatTimestamp(entry.getKey()));
				sb.append("|");
				// Braces delimit records in the output, so they are removed from the cause.
				sb.append(entry.getValue().replace("{", "").replace("}", ""));
				sb.append("}");
			}
		}
	}
}

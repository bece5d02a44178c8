/*
 * Turns call session records into TrafficRecord samples, and the platform SDK version decides
 * which of two paths is used. The newer path expands each call's serving-cell entry, or the call's
 * own start, duration and phase, plus its inner history entries through expandEvent, giving up to
 * two records per event. The older path keeps only calls strictly inside a time window and sums
 * counts, durations and suppressed calls into per-day sets of six records. Both paths end in
 * filterNonEmpty, so only records with a positive value and timestamp come out, in the order they
 * were built.
 */
package com.tm.monitoring.usage;

import com.tm.ims.ServiceRegistry;
import com.tm.monitoring.TrafficRecord;
import com.tm.monitoring.calllog.CallLogEntry;
import com.tm.monitoring.calllog.CallSessionRecord;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SampleBuilder {
    SampleBuilder() {
    }

    /**
     * Only the legacy path uses from and to; on SDK 16 and above records are not filtered by time
     * at all.
     */
    TrafficRecord[] buildSamples(CallSessionRecord[] cr, long from, long to) {
        return ServiceRegistry.getSdkVersion() >= 16 ? this.buildSamplesModern(cr) : this.buildSamplesLegacy(cr, from, to);
    }

    /**
     * Expects a non-null array; null elements are skipped. Output follows input order: a call's
     * main event comes before its history events, which follow in ascending key order from the
     * TreeMap.
     */
    TrafficRecord[] buildSamplesModern(CallSessionRecord[] records) {
        ArrayList<TrafficRecord> result = new ArrayList();
        CallSessionRecord[] all = records;
        int count = records.length;

        for (int i = 0; i < count; ++i) {
            CallSessionRecord r = all[i];
            if (r != null) {
                CallLogEntry e = r.getServingCell();
                int type;
                long start;
                int dur;
                // Without a serving-cell entry, the call's own start, duration and phase describe
                // the event.
                if (e == null) {
                    start = r.getCallStart();
                    dur = r.getDurationSeconds();
                    type = r.getPhase();
                } else {
                    start = e.getDate();
                    dur = e.getDuration();
                    type = e.getCallType();
                    // Call types above 7 are replaced by the call's phase; expandEvent still emits
                    // records only for types 1, 2 and 3.
                    if (type > 7) {
                        type = r.getPhase();
                    }
                }

                // Events with no duration or no start time produce nothing, e.g. a type 1 call
                // with dur 0 is dropped.
                if (dur > 0 && start > 0L) {
                    result.addAll(this.expandEvent(start, dur, type));
                }

                // Intermediate history entries only; the first and last are dropped.
                TreeMap<Long, CallLogEntry> hist = r.getHistory() == null ? null : new TreeMap<Long, CallLogEntry>(r.getHistory());
                // Needs at least three entries, so at least one remains after trimming; the polls
                // modify a copy of the call's map.
                if (hist != null && !hist.isEmpty() && hist.size() > 2) {
                    hist.pollFirstEntry();
                    hist.pollLastEntry();
                    Iterator entries = hist.entrySet().iterator();

                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        CallLogEntry ce = (CallLogEntry) entry.getValue();
                        // History entries must pass the same duration and date checks as the main
                        // event, and null values are skipped.
                        if (ce != null && ce.getDuration() > 0 && ce.getDate() > 0L) {
                            result.addAll(this.expandEvent(ce.getDate(), ce.getDuration(), ce.getCallType()));
                        }
                    }
                }
            }
        }

        // An empty input, or one where nothing qualifies, yields a zero-length array rather than
        // null.
        TrafficRecord[] samples = new TrafficRecord[result.size()];
        result.toArray(samples);
        return samples;
    }

    /**
     * Maps one event to records that all carry cal as their timestamp. Type 1 gives a count record
     * built with (0, 1) and incremented by one, plus a duration record built with (1, 1) holding
     * dur; type 2 does the same with 0 as the second argument; type 3 gives one record built with
     * (2, 1), incremented by one; any other type gives none. For example, type 2 with dur 45
     * yields a count record and a duration record of 45.
     */
    List<TrafficRecord> expandEvent(long cal, int dur, int type) {
        ArrayList<TrafficRecord> ret = new ArrayList();

        try {
            TrafficRecord b1;
            TrafficRecord b2;
            TrafficRecord b3;
            if (type == 1) {
                b1 = new TrafficRecord(0, 1);
                ++b1.value;
                b2 = new TrafficRecord(1, 1);
                b2.value = dur;
                b3 = null;
            } else if (type == 2) {
                b1 = new TrafficRecord(0, 0);
                ++b1.value;
                b2 = new TrafficRecord(1, 0);
                b2.value = dur;
                b3 = null;
            } else if (type == 3) {
                b1 = null;
                b2 = null;
                b3 = new TrafficRecord(2, 1);
                ++b3.value;
            } else {
                b1 = null;
                b2 = null;
                b3 = null;
            }

            if (b1 != null) {
                b1.setTimestamp(cal);
                ret.add(b1);
            }

            if (b2 != null) {
                b2.setTimestamp(cal);
                ret.add(b2);
            }

            if (b3 != null) {
                b3.setTimestamp(cal);
                ret.add(b3);
            }
        } catch (Exception ignored) {
        }

        // The filter drops, for example, a duration record when dur is not positive, or every
        // record when cal is 0 or less.
        return this.filterNonEmpty(ret);
    }

    // Groups calls into a fresh set of six records whenever a new day starts.
    TrafficRecord[] buildSamplesLegacy(CallSessionRecord[] cr, long from, long to) {
        // An empty input returns this zero-length array before any records are created.
        TrafficRecord[] result = new TrafficRecord[0];
        if (cr.length == 0) {
            return result;
        } else {
            ArrayList<TrafficRecord> temp = new ArrayList();
            // This first set of six is used only until the first in-window call changes lastDay
            // from 0. For any call whose day start is non-zero, the set is replaced without being
            // touched, and filterNonEmpty later keeps it only if its records already have a
            // positive value and timestamp.
            TrafficRecord preCount = new TrafficRecord(0, 1);
            TrafficRecord preDuration = new TrafficRecord(1, 1);
            TrafficRecord preSuppressed = new TrafficRecord(2, 1);
            TrafficRecord inCount = new TrafficRecord(0, 0);
            TrafficRecord inDuration = new TrafficRecord(1, 0);
            TrafficRecord inSuppressed = new TrafficRecord(2, 0);
            temp.add(preCount);
            temp.add(preDuration);
            temp.add(preSuppressed);
            temp.add(inCount);
            temp.add(inDuration);
            temp.add(inSuppressed);
            long lastDay = 0L;
            CallSessionRecord[] all = cr;
            int count = cr.length;

            for (int i = 0; i < count; ++i) {
                CallSessionRecord record = all[i];
                long callTime = record.getInCallStart();
                // Both bounds are exclusive: a call exactly at from or at to is skipped and never
                // starts a new day set.
                if (from < callTime && callTime < to) {
                    long day = DateUtil.getStartOfDay(callTime);
                    // A new set starts only when the day differs from the previous in-window
                    // call's day. Two calls from the same day separated by a call from another day
                    // therefore land in separate sets.
                    if (lastDay != day) {
                        lastDay = day;
                        preCount = new TrafficRecord(0, 1);
                        preDuration = new TrafficRecord(1, 1);
                        preSuppressed = new TrafficRecord(2, 1);
                        inCount = new TrafficRecord(0, 0);
                        inDuration = new TrafficRecord(1, 0);
                        inSuppressed = new TrafficRecord(2, 0);
                        temp.add(preCount);
                        temp.add(preDuration);
                        temp.add(preSuppressed);
                        temp.add(inCount);
                        temp.add(inDuration);
                        temp.add(inSuppressed);
                    }

                    // The serving-cell count is taken as the duration; only a count of 0 falls
                    // back to getDurationSeconds.
                    int duration = record.getServingCellCount();
                    if (duration == 0) {
                        duration = record.getDurationSeconds();
                    }

                    boolean sup = record.isSuppressed();
                    // A pre-call takes precedence over a direct in-call. Calls that are neither,
                    // or have a duration of 0 or less, add nothing, though they may already have
                    // started a new day set.
                    if (record.hasPreCall() && duration > 0) {
                        ++preCount.value;
                        preDuration.value += duration;
                        if (sup) {
                            ++preSuppressed.value;
                        }

                        // A set's timestamps end up as the time of the last call added to it.
                        preCount.timestamp = callTime;
                        preDuration.timestamp = callTime;
                        preSuppressed.timestamp = callTime;
                    } else if (record.isDirectInCall() && duration > 0) {
                        ++inCount.value;
                        inDuration.value += duration;
                        if (sup) {
                            ++inSuppressed.value;
                        }

                        inCount.timestamp = callTime;
                        inDuration.timestamp = callTime;
                        inSuppressed.timestamp = callTime;
                    }
                }
            }

            // Only records with a positive value and timestamp survive, in the order their sets
            // were created.
            ArrayList<TrafficRecord> temp1 = this.filterNonEmpty(temp);
            result = new TrafficRecord[temp1.size()];
            temp1.toArray(result);
            return result;
        }
    }

    /**
     * Returns a new list in the same order as temp; the input list is not changed.
     */
    private ArrayList<TrafficRecord> filterNonEmpty(ArrayList<TrafficRecord> temp) {
        ArrayList<TrafficRecord> result = new ArrayList();
        Iterator iterator = temp.iterator();

        while (iterator.hasNext()) {
            TrafficRecord r = (TrafficRecord) iterator.next();
            if (r.value > 0 && r.timestamp > 0L) {
                result.add(r);
            }
        }

        return result;
    }
}

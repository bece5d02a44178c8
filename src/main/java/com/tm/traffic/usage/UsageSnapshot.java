package com.tm.traffic.usage;

import com.tm.connectivity.SystemStats;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Traffic snapshot holding RX/TX byte counts, timestamps and the
 * roaming, mobile and tracked state flags.
 */
public class UsageSnapshot {
    /**
     * Set only by the full constructor and copied by copy(); the zero-traffic constructor leaves
     * it false.
     */
    boolean initialized = false;

    long timestamp;
    long lastTimestamp;

    long rxBytes;
    long endTime;
    long txBytes;
    long windowSize;

    long savedRxBytes;
    long savedTxBytes;
    boolean active;

    long sessionCount;
    boolean displayOnWhileActive;
    boolean mobile;
    boolean roaming;
    boolean tracked;

    int carryCount;

    private UsageSnapshot() {
    }

    /**
     * Build an active snapshot.
     *
     * @param timestamp     start timestamp
     * @param lastTimestamp last timestamp
     * @param rx            rx bytes
     * @param endTime       end time
     * @param tx            tx bytes
     * @param windowSize    window size
     * @param stateCode     state flags, encoded as returned by {@link #getStateCode()}
     * @param sessionCount  session count
     * @param carryCount    carry count
     * @param displayOn     display state
     */
    public UsageSnapshot(long timestamp, long lastTimestamp, long rx, long endTime, long tx, long windowSize, int stateCode, long sessionCount, int carryCount, boolean displayOn) {
        this.timestamp = timestamp;

        this.lastTimestamp = lastTimestamp;
        this.rxBytes = rx;
        this.endTime = endTime;
        this.txBytes = tx;
        this.windowSize = windowSize;
        this.savedRxBytes = 0L;
        this.savedTxBytes = 0L;
        this.active = true;
        this.sessionCount = sessionCount;
        this.carryCount = carryCount;
        this.displayOnWhileActive = displayOn;
        // Inverse of getStateCode() for codes 0 to 7; any other code sets all three flags to true,
        // which getStateCode() then reports as 6.
        switch (stateCode) {
            case 0:
                this.roaming = false;
                this.mobile = true;
                this.tracked = false;
                break;
            case 1:
                this.roaming = false;
                this.mobile = false;
                this.tracked = false;
                break;
            case 2:
                this.roaming = true;
                this.mobile = true;
                this.tracked = false;
                break;
            case 3:
                this.roaming = true;
                this.mobile = false;
                this.tracked = false;
                break;
            case 4:
                this.roaming = false;
                this.mobile = true;
                this.tracked = true;
                break;
            case 5:
                this.roaming = false;
                this.mobile = false;
                this.tracked = true;
                break;
            case 6:
                this.roaming = true;
                this.mobile = true;
                this.tracked = true;
                break;
            case 7:
                this.roaming = true;
                this.mobile = false;
                this.tracked = true;
                break;
            default:
                this.roaming = true;
                this.mobile = true;
                this.tracked = true;
                break;
        }
        this.initialized = true;
    }

    /**
     * Construct a zero-traffic snapshot.
     */
    public UsageSnapshot(long startTime, long endTime, long currentBoot, boolean roaming, boolean mobile) {
        // lastTimestamp starts equal to timestamp, so the snapshot covers a single instant until
        // merge() moves lastTimestamp forward.
        this.timestamp = startTime;
        this.lastTimestamp = this.timestamp;
        this.txBytes = 0L;
        this.rxBytes = 0L;
        this.endTime = endTime;
        this.windowSize = currentBoot;
        this.roaming = roaming;
        this.tracked = false;
        this.mobile = mobile;
        this.active = false;
        this.sessionCount = 0L;
        this.carryCount = 0;
        this.displayOnWhileActive = false;
    }

    public UsageSnapshot copy() {
        // Uses the private no-arg constructor so every field, initialized included, is copied as
        // is; the copy shares no mutable state.
        UsageSnapshot out = new UsageSnapshot();
        out.rxBytes = rxBytes;
        out.txBytes = txBytes;
        out.mobile = mobile;
        out.roaming = roaming;
        out.tracked = tracked;
        out.displayOnWhileActive = displayOnWhileActive;
        out.active = active;
        out.savedRxBytes = savedRxBytes;
        out.timestamp = timestamp;
        out.lastTimestamp = lastTimestamp;
        out.endTime = endTime;
        out.windowSize = windowSize;
        out.savedTxBytes = savedTxBytes;
        out.carryCount = carryCount;
        out.sessionCount = sessionCount;
        out.initialized = initialized;
        return out;
    }

    /**
     * Returns a compact integer code encoding the three snapshot state flags.
     *
     * <pre>
     *  0 → not roaming, mobile, not tracked
     *  1 → not roaming, not mobile, not tracked
     *  2 → roaming, mobile, not tracked
     *  3 → roaming, not mobile, not tracked
     *  4 → not roaming, mobile, tracked
     *  5 → not roaming, not mobile, tracked
     *  6 → roaming, mobile, tracked
     *  7 → roaming, not mobile, tracked
     * </pre>
     *
     * @return state code (0–7)
     */
    public int getStateCode() {
        // Stays 0 if no branch matches; the eight branches cover every flag combination, so that
        // fallback is never reached.
        int code = 0;
        if (this.roaming && this.mobile && !this.tracked) {
            code = 2;
        } else if (this.roaming && !this.mobile && !this.tracked) {
            code = 3;
        } else if (!this.roaming && this.mobile && !this.tracked) {
            code = 0;
        } else if (!this.roaming && !this.mobile && !this.tracked) {
            code = 1;
        } else if (this.roaming && this.mobile && this.tracked) {
            code = 6;
        } else if (this.roaming && !this.mobile && this.tracked) {
            code = 7;
        } else if (!this.roaming && this.mobile && this.tracked) {
            code = 4;
        } else if (!this.roaming && !this.mobile && this.tracked) {
            code = 5;
        }
        return code;
    }

    /**
     * Compare two snapshots by the sum of their RX + TX bytes.
     *
     * @param other the snapshot to compare against
     * @return 1 if this total > other, 0 if equal, -1 if less
     */
    int compareTotal(UsageSnapshot other) {
        // Uses the clamped getters, so negative counters count as 0; for example rx = -5 and tx =
        // 10 give a total of 10.
        long thisTotal = this.getRxBytes() + this.getTxBytes();
        long otherTotal = other.getRxBytes() + other.getTxBytes();
        int result;
        if (thisTotal > otherTotal) {
            result = 1;
        } else if (thisTotal == otherTotal) {
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Compare two snapshots by RX bytes only.
     */
    int compareRx(UsageSnapshot other) {
        long thisRx = this.getRxBytes();
        long otherRx = other.getRxBytes();
        int result;
        if (thisRx > otherRx) {
            result = 1;
        } else if (thisRx == otherRx) {
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Compare two snapshots by TX bytes only.
     */
    int compareTx(UsageSnapshot other) {
        long thisTx = this.getTxBytes();
        long otherTx = other.getTxBytes();
        int result;
        if (thisTx > otherTx) {
            result = 1;
        } else if (thisTx == otherTx) {
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    long getRxBytes() {
        // Negative counts are reported as 0; the raw field keeps its value and merge() still adds
        // it as is.
        if (rxBytes <= 0) {
            return 0L;
        }
        return rxBytes;
    }

    long getTxBytes() {
        if (txBytes <= 0) {
            return 0L;
        }
        return txBytes;
    }

    long getRxDelta() {
        long delta = 0L;
        // Only non-zero after scaleRx has saved the original value on a tracked snapshot; the
        // result is original minus scaled, for example 1000 scaled by 4 gives 1000 - 250 = 750.
        if (tracked && this.savedRxBytes > 0) {
            delta = this.savedRxBytes - this.rxBytes;
        }
        return delta;
    }

    long getTxDelta() {
        long delta = 0L;
        if (tracked && this.savedTxBytes > 0) {
            delta = this.savedTxBytes - this.txBytes;
        }
        return delta;
    }

    boolean hasTraffic() {
        return (this.txBytes > 0L || this.rxBytes > 0L);
    }

    GregorianCalendar applyTimestamp(final GregorianCalendar instance) {
        // The caller's calendar is changed in place and returned, so repeated calls can reuse one
        // instance.
        instance.setTimeInMillis(this.timestamp);
        return instance;
    }

    GregorianCalendar applyBillingDay(final int billingDay, final GregorianCalendar instance) {
        instance.setTimeInMillis(this.timestamp);
        // Calendar field 5 is DAY_OF_MONTH and field 2 is MONTH: a day before the billing day
        // belongs to the cycle that began last month. For example, billing day 10 moves the 3rd of
        // May back to the April cycle.
        if (instance.get(5) < billingDay) {
            instance.add(2, -1);
        }
        return instance;
    }

    /**
     * Checks if {@link SystemStats#getCurrentTimeMillis()} and this snapshot's timestamp
     * fall in the same billing month.
     *
     * <p>Adjusts by one month if the day-of-month is before the billing day,
     * then compares month + year fields.</p>
     *
     * @param billingDay the day of the month when the billing cycle starts
     * @param house      {@link Calendar} that receives the {@link SystemStats} timestamp
     * @param book       {@link Calendar} that receives this snapshot's timestamp
     * @return {@code true} if both fall in the same billing month
     */
    boolean isSameBillingMonth(final int billingDay, final Calendar house, final Calendar book) {
        // Both calendars are changed in place. The reference start comes from SystemStats, not
        // from another snapshot.
        house.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        book.setTimeInMillis(this.timestamp);
        if (house.get(5) < billingDay) {
            house.add(2, -1);
        }
        if (book.get(5) < billingDay) {
            book.add(2, -1);
        }
        // Compares MONTH (field 2) and YEAR (field 1) after the shift, so December to January
        // changes of year are handled by Calendar.add.
        return book.get(2) == house.get(2) && book.get(1) == house.get(1);
    }

    public long getSavedRxBytes() {
        return this.savedRxBytes;
    }

    public long getSavedTxBytes() {
        return this.savedTxBytes;
    }

    public boolean isTracked() {
        return this.tracked;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void scaleRx(double mult) {
        // A multiplier of 1 or less, or NaN, leaves both fields untouched. When it applies, the
        // original is kept in savedRxBytes before integer division truncates; for example 1001 / 2
        // gives 500.
        if (mult > 1) {
            this.savedRxBytes = this.rxBytes;
            this.rxBytes = (long) (this.rxBytes / mult);
        }
    }

    public void rollOverTx(double mult) {
        // Infinity is checked first so the count becomes exactly 0; dividing would also give 0,
        // but this keeps the intent explicit.
        if (mult == Double.POSITIVE_INFINITY) {
            this.savedTxBytes = this.txBytes;
            this.txBytes = 0;
        } else if (mult > 1) {
            this.savedTxBytes = this.txBytes;
            this.txBytes = (long) (this.txBytes / mult);
        }
    }

    public boolean isMobile() {
        return this.mobile;
    }

    /**
     * Returns {@code true} if both snapshots have the same mobile and roaming flags.
     *
     * @param other the other snapshot to compare against
     */
    public boolean isSameKind(UsageSnapshot other) {
        return this.mobile == other.mobile && this.roaming == other.roaming;
    }

    /**
     * Merge consecutive samples
     *
     * @param usage merge from
     */
    public void merge(UsageSnapshot usage) {
        // lastTimestamp is overwritten before the carry check below, so that check compares
        // usage.lastTimestamp with usage.timestamp, not this snapshot's old end.
        long tBaseLast = this.lastTimestamp = usage.lastTimestamp;
        this.rxBytes += usage.rxBytes;
        this.txBytes += usage.txBytes;
        this.savedRxBytes += usage.savedRxBytes;
        this.savedTxBytes += usage.savedTxBytes;
        this.endTime = usage.endTime;
        this.windowSize = usage.windowSize;
        this.sessionCount += usage.sessionCount;
        this.displayOnWhileActive = usage.displayOnWhileActive;
        // A sample whose last timestamp equals its start while carrying a count adds one less than
        // its carry count; otherwise its full count is added only when its start and end differ.
        if (tBaseLast == usage.timestamp && usage.carryCount > 0) {
            this.carryCount += usage.carryCount - 1;
        } else if (this.lastTimestamp != usage.timestamp) {
            this.carryCount += usage.carryCount;
        }
    }
}

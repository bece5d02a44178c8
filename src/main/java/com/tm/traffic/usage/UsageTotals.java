package com.tm.traffic.usage;

/**
 * Accumulated RX/TX byte totals, split by the roaming flag of the accumulated snapshots.
 */
public class UsageTotals {
    private long roamingRx = 0L;
    private long roamingTx = 0L;

    private long homeRx = 0L;
    private long homeTx = 0L;

    private final int type;

    private final boolean metered;

    private boolean includeRoaming;

    /**
     * @param type           the usage bucket type
     * @param metered        whether this bucket aggregates metered traffic
     * @param includeRoaming whether this bucket includes roaming traffic
     */
    public UsageTotals(final int type, final boolean metered, final boolean includeRoaming) {
        this.type = type;
        this.metered = metered;
        this.includeRoaming = includeRoaming;
    }

    public int getType() {
        return this.type;
    }

    public boolean isMetered() {
        return this.metered;
    }

    /**
     * Adds the bytes from a single usage snapshot to this accumulator.
     *
     * @param usageSample bytes from a single {@link UsageSnapshot}
     */
    void accumulate(UsageSnapshot usageSample) {
        // The split depends only on the roaming flag; mobile and tracked do not matter here.
        // Negative sample counts add 0 through the clamped getters.
        if (usageSample.roaming) {
            this.roamingRx += usageSample.getRxBytes();
            this.roamingTx += usageSample.getTxBytes();
        } else {
            this.homeRx += usageSample.getRxBytes();
            this.homeTx += usageSample.getTxBytes();
        }
    }

    /**
     * Replace all counters with the values from {@code other}.
     *
     * @param other source of the replacement values
     */
    public void copyFrom(final UsageTotals other) {
        // The type, metered and includeRoaming settings are not copied; only the four counters
        // are.
        this.roamingRx = other.roamingRx;
        this.roamingTx = other.roamingTx;
        this.homeRx = other.homeRx;
        this.homeTx = other.homeTx;
    }

    /**
     * Add all counters from {@code other} into this instance.
     *
     * @param other values to add
     */
    void add(final UsageTotals other) {
        this.roamingRx += other.roamingRx;
        this.roamingTx += other.roamingTx;
        this.homeRx += other.homeRx;
        this.homeTx += other.homeTx;
    }

    /**
     * Subtract all counters of {@code other} from this instance.
     *
     * @param other values to subtract
     */
    void subtract(final UsageTotals other) {
        // Counters can go negative here; call clampNegatives() afterwards if the result must be
        // non-negative.
        this.roamingRx -= other.roamingRx;
        this.roamingTx -= other.roamingTx;
        this.homeRx -= other.homeRx;
        this.homeTx -= other.homeTx;
    }

    /**
     * Add the counters of {@code totals} into this instance.
     *
     * @param totals values to add
     */
    void addCounters(TrafficBase totals) {
        // Reads the protected fields of TrafficBase directly, which works because both classes are
        // in the same package.
        this.roamingRx += totals.roamingRx;
        this.roamingTx += totals.roamingTx;
        this.homeRx += totals.homeRx;
        this.homeTx += totals.homeTx;
    }

    public void addRoamingRx(final long bytes) {
        this.roamingRx += bytes;
    }

    public void addRoamingTx(final long bytes) {
        this.roamingTx += bytes;
    }

    public void addHomeRx(final long bytes) {
        this.homeRx += bytes;
    }

    public void addHomeTx(final long bytes) {
        this.homeTx += bytes;
    }

    /**
     * Clamps all counters to zero if they are negative.
     */
    void clampNegatives() {
        if (this.roamingRx < 0L) {
            this.roamingRx = 0L;
        }
        if (this.roamingTx < 0L) {
            this.roamingTx = 0L;
        }
        if (this.homeRx < 0L) {
            this.homeRx = 0L;
        }
        if (this.homeTx < 0L) {
            this.homeTx = 0L;
        }
    }

    public long getRoamingRx() {
        return this.roamingRx;
    }

    public long getRoamingTx() {
        return this.roamingTx;
    }

    public long getHomeRx() {
        return this.homeRx;
    }

    public long getHomeTx() {
        return this.homeTx;
    }

    public long getHomeTotal() {
        return this.homeRx + this.homeTx;
    }

    public long getRoamingTotal() {
        return this.roamingRx + this.roamingTx;
    }

}

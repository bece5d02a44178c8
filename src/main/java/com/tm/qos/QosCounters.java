/*
 * Holds four per-state durations in whole seconds, as QosTracker fills them from its millisecond
 * totals. The values are fixed at construction, and the no-argument form gives all zeros.
 */
package com.tm.qos;

public class QosCounters {
    private int inService;
    private int emergencyOnly;
    private int outOfService;
    private int powerOff;

    public QosCounters() {
        this(0, 0, 0, 0);
    }

    public QosCounters(int inService, int emergencyOnly, int outOfService, int powerOff) {
        this.inService = inService;
        this.emergencyOnly = emergencyOnly;
        this.outOfService = outOfService;
        this.powerOff = powerOff;
    }

    public int getInService() {
        return this.inService;
    }

    public int getEmergencyOnly() {
        return this.emergencyOnly;
    }

    public int getOutOfService() {
        return this.outOfService;
    }

    public int getPowerOff() {
        return this.powerOff;
    }

    @Override
    public String toString() {
        // Lists the counters in field order with an s suffix; for example, 30 in service and 5
        // powered off gives FS=30s; LS=0s; NS=0s; PowerOff=5s.
        return "FS=" + this.inService + "s; LS=" + this.emergencyOnly + "s; NS=" + this.outOfService + "s; PowerOff=" + this.powerOff + "s";
    }
}

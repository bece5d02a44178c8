package com.tm.monitoring.calllog;

/**
 * Sums the trace code of a call record: a phase code plus any flags, so code 1 with flag 10
 * gives 11.
 */
public class StatusCounter {
    private int total = 0;

    /**
     * Both add alike, so the order of calls does not matter and a flag added twice counts twice.
     */
    public void addCode(int code) {
        total += code;
    }

    public void addFlag(int flag) {
        total += flag;
    }

    public int getTotal() {
        return total;
    }
}

package com.tm.speedtest.probe;

import com.tm.speedtest.result.SpeedtestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of the HTTP ping requests in the order they arrive; the requests run on a
 * worker thread, so the results are handed over under the object's lock.
 */
public class PingResultSet implements ResultListener {

    /**
     * Guarded by this object's lock; onResult and getResults are the only places that touch it.
     */
    private final List<SpeedtestResult> results = new ArrayList<>();

    @Override
    public synchronized void onResult(SpeedtestResult result) {
        // Duplicates are kept; each call adds one entry in arrival order.
        results.add(result);
    }

    /**
     * Returns a copy, so later results do not change a list being evaluated.
     */
    public synchronized List<SpeedtestResult> getResults() {
        return new ArrayList<>(results);
    }
}

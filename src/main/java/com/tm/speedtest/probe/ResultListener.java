package com.tm.speedtest.probe;

import com.tm.speedtest.result.SpeedtestResult;

/**
 * Receives the result of each timed request of a test, failed ones included.
 */
public interface ResultListener {

    /**
     * A failed request is delivered here as well, with its error code set.
     */
    void onResult(SpeedtestResult result);
}

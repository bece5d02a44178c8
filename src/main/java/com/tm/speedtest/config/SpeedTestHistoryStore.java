/*
 * Static methods that pass TestState records to a MeasurementStore taken from Monitor on first use
 * and kept in a static field. addListener saves a record, removeListener and restoreListeners
 * delete one or a list, clearListeners clears the store's speed tests, and getListeners returns
 * the user's records.
 */
package com.tm.speedtest.config;

import com.tm.monitoring.Monitor;
import com.tm.consent.MeasurementStore;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestHistoryStore extends SpeedTestHistory {

    private static MeasurementStore backend;

    public static void addListener(TestState listener) {
        getBackend().saveSpeedtest(listener);
    }

    public static void clearListeners() {
        getBackend().clearSpeedtests();
    }

    public static void removeListener(TestState listener) {
        getBackend().deleteSpeedtest(listener);
    }

    public static void restoreListeners(List<TestState> localResults) {
        getBackend().deleteSpeedtests(localResults);
    }

    public static List<TestState> getListeners() {
        // Wrapping in a new ArrayList gives the caller its own list, so adding or removing entries
        // does not change the store's list.
        return new ArrayList<>(getBackend().getUserSpeedtests());
    }

    /**
     * Asks Monitor only while the cached field is null, so every later call reuses the first
     * non-null store.
     */
    private static MeasurementStore getBackend() {
        if (backend == null) {
            backend = Monitor.getMeasurementStore();
        }
        return backend;
    }
}

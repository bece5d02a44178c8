/*
 * Gives static access to the stored speed test history, which SpeedTestHistoryStore keeps as
 * TestState records and which is exposed here as SpeedTestEntry wrappers. Each method first checks
 * NetPerformContext.isDataCollectionActive. When collection is off, the writers do nothing,
 * getSpeedTests returns an empty list and getEntryByTimestamp returns null.
 */
package com.ixvoza.netperform.speedtest.history;

import com.tm.speedtest.config.SpeedTestHistoryStore;
import com.tm.speedtest.config.TestState;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contains the speed test results history. */
public abstract class SpeedTestHistory {
	public static void clearSpeedTests() {
		if (!NetPerformContext.isDataCollectionActive()) {
			return;
		}

		SpeedTestHistoryStore.clearListeners();
	}

	public static void deleteSpeedTestEntry(SpeedTestEntry entry) {
		if (!NetPerformContext.isDataCollectionActive()) {
			return;
		}

		if (entry == null) {
			return;
		}

		TestState record = entry.getRecord();

        SpeedTestHistoryStore.removeListener(record);
	}

	public static void deleteSpeedTestEntries(List<SpeedTestEntry> entryList) {
		if (!NetPerformContext.isDataCollectionActive()) {
			return;
		}

		if (entryList == null || entryList.isEmpty()) {
			return;
		}

        // Unwraps each entry into its TestState so the store receives the records it holds; a null
        // element in the list throws here.
        List<TestState> removeList = new ArrayList<>(entryList.size());
        
        for (SpeedTestEntry entry : entryList) {
            removeList.add(entry.getRecord());
        }

        SpeedTestHistoryStore.restoreListeners(removeList);
	}

	public static void saveSpeedTest(SpeedTestEntry newEntry) {
		if (!NetPerformContext.isDataCollectionActive()) {
			return;
		}
		if (newEntry == null) {
			return;
		}

        SpeedTestHistoryStore.addListener(newEntry.getRecord());
	}

	public static List<SpeedTestEntry> getSpeedTests() {
		if (!NetPerformContext.isDataCollectionActive()) {
			return Collections.emptyList();
		}

		List<SpeedTestEntry> list;
        final List<TestState> testStates = SpeedTestHistoryStore.getListeners();

        // Each stored record gets a fresh SpeedTestEntry wrapper, so entries from separate calls
        // are different objects over the same records.
        list = new ArrayList<>(testStates.size());
        for (TestState entry : testStates) {
            list.add(new SpeedTestEntry(entry));
        }

		return list;
	}

    /**
	 * Method to get unique {@link SpeedTestEntry}
     *
	 * @param timestamp time of the speed test.
     * @return {@link SpeedTestEntry} instance or null if was not found
	 */
	public static SpeedTestEntry getEntryByTimestamp(long timestamp) {
		// Scans the full history in store order and returns the first entry whose time matches, so
		// among entries sharing a timestamp the earliest in the list wins.
		List<SpeedTestEntry> allResults = getSpeedTests();

		for (SpeedTestEntry res : allResults) {
			if (res.getTime() == timestamp) {
				return res;
			}
		}

		return null;
	}
}

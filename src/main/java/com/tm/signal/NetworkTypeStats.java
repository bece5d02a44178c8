package com.tm.signal;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.radio.NetworkConfig.NetworkGeneration;
import com.tm.prefs.PrefsKeys;

import java.util.HashMap;
import java.util.Set;

/**
 * Tracks and memorizes the duration of connectivity in the various network types (2G, 3G, 4G, Unknown).
 *
 * This class is in charge of enabling the level retrieval from the various RAT.
 *
 */

public class NetworkTypeStats {

    /**
     * The integer class representing the network type on the last change event.
     */
    private Integer lastClass;

    /**
     * The time of the last change event.
     */
    private Long lastChangeTime;

    /**
     * The numeric class identifying the current type of the network;
     */
    private int currentClass;

    /**
     * The container of the histogram instances. Each histogram contains the duration (cumulated) of
     * a specific network type (2G, 3G, unknown, ...)
     */
    private HashMap<Integer, StrengthHistogram> durations;

    /**
     * Container of enabling flag used by the module to enable the level retrieval, one per
     * network class.
     */
    private HashMap<Integer, Boolean> enabledByClass;

    /**
     * Container of validity counters. For each network class the counter is incremented at every
     * recorded duration until it reaches 10.
     */
    private HashMap<Integer, Long> lastSeenTimes;

    private String storageKey = "";

    /**
     * Constructor
     *
     * @param enable    initial enabling flag of every network class
     * @param signalSRC source of signal level
     */
    public NetworkTypeStats(boolean enable, String signalSRC) {
        lastClass = null;
        lastChangeTime = null;
        currentClass = NetworkUtil.getCurrentNetworkType().getGroup().ordinal();
        durations = null;

        this.storageKey = signalSRC;

        // At the beginning all classes get the given flag.
        enabledByClass = new HashMap<>(4);
        // Fill the map of the GSM, WCDMA, LTE, and UKNOWN technology.
        enabledByClass.put(NetworkGeneration.CLASS_2G.ordinal(), enable);
        enabledByClass.put(NetworkGeneration.CLASS_3G.ordinal(), enable);
        enabledByClass.put(NetworkGeneration.CLASS_4G.ordinal(), enable);
        // Assign the same flag to the unknown class.
        enabledByClass.put(NetworkGeneration.UNKNOWN.ordinal(), enable);

        //Now try to load the flag from the memory, if they were already saved.
        loadFlags();

        // Initialize counters per network class.
        durations = new HashMap<>(4);

        // Initialize the countdowns
        lastSeenTimes = new HashMap<>(4);
        lastSeenTimes.put(NetworkGeneration.CLASS_2G.ordinal(), Long.valueOf(0));
        lastSeenTimes.put(NetworkGeneration.CLASS_3G.ordinal(), Long.valueOf(0));
        lastSeenTimes.put(NetworkGeneration.CLASS_4G.ordinal(), Long.valueOf(0));
        // Assign explicitly a counter to the unknwown network class.
        lastSeenTimes.put(NetworkGeneration.UNKNOWN.ordinal(), Long.valueOf(0));
    }

    private void loadFlags() {
        String result = PrefsKeys.getSignalLevelSourceRatValidity(this.storageKey);
        if (result == null) {
            return;
        }

        // The validity string is a sequence of "<class ordinal>,<1|0>#" items.
        String[] items = result.split("#");
        if (items == null) {
            return;
        }

        // The decoding procedure scans all the items and sets the Boolean value
        // on the flag.
        for (String item : items) {
            if (item == null) {
                continue;
            }

            String[] parts = item.split(",");
            if ((parts == null) || (parts.length != 2)) {
                continue;
            }

            // Set the flag value. parts[1] is 1 if ON, 0 otherwise.
            int position = Integer.valueOf(parts[0]);
            if (enabledByClass.containsKey(position))
                enabledByClass.put(position, parts[1].equals("1"));
        }
    }

    private void saveFlags() {
        if (enabledByClass == null) {
            return;
        }

        // Encode each flag as "<class ordinal>,<1|0>#".
        StringBuilder info = new StringBuilder();
        Set<Integer> keys = enabledByClass.keySet();
        for (int key : keys) {
            String status = enabledByClass.get(key) ? "1" : "0";
            // Example: CLASS_2G enabled gives "<ordinal>,1#"; loadFlags splits on "#" and then
            // ",", so this format must match it.
            info.append(key).append(",").append(status).append("#");
        }
        PrefsKeys.setSignalLevelSourceRatValidity(this.storageKey, info.toString());
    }


    /**
     * @param networkClass the type of the network
     * @return whether the level retrieval is enabled for the corresponding technology.
     */
    public boolean isEnabled(NetworkGeneration networkClass) {
        if (!enabledByClass.containsKey(networkClass.ordinal()))
            return false;
        return enabledByClass.get(networkClass.ordinal());
    }

    /**
     * Callback invoked at a network class change event.
     *
     * @param networkClass the class that describes the signal level source
     */
    public void onCellChange(int networkClass) {
        //No previous state recorded yet
        if (lastClass == null || lastChangeTime == null) {
            recordState(networkClass);
            return;
        }

        // Process the network class evolution
        double ms;
        // The elapsed time is taken from getElapsedRealtime, the same source recordState stores, so
        // both ends of the interval use one clock.
        ms = SystemStats.getElapsedRealtime() - lastChangeTime;
        int seconds = (int) Math.round(ms / 1000.0);

        // Register the event: the duration of the previous technology (2G, 3G, 4G)
        // or OFF if there was no connectivity.
        if (seconds < 1 || seconds > 300) {
            recordState(networkClass);
            return;
        }

        // Update the histogram session corresponding to the previous class.
        StrengthHistogram histogram;
        if (durations.containsKey(currentClass))
            histogram = durations.get(currentClass);
        else
            histogram = new StrengthHistogram();

        // The duration is filed under the class current at the previous event, bucketed by the
        // class reported then.
        histogram.add(lastClass, seconds, SystemStats.getCurrentTimeMillis());
        durations.put(currentClass, histogram);

        // From the data cumulated on the histograms evaluate the validity of the last connectivity.
        updateCounter();
        //Move to the new network class
        recordState(networkClass);
    }

    /**
     * Store current state in the respective fields
     *
     * @param networkClass the class that describes the signal level source
     */
    private void recordState(int networkClass) {
        lastClass = networkClass;
        lastChangeTime = SystemStats.getElapsedRealtime();
        currentClass = NetworkUtil.getCurrentNetworkType().getGroup().ordinal();
    }

    /**
     * Update the validity counter of the current network class.
     */
    private void updateCounter() {
        // Update the counter associated with the network class
        Long validityCounter = getCounter();
        if (validityCounter == null)
            return;

        //After reaching the value of 10, the counter is not evaluated further.
        if (validityCounter >= 10)
            return;

        //The counter is reset to ZERO if it would reach 10 and the flag is not confirmed.
        if (validityCounter + 1 >= 10 && !updateEnabled())
            validityCounter = Long.valueOf(0);

        //Now increment the counter.
        validityCounter += 1;
        setCounter(validityCounter);
    }

    /**
     * Update the validation flag for the instance
     */
    private boolean updateEnabled() {
        boolean enabled = false;
        if (!durations.containsKey(currentClass))
            return false;
        //Get the enabledState from the histogram
        int state = durations.get(currentClass).classify();

        // Classification results 1 and 5 confirm the class; only 1 turns the stored flag on.
        if (state == 1 || state == 5)
            enabled = true;

        // Store and persist the flag for states below 2 or equal to 5.
        if (state < 2 || state == 5) {
            enabledByClass.put(currentClass, state == 1);
            saveFlags();
        }
        return enabled;
    }

    /**
     * @return the counter associated with the current value.
     */
    private Long getCounter() {
        if (!lastSeenTimes.containsKey(currentClass))
            return null;
        return lastSeenTimes.get(currentClass);
    }


    private void setCounter(long counter) {
        if (lastSeenTimes.containsKey(currentClass))
            lastSeenTimes.put(currentClass, counter);
    }
}

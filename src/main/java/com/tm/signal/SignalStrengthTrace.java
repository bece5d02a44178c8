package com.tm.signal;

import com.tm.async.Schedulers;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.consent.MeasurementStore;
import com.tm.consent.Task;
import com.tm.monitoring.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class computes a mobile network Quality of Experience score (QoNs) during a measurement as
 * the percentage of time spent by the user on a good network. Samples of signal strength are
 * collected as histograms bucketed by service state and rat type.
 */
public class SignalStrengthTrace implements Task {

    // Parameters of the logistic regression used to determine the probability of good user
    // experience
    private HashMap<String, Double> slopes;
    private HashMap<String, Double> offsets;
    private HashMap<String, Double> qualityScores;
    private HashMap<String, Double> timeByState;
    private HashMap<String, StrengthHistogram> fullHistograms;
    private HashMap<String, StrengthHistogram> histograms;

    private static SignalStrengthTrace instance;

    private List<SignalStrengthSample> traces = new ArrayList<>();
    private static ValueListener listener;

    private SignalStrengthTrace() {
        slopes = new HashMap<>(5);
        // GSM Measurements -0.2
        // LTE Measurements -0.17
        slopes.put("mobile GSM", -0.2);
        slopes.put("mobile LTE", -0.17);
        slopes.put("wifi GSM", -0.2);
        slopes.put("wifi LTE", -0.17);
        slopes.put("off", 0.0);

        // GSM Measurements -19
        // LTE Measurements -18
        offsets = new HashMap<>(5);
        offsets.put("mobile GSM", -19.0);
        offsets.put("mobile LTE", -18.0);
        offsets.put("wifi GSM", -19.0);
        offsets.put("wifi LTE", -18.0);
        offsets.put("off", 0.0);

        fullHistograms = new HashMap<>(3);
        histograms = new HashMap<>(3);

        reset();
        scheduleUpdates();
    }

    @Override
    public boolean shouldRun() {
        // Rebuilds the pending samples from the current histograms on each run, so samples from an
        // earlier run are never saved twice.
        traces.clear();
        // Collect the current histogram bins as signal strength samples to be stored
        Set<String> networkTypeName = histograms.keySet();
        if (networkTypeName != null) {
            for (String item : networkTypeName) {
                int ratID = -1;
                switch (item) {
                    case "mobile GSM":
                        ratID = 0;
                        break;
                    case "mobile LTE":
                        ratID = 1;
                        break;
                    case "wifi GSM":
                        ratID = 2;
                        break;
                    case "wifi LTE":
                        ratID = 3;
                        break;
                }
                // Keys are mapped to classes 1 to 4; a key outside the four names, such as "off",
                // keeps class 0.
                int ratClass = 0;
                switch (ratID) {
                    case 0:
                        ratClass = 1;
                        break;
                    case 1:
                        ratClass = 2;
                        break;
                    case 2:
                        ratClass = 3;
                        break;
                    case 3:
                        ratClass = 4;
                }

                Set<Integer> levels = histograms.get(item).countsByLevel.keySet();
                if (levels != null) {
                    for (Integer level : levels) {
                        int count = histograms.get(item).countsByLevel.get(level).intValue();
                        SignalStrengthSample trace = new SignalStrengthSample(SystemStats.getCurrentTimeMillis(), ratClass, level, count);
                        traces.add(trace);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void finish() {
        traces.clear();
    }

    /**
     * Lazily creates the single instance; the null check has no synchronization, so concurrent
     * first calls may each construct one.
     */
    public static SignalStrengthTrace getInstance() {
        if (instance == null) {
            instance = new SignalStrengthTrace();
        }
        return instance;
    }

    private void scheduleUpdates() {
        SignalStrengthTrace temp = this;
        // The reset runs once, two hours after construction; nothing here schedules it again.
        Schedulers.getEventScheduler().schedule(() -> temp.reset(), 2L, TimeUnit.HOURS);
    }

    private void reset() {
        fullHistograms.clear();
        histograms.clear();

        restore(Monitor.getMeasurementStore());

        // Set QoE score to zero (recording of the quality score starts here).
        qualityScores = new HashMap<>(5);
        qualityScores.put("mobile GSM", 0.0);
        qualityScores.put("mobile LTE", 0.0);
        qualityScores.put("wifi GSM", 0.0);
        qualityScores.put("wifi LTE", 0.0);
        qualityScores.put("off", 0.0);

        timeByState = new HashMap<>(5);
        timeByState.put("mobile GSM", 0.0);
        timeByState.put("mobile LTE", 0.0);
        timeByState.put("wifi GSM", 0.0);
        timeByState.put("wifi LTE", 0.0);
        timeByState.put("off", 0.0);

        updateScores();
    }

    /**
     * Update quality scores maintained by the instance.
     */
    private void updateScores() {
        if (fullHistograms == null || fullHistograms.isEmpty()) {
            return;
        }
        Set<String> rats = fullHistograms.keySet();
        if (rats != null) {
            for (String rat : rats) {
                // Analyze the restored samples
                Logger.logInfo("RO.SignalStrengthTrace", "Full histogram on service state: " + rat);
                double slope = slopes.get(rat);
                double offset = offsets.get(rat);
                double qualityNC = 0.0;
                double validTime = 0.0;
                Set<Integer> levels = fullHistograms.get(rat).countsByLevel.keySet();
                if (levels != null) {
                    for (Integer level : levels) {
                        int count = fullHistograms.get(rat).countsByLevel.get(level).intValue();
                        // Accumulate the time duration of the level instance
                        validTime += count;
                        // Accumulate the current score
                        if (!rat.equals("off"))
                            qualityNC += count * sigmoid(level, slope, offset);
                        Logger.logInfo("RO.SignalStrengthTrace", "SignalLevel " + level + " [dBm] occurs " + count + " [s].");
                    }
                }
                qualityScores.put(rat, qualityNC);
                timeByState.put(rat, validTime);
            }
        }
    }

    /**
     * Add a signal strength trace given its serviceState (mobile rat or wifi) and the occurred
     * signal level. Signal strength traces are grouped in bins.
     *
     * @param element the signal strength sample
     */
    void addSample(SignalHistogramElement element) {
        if (element != null && element.getSignalStrength() != null) {
            String rat = element.getNetworkTypeName();
            // Samples whose network name has no regression parameters are dropped entirely,
            // without touching scores or histograms.
            if (slopes.containsKey(rat) && offsets.containsKey(rat)) {
                int meanPeriod = element.getDurationSeconds();
                int level = element.getSignalStrength().getSignalLevel();
                // Increase the QoNC by using the quality indicator
                accumulate(rat, meanPeriod, level, slopes.get(rat), offsets.get(rat));
                // Update the histogram bin corresponding to the instance
                StrengthHistogram histogram = histograms.get(rat);
                if (histogram == null) {
                    histogram = new StrengthHistogram();
                    // The third argument is always 0 here, unlike NetworkTypeStats, which passes
                    // the current time.
                    histogram.add(level, meanPeriod, 0L);
                    histograms.put(rat, histogram);
                } else {
                    histogram.add(level, meanPeriod, 0L);
                }
                // Evaluate the updated QoE score
                if (listener != null) {
                    listener.onScore(computeScore());
                }
            }
        }
    }

    /**
     * Increase quality indicator by the number of seconds of available signal strength.
     *
     * @param rat      the transmission mode: e.g., mobile GSM, and wifi LTE
     * @param time     the duration of the signal level
     * @param level    the signal level
     * @param slope    the slope of logistic regression corresponding to the ServiceState
     * @param interSect the y-intercept of logistic regression corresponding to the ServiceState
     */
    private void accumulate(String rat, double time, int level, double slope, double interSect) {
        // Compute the probability of a Not Choking indicator on the signal that occurred.
        Double qoeScore = qualityScores.get(rat);
        if (qoeScore != null && !rat.equals("off")) {
            // The score is time weighted: each second counts with the probability of its level, so
            // the score map holds seconds of good experience.
            qoeScore += time * sigmoid(level, slope, interSect);
            qualityScores.put(rat, qoeScore);
        }
        Double touchedTime = timeByState.get(rat);
        if (touchedTime != null) {
            touchedTime += time;
            timeByState.put(rat, touchedTime);
        }
    }

    /**
     * Compute the probability of being Not Choking given a signal level.
     *
     * @param x    the signal level
     * @param a    the slope of logistic regression corresponding to the ServiceState
     * @param beta the y-intercept of logistic regression corresponding to the ServiceState
     * @return the probability of Not Choking
     */
    private double sigmoid(int x, double a, double beta) {
        // Because the slopes are negative, a stronger (less negative) level gives a larger
        // exponent and a lower probability: with slope -0.17 and offset -18, level -100 gives
        // exp(17 - 18) = exp(-1), about 0.37, and a probability of about 0.73.
        return 1.0 / (1.0 + Math.exp(a * (double) x + beta) * 1.0);
    }

    /**
     * Compute the quality score as the percentage of the weighted time over the total time.
     *
     * @return the quality score, or -99.0 if only samples of the off state were collected
     */
    public Double computeScore() {
        Double Nc = 0.0;
        Double total = 0.0;
        Set<String> rats = timeByState.keySet();
        if (rats != null) {
            for (String rat : rats) {
                Logger.logInfo("RO.SignalStrengthTrace", "Transmission mode: " + rat + "|| QoNC: " + qualityScores.get(rat) + "|| Time: " + timeByState.get(rat));
                Nc += qualityScores.get(rat);
                total += timeByState.get(rat);
            }
        }

        Double qualityIndex = 0.0;
        // The small threshold keeps the division away from a zero or near-zero total, so with no
        // recorded time the score stays 0.0 unless the off rule below replaces it.
        if (total > 0.00001) {
            // Example: 60 s at probability 0.73 and 40 s at probability 0.5 give Nc = 63.8 over
            // 100 s, a score of 63.8.
            qualityIndex = 100.0 * Nc / total;
        }

        // If the whole time was spent in the off state and no quality was
        // accumulated, the quality index is not computed and -99.0 is returned.
        if (total.doubleValue() == timeByState.get("off") && Nc == 0.0) {
            qualityIndex = -99.0;
        }

        return qualityIndex;
    }

    @Override
    public void process(MeasurementStore store) throws Exception {
        // Old rows are purged only when there is something new to save.
        if (traces.size() > 0) {
            purgeDatabase(store);
            store.saveSignalStrengths(traces);
        }
    }

    private void restore(MeasurementStore store) {
        try {
            // Load the histograms of the last two days into the full histograms container
            store.loadSignalStrengths(
                    fullHistograms,
                    SystemStats.getCurrentTimeMillis() - 172800000L);
        } catch (Exception e) {
            Monitor.logError(e);
            Logger.logThrowable("RO.SignalStrengthTrace", e,
                    "restore from database: SignalStrengthTrace");
        }
    }

    private void purgeDatabase(MeasurementStore store) {
        try {
            store.deleteSignalStrengthsBefore(
                    SystemStats.getCurrentTimeMillis() - 432000000L);
        } catch (Exception e) {
            Monitor.logError(e);
            Logger.logThrowable("RO.SignalStrengthTrace", e,
                    "clear SignalStrengthTrace database");
        }
    }


    public void clear() {
        traces.clear();
        if (histograms != null) {
            histograms.clear();
        }
    }

    public interface ValueListener {
        void onScore(Double score);
    }
}

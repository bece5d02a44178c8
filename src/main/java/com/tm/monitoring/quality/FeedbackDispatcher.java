/*
 * Keeps one-shot listeners and, on the main scheduler, passes a QualityFeedback to those that are
 * QualityResultListeners. It then removes every registered listener.
 */
package com.tm.monitoring.quality;

import com.tm.async.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDispatcher {

    private List<SpeedtestRequest.ResultListener> listeners = new ArrayList<>();

    public synchronized void addListener(SpeedtestRequest.ResultListener listener) {
        listeners.add(listener);
    }

    public synchronized void notifyListeners(QualityFeedback feedback) {

        // Dispatch runs later on the main scheduler, outside this method's lock.
        Schedulers.getMainScheduler().execute(()-> dispatchToListeners(feedback));

    }

    private void dispatchToListeners(QualityFeedback feedback){

        for (final SpeedtestRequest.ResultListener listener : listeners) {
            // Plain ResultListeners get nothing here but are still removed by the clear below.
            if (listener instanceof SpeedtestRequest.QualityResultListener) {
                ((SpeedtestRequest.QualityResultListener) listener).onQualityFeedback(feedback);
            }
        }

        // remove all
        clearListeners();
    }

    private void clearListeners(){
        listeners.clear();
    }

}

/*
 * Polls the audio mode from the audio manager api on the event scheduler, given 100 ms, and
 * reports each change to CallStateListener objects. Polling starts in onFirstListener and is
 * cancelled in onNoListeners.
 */
package com.tm.listeners;

import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ValueSource;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PeriodicNotifier extends ObservableBase<CallStateListener> {
    /**
     * -2 marks "no reading yet". poll also yields -2 when no api is available, so that case never
     * reports a change from the start.
     */
    private int lastValue = -2;
    private Cancelable pollTask;
    private ValueSource audioManagerApi = ServiceRegistry.getAudioManagerApi();

    PeriodicNotifier() {
    }

    @Override
    public void onFirstListener() {
        // Looks the api up again in case it was null when the field was initialised.
        if (this.audioManagerApi == null) {
            this.audioManagerApi = ServiceRegistry.getAudioManagerApi();
        }
        schedulePolling();
    }

    private void schedulePolling() {
        this.pollTask = Schedulers.getEventScheduler().schedulePeriodic(() -> poll(), 100L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onNoListeners() {
        if (this.pollTask != null) {
            this.pollTask.cancel();
        }
        // Reset so that the first poll after a restart reports the mode even if it has not changed
        // (unless the mode is -2).
        this.lastValue = -2;
    }

    private void poll() {
        int mode = this.audioManagerApi == null ? -2 : this.audioManagerApi.getMode();
        if (mode != this.lastValue) {
            notifyValue(mode);
        }
        this.lastValue = mode;
    }

    protected void notifyValue(int i) {
        Iterator<CallStateListener> it = getListeners().iterator();
        while (it.hasNext()) {
            it.next().onCallStateChanged(i);
        }
    }
}

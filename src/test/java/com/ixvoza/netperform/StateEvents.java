package com.ixvoza.netperform;

import com.ixvoza.example.SdkStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A state listener as an app writes one, recording the callbacks it gets by name ("onStarted",
 * "onError:DEACTIVATED_REMOTELY", ...).
 */
public class StateEvents implements NetPerformStateListener {

    /**
     * Callbacks add while waitFor polls has from the test; a copy-on-write list lets both run
     * without locking.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Stops and starts the shared SDK, so its receivers are registered in this test's Android
     * (Robolectric clears them between tests).
     */
    public static void restartSdk() throws Exception {
        // Each step gets its own listener, so an onStopped or onStarted left from an earlier call
        // can't end a wait early.
        StateEvents stop = new StateEvents();
        NetPerformContext.stop(stop);
        SdkStandIn.waitFor(() -> stop.has("onStopped"));
        StateEvents start = new StateEvents();
        NetPerformContext.start(start);
        SdkStandIn.waitFor(() -> start.has("onStarted"));
    }

    @Override
    public void onStarted() {
        events.add("onStarted");
    }

    @Override
    public void onStopped() {
        events.add("onStopped");
    }

    @Override
    public void onPersonalizedStarted() {
        events.add("onPersonalizedStarted");
    }

    @Override
    public void onPersonalizationUpdated() {
        events.add("onPersonalizationUpdated");
    }

    @Override
    public void onPersonalizedStopped() {
        events.add("onPersonalizedStopped");
    }

    @Override
    public void onError(Error error) {
        events.add("onError:" + error);
    }
}

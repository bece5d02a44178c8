package com.ixvoza.netperform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A state listener as an app writes one, recording the callbacks it gets by name ("onStarted",
 * "onError:DEACTIVATED_REMOTELY", ...).
 */
public class StateEvents implements NetPerformStateListener {

    public final List<String> events = new CopyOnWriteArrayList<>();

    public boolean has(String event) {
        return events.contains(event);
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

package com.ixvoza.netperform.event;

/**
 * Receives the {@link NetPerformEvent}s of event tasks whose rules were met.
 */
public interface NetPerformEventListener {
    /**
     * Called once the event is due.
     *
     * @param event the event
     */
    void onValidatedEvent(NetPerformEvent event);
}

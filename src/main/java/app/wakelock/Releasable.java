package app.wakelock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a resource to free; getActive returns a mutable flag callers can test and set.
 */
public interface Releasable {

    AtomicBoolean getActive();

    void release();
}

package com.tm.async;

/**
 * Interface that allows asynchronous operations to be canceled.
 */
public interface Cancelable {
    /**
     * Prevents this asynchronous operation from running if it hasn't run already, or to be canceled otherwise.
     */
    void cancel();
}

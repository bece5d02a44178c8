package com.tm.system.api;

/**
 * Supplies a single integer count.
 */
public interface CounterSource {
    int getCount();
}

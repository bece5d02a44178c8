/*
 * Listener set contract: add, remove, clear and copy-out listing.
 */
package com.tm.listeners;

import java.util.List;

interface Observable<Listener> {
    void add(Listener listener);

    void remove(Listener listener);

    void clear();

    List<Listener> getListeners();
}

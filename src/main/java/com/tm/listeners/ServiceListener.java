/*
 * Calls from ForegroundNotifier: one when the app is left with no started activity, one when it
 * reaches one started activity.
 */
package com.tm.listeners;

public interface ServiceListener {
    void onBackground();

    void onForeground();
}

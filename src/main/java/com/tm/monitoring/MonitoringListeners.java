/*
 * Fans out lifecycle, state, time, plan and roaming notifications to listener lists. The lists are
 * static, so every instance shares them. Each dispatch method holds the matching list's monitor
 * while it iterates. Plan start and finish are posted to the main scheduler as one task per
 * listener. The other notifications call listeners directly on the caller's thread.
 */
package com.tm.monitoring;

import com.tm.async.Schedulers;
import com.tm.bgtraffic.TimeListener;
import com.tm.listeners.DozeListener;
import com.tm.quota.Plan;
import com.tm.quota.PlanListener;
import com.tm.roaming.RoamingDetector;

import java.util.ArrayList;

public class MonitoringListeners {

    /**
     * Each list is also its own lock, so dispatch on one list never blocks dispatch on another.
     */
    private static final ArrayList<Lifecycle> observers = new ArrayList<>();
    private static final ArrayList<DozeListener> eventListeners = new ArrayList<>();
    private static final ArrayList<PlanListener> taskListeners = new ArrayList<>();
    private static final ArrayList<TimeListener> dataListeners = new ArrayList<>();
    private static final ArrayList<StateListener> stateListeners = new ArrayList<>();

    /**
     * contains() compares with equals, so registering an equal listener again has no effect.
     */
    public void addStateListener(StateListener listener) {
        synchronized (stateListeners) {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    public void onStateChanged(int newState, int oldState) {
        synchronized(stateListeners) {
            // A listener must not add to this list from inside its callback on the same thread.
            // The lock is reentrant, so the running iteration would then fail with a
            // ConcurrentModificationException.
            if (!stateListeners.isEmpty()) {
                for (StateListener listener : stateListeners) {
                    listener.onStateChanged(newState, oldState);
                }
            }
        }
    }

    public void onTimeTick(long time) {
        // onTimeTick and onTimeAdjusted share the time listener list and its lock.
        synchronized (dataListeners) {
            if (!dataListeners.isEmpty()) {
                for (TimeListener listener : dataListeners) {
                    listener.onTimeTick(time);
                }
            }
        }
    }

    public void onTimeAdjusted(long delta) {
        synchronized (dataListeners) {
            if (!dataListeners.isEmpty()) {
                for (TimeListener listener : dataListeners) {
                    listener.onTimeAdjusted(delta);
                }
            }
        }
    }

    public void onStart() {
        synchronized (observers) {
            // onStart and onStop walk the same observer list, in insertion order.
            if (!observers.isEmpty()) {
                for (Lifecycle item : observers) {
                    item.onStart();
                }
            }
        }
    }

    public void onStop() {
        synchronized (observers) {
            if (!observers.isEmpty()) {
                for (Lifecycle item : observers) {
                    item.onStop();
                }
            }
        }
    }

    public void onTaskStarted(Plan plan) {
        synchronized (taskListeners) {
            if (!taskListeners.isEmpty()) {
                for (PlanListener listener : taskListeners) {
                    // Only the queuing happens under the lock. The listener runs later on the main
                    // scheduler, receiving the captured listener and plan after this method has
                    // returned.
                    Schedulers.getMainScheduler().execute(() -> runStarted(listener, plan));
                }
            }
        }
    }

    private static void runStarted(PlanListener listener, Plan plan) {
        listener.onPlanStarted(plan);
    }

    public void onTaskFinished(Plan plan) {
        synchronized (taskListeners) {
            if (!taskListeners.isEmpty()) {
                for (PlanListener listener : taskListeners) {
                    // As in onTaskStarted, each listener gets its own scheduled task, so one slow
                    // listener does not delay queuing for the rest.
                    Schedulers.getMainScheduler().execute(() -> runFinished(listener, plan));
                }
            }
        }
    }

    private static void runFinished(PlanListener listener, Plan plan) {
        listener.onPlanFinished(plan);
    }

    public void onEvent(RoamingDetector.RoamingState event) {
        synchronized (eventListeners) {
            if (!eventListeners.isEmpty()) {
                for (DozeListener listener : eventListeners) {
                    // The roaming state is delivered through onSignalChanged of each registered
                    // DozeListener.
                    listener.onSignalChanged(event);
                }
            }
        }
    }
}

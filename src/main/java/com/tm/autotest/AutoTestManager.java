package com.tm.autotest;

import com.tm.autotest.AutoTestController.ControllerState;
import com.tm.prefs.AutoTestPrefs;

public class AutoTestManager {
    private final AutoTestController session = new AutoTestController();
    private final AutoTestPrefs settings = AutoTestPrefs.INSTANCE;
    private TaskCounter counters;

    /**
     * Starts an AutoTest session from the stored configuration.
     */
    public void start() {
        startInternal(false);
    }

    private void startInternal(boolean memory) {
        AutoTestConfig config = new AutoTestConfig();
        if (config.load()) {
            beginTask(config, memory);
        }
    }

    private void startTask(AutoTestConfig config) {
        beginTask(config, false);
    }

    private void beginTask(AutoTestConfig config, boolean memory) {
        session.setConfig(config);
        if (!session.startSequence()) {
            session.resetSequence();
        }
        if (memory) {
            settings.setAutoTestSequenceActive(true);
        }
        counters = new TaskCounter();
        session.setListener(counters);
    }

    /**
     * Call this function to stop an existing AutoTest sequence.
     */
    public void stop() {
        stopInternal(false);
    }

    private void stopInternal(boolean memory) {
        session.stopSequence(true);
        if (counters != null) {
            counters.clearAll();
        }
        if (memory) {
            settings.setAutoTestSequenceActive(false);
        }
    }

    public void appendInfo(StringBuilder b) {
        if (getCurrentTask() != null) {
            getCurrentTask().appendTo(b);
        }
    }

    public void reportEvent(CallEvent n) {
        if (session.getEventLog() != null) {
            session.getEventLog().logCallEvent(n);
        }
    }

    private AutoTestConfig getCurrentTask() {
        return session.config;
    }

    /**
     * Runs the provided config if there is no current one, if the current one is empty,
     * or if its id is newer than the current one.
     */
    public void maybeStartTask(AutoTestConfig task) {
        AutoTestConfig current = getCurrentTask();
        if (current == null || current.isEmpty() || task.getConfigId() > current.getConfigId()) {
            startTask(task);
        }
    }

    public ControllerState getTestResult() {
        return session.getState();
    }

}

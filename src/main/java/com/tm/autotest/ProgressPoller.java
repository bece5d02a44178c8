/*
 * Reports timed progress for a task by polling on a Handler. start records the start time,
 * notifies the listener and posts the first poll. Each poll reports the elapsed share of the
 * task's execution period and reposts itself after 100 ms. The poll that finds the period used up
 * stops polling and reports completion. cancel and release drop pending polls without a finish
 * callback.
 */
package com.tm.autotest;

import android.os.Handler;
import android.os.Message;

import com.tm.connectivity.SystemStats;

public class ProgressPoller implements Handler.Callback, AutoTest {

    private static final int MSG_POLL_PROGRESS = 200;
    private static final int POLL_TIME = 100;
    /**
     * These times are static, so every poller instance shares them, and starting another poller
     * resets the timing of one already running.
     */
    private static long startTime;
    private static long elapsedTime;
    private final Handler handler = new Handler(this);
    private TaskCallback listener;
    private AutoTestTask task;

    ProgressPoller(TaskCallback listener, AutoTestTask task) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void start() {
        startTime = SystemStats.getElapsedRealtime();
        elapsedTime = 0;
        if (null != listener) {
            listener.onTaskStarted(task);
        }
        handler.sendEmptyMessage(MSG_POLL_PROGRESS);
    }

    private void pollProgress() {
        // An execution period of 0 or less finishes on the first poll without dividing.
        if (elapsedTime < task.executionPeriod) {
            if (null != listener) {
                // Example: a period of 5000 with 1250 elapsed gives sequence 25. The first poll
                // reports 0 because elapsed is updated only after reporting.
                task.sequence = (int) (elapsedTime * 100 / task.executionPeriod);
                listener.onTaskProgress(task);
            }
            elapsedTime = Math.abs(SystemStats.getElapsedRealtime() - startTime);
            handler.sendEmptyMessageDelayed(MSG_POLL_PROGRESS, POLL_TIME);
        } else {
            handler.removeCallbacksAndMessages(null);
            if (null != listener) {
                listener.onTaskFinished(task);
            }
        }
    }

    @Override
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_POLL_PROGRESS:
                pollProgress();
                break;
            default:
                break;
        }
        return false;
    }
}

package com.tm.diagnostics;

import com.tm.remote.RemoteTaskId;

import java.util.List;

/**
 * Implements a ReportListener while doing no operations. Simplifies
 * implementation of the listener where only some methods are needed.
 */
public class NoOpListener implements ReportListener {

    @Override
    public void onDelay(long delayInSeconds) {
    }

    @Override
    public void onResult(ReportItem item) {
    }

    @Override
    public void onReports(List<RemoteTaskId> remoteTaskIds) {
    }

    @Override
    public void onError(ReportItem error) {
    }

    @Override
    public void onComplete(ReportItem item) {
    }

}

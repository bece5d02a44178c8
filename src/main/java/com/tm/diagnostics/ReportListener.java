package com.tm.diagnostics;

import com.tm.remote.RemoteTaskId;

import java.util.List;

public interface ReportListener {

    public abstract void onDelay(long delayInSeconds);

    public abstract void onResult(ReportItem item);

    public abstract void onReports(List<RemoteTaskId> remoteTaskIds);

    public abstract void onError(ReportItem error);

    public abstract void onComplete(ReportItem complete);

}

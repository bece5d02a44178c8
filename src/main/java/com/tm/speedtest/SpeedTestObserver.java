/*
 * Extends the library's SpeedTestListener with callbacks for start, a router QueryResult, each
 * task's numeric result with its StValueContainer, and finish.
 */
package com.tm.speedtest;

import com.tm.net.probe.StValueContainer;
import com.tm.speedtest.result.QueryResult;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public interface SpeedTestObserver extends SpeedTestListener {
    void onStarted();

    void onQueryResult(QueryResult result);

    void onTaskResult(SpeedTest.TaskType taskType, double result, StValueContainer values);

    void onFinished();
}

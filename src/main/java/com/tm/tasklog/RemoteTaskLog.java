package com.tm.tasklog;

import com.tm.remote.RemoteTaskId;

/**
 * Logs the remote task ids reported to the SDK into the API logs, with their source and whether
 * the task is fetched now.
 */
public class RemoteTaskLog {

    private static final String CATEGORY = "RemoteTask";

    /**
     * Logged as "source#id|maxAgeSec|processing", e.g. "lz#42|30|1".
     */
    public static void logTask(RemoteTaskId taskId, boolean processing) {
        String item = taskId.getTaskId() + "|" + taskId.getMaxAgeSec() + "|" + (processing ? 1 : 0);
        ReportExtras.logApiCall(CATEGORY, taskId.getSource().getTag(), item, ReportExtras.getElapsedRealtime());
    }
}

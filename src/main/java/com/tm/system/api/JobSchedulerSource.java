/*
 * Declares scheduling a JobInfo and cancelling jobs by id or all.
 */
package com.tm.system.api;

import android.app.job.JobInfo;

public interface JobSchedulerSource {
    void scheduleJob(JobInfo job);

    void cancelJob(int id);

    void cancelAllJobs();
}

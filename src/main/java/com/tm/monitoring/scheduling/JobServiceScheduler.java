/*
 * Schedules alarms through the platform job scheduler, with NetPerformJobService as the job that
 * runs. Both schedule methods register this object with NetPerformJobService before enqueuing, so
 * its onStartJob later receives the job and forwards the job id to listeners as the alarm id.
 * cancel detaches the listener and cancels every job through the registry's scheduler source.
 */
package com.tm.monitoring.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;

import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.JobSchedulerSource;
import com.ixvoza.netperform.runtime.NetPerformJobService;

/**
 * Job scheduler implementation.
 */
public class JobServiceScheduler extends Scheduler
        implements NetPerformJobService.JobServiceListener
{
    @Override
    public void onStartJob(JobParameters jobParameters) {
        // The job id given to schedulePeriodic or scheduleOnce comes back here unchanged, so
        // listeners see it as their alarm id.
        notifyListeners(jobParameters.getJobId());
    }

    @Override
    public void onStopJob(JobParameters jobParameters) {
        // do nothing...
    }

    @Override
    public void schedulePeriodic(int jobId, long delay) {
        NetPerformJobService.registerListener(this);

        final JobInfo.Builder builder = createBuilder(jobId);
        builder.setPeriodic(delay);
        // Only periodic jobs are persisted, so they are kept across device reboots; one-time jobs
        // are not.
        builder.setPersisted(true);

        enqueue(builder.build());
    }

    @Override
    public void scheduleOnce(int jobId, long minimumLatency) {
        NetPerformJobService.registerListener(this);

        final JobInfo.Builder builder = createBuilder(jobId);
        builder.setMinimumLatency(minimumLatency);

        enqueue(builder.build());
    }

    /**
     * Enqueue job info
     *
     * @param jobInfo job info
     */
    private void enqueue(JobInfo jobInfo) {
        final JobSchedulerSource scheduler = ServiceRegistry.getJobSchedulerApi();
        // Any earlier job with this id is cancelled before the new one is scheduled, so calling a
        // schedule method twice with one id leaves one job.
        scheduler.cancelJob(jobInfo.getId());
        scheduler.scheduleJob(jobInfo);
    }

    @Override
    public void cancel() {
        NetPerformJobService.unregisterListener(this);

        final JobSchedulerSource scheduler = ServiceRegistry.getJobSchedulerApi();
        scheduler.cancelAllJobs();
    }

    /**
     * Create a builder for job info
     *
     * @param jobId       job id
     * @return builder for a job info
     */
    private JobInfo.Builder createBuilder(int jobId) {
        final ComponentName jobService = new ComponentName(Monitor.getContext(),
                NetPerformJobService.class);
        return new JobInfo.Builder(jobId, jobService);
    }
}

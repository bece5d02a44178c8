/*
 * Schedules a persisted periodic job, run by NetPerformJobService, under a caller-chosen id on SDK
 * 21 or later, and does nothing on older SDKs. Each scheduling call registers this instance as the
 * job listener, and the start and stop callbacks here do nothing. Any job with the same id is
 * cancelled before the new one is submitted.
 */
package com.tm.task;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.JobSchedulerSource;
import com.ixvoza.netperform.runtime.NetPerformJobService;

public abstract class PeriodicJobService implements NetPerformJobService.JobServiceListener {

	@Override
	public void onStartJob(JobParameters params) {
	}

	@Override
	public void onStopJob(JobParameters params) {
	}

	@SuppressWarnings("SameParameterValue")
	public void schedulePeriodicJob(int jobId, long intervalMillis) {
		schedulePeriodicJobWithNetwork(jobId, intervalMillis, JobInfo.NETWORK_TYPE_ANY);
	}

	public void schedulePeriodicJobWithNetwork(int jobId, long intervalMillis, int requiredNetwork) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			// This instance is registered before the job is built and scheduled, so it is in place
			// when the job service reports start and stop.
			NetPerformJobService.registerListener(this);
			JobInfo job = createJobBuilder(jobId)
					.setPeriodic(intervalMillis)
					.setPersisted(true)
					.setRequiredNetworkType(requiredNetwork)
					.setBackoffCriteria(15 * 60 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR) // 15 minutes
					.build();
			submitJob(job);
		}
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void submitJob(JobInfo job) {
		JobSchedulerSource jobScheduler = ServiceRegistry.getJobSchedulerApi();
		// replace any job already scheduled under the same id
		jobScheduler.cancelJob(job.getId());
		jobScheduler.scheduleJob(job);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private JobInfo.Builder createJobBuilder(int jobId) {
		ComponentName jobService = new ComponentName(Monitor.getContext(), NetPerformJobService.class);
		return new JobInfo.Builder(jobId, jobService);
	}

}

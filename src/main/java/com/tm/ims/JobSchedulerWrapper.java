/*
 * Forwards job scheduling and cancellation to a lazily fetched JobScheduler; each call becomes a
 * no-op when the scheduler is unavailable.
 */
package com.tm.ims;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.tm.system.api.JobSchedulerSource;

public class JobSchedulerWrapper implements JobSchedulerSource {

	private Context context;
	private JobScheduler jobScheduler;

	JobSchedulerWrapper(Context context) {
		this.context = context;
	}

	private JobScheduler getJobScheduler() {
		// Below SDK 21 the scheduler is never fetched, so scheduleJob, cancelJob and cancelAllJobs
		// do nothing there. The lookup is retried on each call while the field is still null.
		if (jobScheduler == null && ServiceRegistry.getSdkVersion() >= 21) {
			this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		}
		return jobScheduler;
	}

	@TargetApi(value = 21)
	@Override
	public void scheduleJob(JobInfo job) {
		if (getJobScheduler() != null) {
			jobScheduler.schedule(job);
		}
	}

	@TargetApi(value = 21)
	@Override
	public void cancelJob(int jobId) {
		if (getJobScheduler() != null) {
			jobScheduler.cancel(jobId);
		}
	}

	@TargetApi(value = 21)
	@Override
	public void cancelAllJobs() {
		if (getJobScheduler() != null) {
			jobScheduler.cancelAll();
		}
	}
}

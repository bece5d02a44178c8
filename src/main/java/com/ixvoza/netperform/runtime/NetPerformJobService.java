package com.ixvoza.netperform.runtime;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.List;

/**
 * The job service of the SDK's scheduled jobs. Every started or stopped job is passed to the
 * registered listeners, which tell the jobs apart by their id; the work runs in the listeners, so
 * each job is finished when they return.
 */
public class NetPerformJobService extends JobService
{
	/**
	 * Receives the jobs run by this service.
	 */
	public interface JobServiceListener
	{
		void onStartJob(JobParameters jobParameters);

		void onStopJob(JobParameters jobParameters);
	}

	/**
	 * Static, so registrations outlive any service instance; every access locks on this list.
	 */
	private static final List<JobServiceListener> listeners = new ArrayList<>();

	/**
	 * A listener already registered is not added again.
	 */
	public static void registerListener(JobServiceListener listener)
	{
		synchronized (listeners)
		{
			// A null listener is ignored, and a second registration of the same one adds nothing.
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void unregisterListener(JobServiceListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private static List<JobServiceListener> snapshotListeners()
	{
		synchronized (listeners)
		{
			// A copy taken under the lock, so a listener may register or unregister from its
			// callback without a ConcurrentModificationException.
			return new ArrayList<>(listeners);
		}
	}

	/**
	 * Returns false: the listeners have done the job's work when they return.
	 */
	@Override
	public boolean onStartJob(JobParameters params)
	{
		// Each listener runs in turn on the service's main thread before this method returns.
		for (JobServiceListener listener : snapshotListeners())
			listener.onStartJob(params);
		return false;
	}

	/**
	 * Returns false, so a stopped job is not rescheduled beyond its own periodic schedule.
	 */
	@Override
	public boolean onStopJob(JobParameters params)
	{
		for (JobServiceListener listener : snapshotListeners())
			listener.onStopJob(params);
		return false;
	}
}

package com.ixvoza.netperform.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.monitoring.Monitor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's scheduled jobs run in NetPerformJobService: the started SDK holds its hourly job in the
 * job scheduler, and a job the system starts reaches the monitor through the service's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class JobServiceTest {

    /** The hourly job of Monitor.scheduleStartTimer; its start is traced as OnStartFromScheduler. */
    private static final int HOURLY_JOB = 10121984;
    /**
     * The job id Monitor.scheduleAlarm schedules.
     */
    private static final int AFTER_REBOOT_JOB = 26031989;
    /**
     * Event codes as stored in the service traces, as counted by ServiceTraces.count.
     */
    private static final int ON_START_FROM_SCHEDULER = 18;
    private static final int ON_START_SCHEDULED_AFTER_REBOOT = 19;

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    private static NetPerformJobService service() {
        // A fresh service on each call; only onCreate has run on it.
        return Robolectric.buildService(NetPerformJobService.class).create().get();
    }

    @Test
    public void hourlyJobRunsThroughTheJobService() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        // The job must already be pending from the SDK start, with no scheduling in this test.
        JobInfo job = ServiceTraces.jobScheduler().getPendingJob(HOURLY_JOB);
        assertNotNull(job);
        assertEquals(NetPerformJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // 3,600,000 ms is one hour. Persisted means the job survives a reboot.
        assertEquals(3600000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        int traces = ServiceTraces.count(ON_START_FROM_SCHEDULER);

        // Returning false tells the system no work is still running for this job.
        assertFalse(service().onStartJob(ServiceTraces.jobParameters(HOURLY_JOB)));

        // The trace is written asynchronously, so wait for exactly one more.
        SdkStandIn.waitFor(() -> ServiceTraces.count(ON_START_FROM_SCHEDULER) == traces + 1);
    }

    @Test
    public void eachStartedJobReachesTheMonitorOnce() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        // scheduling again registers the scheduler with the service again
        Monitor.getInstance().scheduleAlarm();
        // A second call, so a listener registered twice would show up as a second trace.
        Monitor.getInstance().scheduleAlarm();
        int traces = ServiceTraces.count(ON_START_SCHEDULED_AFTER_REBOOT);

        service().onStartJob(ServiceTraces.jobParameters(AFTER_REBOOT_JOB));

        SdkStandIn.waitFor(() -> ServiceTraces.count(ON_START_SCHEDULED_AFTER_REBOOT) == traces + 1);
        // After the first trace, a 200 ms pause gives a duplicate delivery time to appear before
        // the count is checked again.
        Thread.sleep(200);
        assertEquals(traces + 1, ServiceTraces.count(ON_START_SCHEDULED_AFTER_REBOOT));
    }

    @Test
    public void stoppedOrUnknownJobsAreNotRun() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        int hourly = ServiceTraces.count(ON_START_FROM_SCHEDULER);
        int afterReboot = ServiceTraces.count(ON_START_SCHEDULED_AFTER_REBOOT);
        NetPerformJobService service = service();

        // False from onStopJob asks for no reschedule.
        assertFalse(service.onStopJob(ServiceTraces.jobParameters(HOURLY_JOB)));
        // Id 4711 is not a job the SDK schedules.
        assertFalse(service.onStartJob(ServiceTraces.jobParameters(4711)));

        // After the pause, neither trace count may have moved.
        Thread.sleep(200);
        assertEquals(hourly, ServiceTraces.count(ON_START_FROM_SCHEDULER));
        assertEquals(afterReboot, ServiceTraces.count(ON_START_SCHEDULED_AFTER_REBOOT));
    }
}

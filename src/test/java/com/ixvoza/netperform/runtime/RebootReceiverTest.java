package com.ixvoza.netperform.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.content.Intent;
import android.os.Looper;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.prefs.PrefsKeys;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * After BOOT_COMPLETED the SDK comes back: the boot receiver that the manifest declares traces the
 * start, counts the reboot and schedules the after-reboot job of the job service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RebootReceiverTest {

    /** The job id of Monitor.scheduleAlarm; its start is traced as OnStartScheduledAfterReboot. */
    private static final int AFTER_REBOOT_JOB = 26031989;
    private static final int ON_START_FROM_REBOOT_INTENT = 0;

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    private static void bootCompleted() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootCompletedBringsTheSdkBack() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        ServiceTraces.jobScheduler().cancel(AFTER_REBOOT_JOB);
        int reboots = PrefsKeys.getRebootNumber();
        int traces = ServiceTraces.count(ON_START_FROM_REBOOT_INTENT);

        bootCompleted();

        assertEquals(reboots + 1, PrefsKeys.getRebootNumber());
        JobInfo job = ServiceTraces.jobScheduler().getPendingJob(AFTER_REBOOT_JOB);
        assertNotNull(job);
        assertEquals(NetPerformJobService.class.getName(), job.getService().getClassName());
        assertEquals(40000L, job.getMinLatencyMillis());
        assertFalse(job.isPeriodic());
        SdkStandIn.waitFor(() -> ServiceTraces.count(ON_START_FROM_REBOOT_INTENT) == traces + 1);
    }

    @Test
    public void everyBootIsCountedOnce() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        int reboots = PrefsKeys.getRebootNumber();

        bootCompleted();
        bootCompleted();

        assertEquals(reboots + 2, PrefsKeys.getRebootNumber());
    }

    @Test
    public void otherBroadcastsDoNotReachTheReceiver() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        int reboots = PrefsKeys.getRebootNumber();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(reboots, PrefsKeys.getRebootNumber());
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }
}

package com.tm.async;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LooperSchedulerTest {

    /** A stop and a start in a row, as the monitor does on a quick restart, leave the scheduler running. */
    @Test
    public void tasksRunAgainWhenRestartedBeforeThePurgeRuns() {
        LooperScheduler scheduler = LooperScheduler.create(Looper.getMainLooper());
        scheduler.shutdown();
        scheduler.restartIfShutdown();
        shadowOf(Looper.getMainLooper()).idle();

        AtomicBoolean ran = new AtomicBoolean();
        scheduler.execute(() -> ran.set(true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ran.get());
    }
}

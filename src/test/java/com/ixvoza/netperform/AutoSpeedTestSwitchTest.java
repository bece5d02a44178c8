package com.ixvoza.netperform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.monitoring.Monitor;
import com.tm.personalization.PermissionModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The auto speed test switch: enableAutoSpeedTest, disableAutoSpeedTest, isAutoSpeedTestEnabled.
 * The switch only works where the config allows automatic speed tests (core.permissions,
 * flag.speedtest.auto); the test sets the flag and puts back what it found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AutoSpeedTestSwitchTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    private boolean allowed;
    private boolean enabled;

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        allowed = Monitor.getPermissionModule().isSpeedtestAuto();
        enabled = NetPerformContext.isAutoSpeedTestEnabled();
    }

    /** The config flag and the switch as the test found them. */
    @After
    public void putBack() throws Exception {
        allowAutoSpeedTest(true);
        if (enabled) {
            NetPerformContext.enableAutoSpeedTest();
        } else {
            NetPerformContext.disableAutoSpeedTest();
        }
        allowAutoSpeedTest(allowed);
    }

    /** What the config's core.permissions object does with the flag (ConfigParser). */
    private static void allowAutoSpeedTest(boolean allowed) throws Exception {
        new PermissionModule().applyConfig(new JSONObject().put("flag.speedtest.auto", allowed ? 1 : 0));
    }

    @Test
    public void switchOnAndOff() throws Exception {
        allowAutoSpeedTest(true);

        assertTrue(NetPerformContext.enableAutoSpeedTest());
        assertTrue(NetPerformContext.isAutoSpeedTestEnabled());

        assertTrue(NetPerformContext.disableAutoSpeedTest());
        assertFalse(NetPerformContext.isAutoSpeedTestEnabled());
    }

    @Test
    public void refusedWhereTheConfigDoesNotAllowIt() throws Exception {
        allowAutoSpeedTest(true);
        assertTrue(NetPerformContext.disableAutoSpeedTest());
        allowAutoSpeedTest(false);
        assertFalse(NetPerformContext.enableAutoSpeedTest());
        assertFalse(NetPerformContext.isAutoSpeedTestEnabled());

        // Switched on while allowed, the switch stays on but can't be changed once not allowed.
        allowAutoSpeedTest(true);
        assertTrue(NetPerformContext.enableAutoSpeedTest());
        allowAutoSpeedTest(false);
        assertFalse(NetPerformContext.disableAutoSpeedTest());
        assertTrue(NetPerformContext.isAutoSpeedTestEnabled());
    }
}

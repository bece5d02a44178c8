package com.ixvoza.netperform.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.tm.monitoring.Monitor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * NetPerformService, the sticky service the monitor starts and binds: its lifecycle reaches the
 * monitor's service trace, and it tells carrier-service binds apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class NetPerformServiceTest {

    private static final int ON_CREATE = 10;
    private static final int ON_START_COMMAND = 11;
    private static final int ON_TRIM_MEMORY = 13;
    private static final String CARRIER_SERVICE = "android.service.carrier.CarrierService";

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Test
    public void serviceStartsStickyAndIsTraced() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        int created = ServiceTraces.count(ON_CREATE);
        int started = ServiceTraces.count(ON_START_COMMAND);

        NetPerformService service = Robolectric.buildService(NetPerformService.class).create().get();
        int stickiness = service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), NetPerformService.class), 0, 1);

        assertEquals(Service.START_STICKY, stickiness);
        assertEquals(service.getApplication(), NetPerformService.getApplicationFromService());
        SdkStandIn.waitFor(() -> ServiceTraces.count(ON_CREATE) == created + 1
                && ServiceTraces.count(ON_START_COMMAND) == started + 1);
    }

    @Test
    public void onlyCarrierServiceBindsCount() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        ServiceController<NetPerformService> controller = Robolectric.buildService(NetPerformService.class,
                new Intent(CARRIER_SERVICE)).create();

        controller.bind();
        assertTrue(NetPerformService.isCarrierServiceBound());
        controller.unbind();
        assertFalse(NetPerformService.isCarrierServiceBound());

        ServiceController<NetPerformService> plain = Robolectric.buildService(NetPerformService.class,
                new Intent(RuntimeEnvironment.getApplication(), NetPerformService.class)).create();
        plain.bind();
        assertFalse(NetPerformService.isCarrierServiceBound());
        plain.unbind();
    }

    @Test
    public void memoryTrimIsCountedAndTracedWithItsLevel() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        int pressure = Monitor.getProfileStats().getMemoryPressureEventCount();
        String level = Integer.toString(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        int trims = ServiceTraces.count(ON_TRIM_MEMORY, level);

        Robolectric.buildService(NetPerformService.class).create().get()
                .onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        assertEquals(pressure + 1, Monitor.getProfileStats().getMemoryPressureEventCount());
        SdkStandIn.waitFor(() -> ServiceTraces.count(ON_TRIM_MEMORY, level) == trims + 1);
    }
}

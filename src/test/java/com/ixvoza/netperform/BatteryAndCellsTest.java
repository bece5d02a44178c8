package com.ixvoza.netperform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;
import com.tm.ims.ServiceRegistry;
import com.tm.listeners.ConnectivityListener;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.DozeTracker;
import com.tm.system.api.TelephonySource;
import com.tm.wifi.WifiCollector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Config;

/**
 * Background measurement: battery broadcasts reach the battery trace, and the cell location reaches
 * the cell records with its cell id and without the IMEI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class BatteryAndCellsTest {

    private static LandingZone landingZone;
    private static boolean startUploadAnswered;
    private int before;

    @BeforeClass
    public static void standIn() throws Exception {
        landingZone = LandingZone.of(SdkStandIn.server());
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
        if (!startUploadAnswered) {
            // The host's start sends the opt-in message once per test JVM.
            SdkStandIn.waitFor(() -> Monitor.getProfileStats().getLastMessagePackedTs() > 0);
            startUploadAnswered = true;
        }
        before = landingZone.messages().size();
    }

    @Test
    public void batteryBroadcastShowsInTheMessage() throws Exception {
        Context context = Monitor.getContext();
        StateEvents.restartSdk();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        context.sendBroadcast(new Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        String text = upload("lv{42}", "bi{42}");
        assertTrue(text, text.matches("(?s).*BAT\\{v\\{1}bi\\{t\\{[^}]*}lv\\{42}st\\{5}.*pl\\{1}.*"));
        assertTrue(text, text.matches("(?s).*doz\\{st\\{\\d}t\\{[^}]*}bi\\{42}.*"));
    }

    /**
     * The location listener is requested on a battery check while the device is idle; its first
     * callback has no location yet, the cell location follows.
     */
    @Test
    public void cellLocationShowsWithItsCellIdAndWithoutTheImei() throws Exception {
        Context context = Monitor.getContext();
        StateEvents.restartSdk();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("26201");
        telephony.setNetworkOperatorName("Ixvoza Net");
        telephony.setImei("356938035643809");
        PowerManager power = context.getSystemService(PowerManager.class);
        shadowOf(power).setIsDeviceIdleMode(true);
        try {
            // Battery broadcasts are checked at most every 20 s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
            context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            GsmCellLocation location = new GsmCellLocation();
            location.setLacAndCid(4711, 0x1A2B3C);
            telephony.setCellLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            shadowOf(power).setIsDeviceIdleMode(false);
        }

        String text = upload("|4711#" + 0x1A2B3C + "|262|0}");
        assertTrue(text, text.contains("|6}c{|") && text.contains("|4711#" + 0x1A2B3C + "|262|0}"));
        assertFalse(text, text.contains("356938035643809"));
    }

    /** The cell list that a report's cell update request gets is handed to the cell info listeners. */
    @Test
    public void requestedCellInfoReachesTheCellInfoListeners() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true).build());
        shadowOf(Monitor.getContext().getSystemService(TelephonyManager.class)).setCallbackCellInfos(cells);
        List<List<CellInfo>> heard = new CopyOnWriteArrayList<>();
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                heard.add(cellInfo);
            }
        };
        TelephonySource telephony = ServiceRegistry.getTelephonyApi();
        telephony.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
        try {
            EventBuilder.buildReport(EventBuilder.EnvironmentMode.INIT);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
        }

        assertEquals(cells, heard.get(heard.size() - 1));
    }

    /**
     * The doze broadcast reports the idle mode, the light doze broadcast the light idle mode (not
     * the charger) and the power save broadcast the power save mode.
     */
    @Test
    public void idleAndPowerSaveBroadcastsReportTheirOwnMode() throws Exception {
        StateEvents.restartSdk();
        Context context = Monitor.getContext();
        PowerManager power = context.getSystemService(PowerManager.class);
        List<DozeTracker.DozeState> doze = new CopyOnWriteArrayList<>();
        List<DozeTracker.PowerSaveState> powerSave = new CopyOnWriteArrayList<>();
        ConnectivityListener listener = new ConnectivityListener() {
            @Override
            public void onIdleChanged(DozeTracker.DozeState state) {
                doze.add(state);
            }

            @Override
            public void onIdleChanged(DozeTracker.PowerSaveState state) {
                powerSave.add(state);
            }
        };
        // Set and delivered before the listener comes: the shadow's setters send their own broadcasts.
        shadowOf(power).setIsScreenOn(true);
        shadowOf(power).setIsDeviceIdleMode(false);
        shadowOf(power).setIsPowerSaveMode(true);
        shadowOf(power).setIsDeviceLightIdleMode(true);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Monitor.getInstance().getListenerRegistry().register(listener);
        try {
            context.sendBroadcast(new Intent("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
            context.sendBroadcast(new Intent("android.os.action.POWER_SAVE_MODE_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
            context.sendBroadcast(new Intent("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Monitor.getInstance().getListenerRegistry().unregister(listener);
            shadowOf(power).setIsPowerSaveMode(false);
            shadowOf(power).setIsDeviceLightIdleMode(false);
        }

        assertEquals(Arrays.asList(DozeTracker.DozeState.INACTIVE, DozeTracker.DozeState.ACTIVE), doze);
        assertEquals(Arrays.asList(DozeTracker.PowerSaveState.ACTIVE), powerSave);
    }

    /** The access points of a recent scan are listed in the Wi-Fi report. */
    @Test
    public void scannedAccessPointsShowInTheWifiReport() {
        ScanResult accessPoint = new ScanResult();
        accessPoint.BSSID = "02:11:22:33:44:55";
        accessPoint.SSID = "Ixvoza";
        accessPoint.level = -50;
        accessPoint.frequency = 2412;
        WifiCollector wifi = WifiCollector.getSharedInstance();
        wifi.onWifiScanResults(Collections.singletonList(accessPoint));

        String report = wifi.createReport().toString();
        assertTrue(report, report.contains("021122334455|"));
    }

    /**
     * The measurements uploaded by the app, as the landing zone stored them, with the messages the
     * SDK sent on its own since the test began. The monitor stores its records on its IO threads:
     * the upload waits until each mark is stored or sent.
     */
    private String upload(String... marks) throws Exception {
        SdkStandIn.waitFor(() -> {
            String text = UploadMeasurementsTest.stored() + sent();
            return Arrays.stream(marks).allMatch(text::contains);
        });
        // uploadMeasurements skips an upload within 15 minutes of the last message.
        Monitor.getProfileStats().setLastMessagePackedTs(0);
        assertTrue(UploadMeasurementsTest.upload().success);
        return sent();
    }

    /** The messages the landing zone stored since the test began. */
    private String sent() {
        StringBuilder text = new StringBuilder();
        try {
            for (LandingZone.Message message : landingZone.messages().subList(before, landingZone.messages().size())) {
                text.append(message.text());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }
}

package com.ixvoza.netperform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.LandingZone;
import com.tm.async.Schedulers;
import com.tm.monitoring.Monitor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Arrays;

/**
 * The radio recorders of the running SDK: service state trace and tickets, the signal histogram,
 * the network observations and the connection setup test, each seen in the message that
 * NetPerformContext.uploadMeasurements sends to the landing zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RadioRecordersTest {

    private static LandingZone landingZone;

    private Context context;
    private ShadowTelephonyManager telephony;

    @BeforeClass
    public static void standIn() throws Exception {
        landingZone = LandingZone.of(SdkStandIn.server());
    }

    @Before
    public void started() throws Exception {
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
        // The recorders listen to the SDK's listener registry of this test's application: a
        // restart builds them again on it.
        StateEvents.restartSdk();
        context = Monitor.getContext();
        telephony = shadowOf(context.getSystemService(TelephonyManager.class));
    }

    @Test
    public void serviceStateChangesReachTheTraceAndItsTickets() throws Exception {
        // In service, lost, regained.
        telephony.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE, false));
        telephony.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE, false));
        telephony.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE, false));

        String text = upload("FSL{dt{");
        assertTrue(text.contains("ServiceStateTrace{v{1}records{record{"));
        assertTrue(text.contains("ss{sval{1}"));
        assertTrue(text.contains("ServiceStateTickets{v{1}FSL{dt{"));
    }

    @Test
    public void signalChangesReachTheHistogramAndTheNetworkObservations() throws Exception {
        // Signal while the screen is on; the screen state reaches the recorder on the event thread.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        drainEventThread();
        telephony.setSignalStrength(lte(-95));
        // The histogram counts whole seconds at each level.
        Thread.sleep(1100);
        telephony.setSignalStrength(lte(-110));

        String text = upload();
        assertTrue(text.contains("SIGNALHISTO{v{2}h{nw{0}"));
        // The network observations start with the monitor; that entry may have gone with an
        // earlier message.
        boolean observed = false;
        for (LandingZone.Message message : landingZone.messages()) {
            observed |= message.text().contains("NwOb{e{ev{0}");
        }
        assertTrue(observed);
    }

    @Test
    public void networkChangeRunsTheConnectionSetupTestTaggedWithTheNetwork() throws Exception {
        // LTE to NR. A network change with the screen off after one with the screen on runs the
        // connection setup test whenever the last one ran.
        telephony.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE, true));
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
        networkChange(lte);
        PowerManager power = context.getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(false);
        try {
            networkChange(lte);
            // The probe reports three seconds after it finished.
            SdkStandIn.waitFor(() -> {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                return Monitor.getMeasurementStore().countConnectTests(0, null) > 0;
            });
        } finally {
            shadowOf(power).setIsInteractive(true);
        }

        String text = upload("conn{host{127.0.0.1}port{38471}");
        assertTrue(text.contains("ConnSetups{v{11}url{http://127.0.0.1:38471/favicon.ico}conn{host{127.0.0.1}port{38471}"));
        assertTrue(text.contains("sc{200}"));
        assertTrue(text.contains("tg{NR}"));
    }

    /** The uploaded message, once the monitor's IO threads stored each mark. */
    private static String upload(String... marks) throws Exception {
        SdkStandIn.waitFor(() -> Arrays.stream(marks).allMatch(UploadMeasurementsTest.stored()::contains));
        // uploadMeasurements skips an upload within 15 minutes of the last message.
        Monitor.getProfileStats().setLastMessagePackedTs(0);
        int before = landingZone.messages().size();
        assertTrue(UploadMeasurementsTest.upload().success);
        return landingZone.messages().get(before).text();
    }

    private void networkChange(NetworkInfo active) {
        context.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", active));
        idle();
    }

    private static void drainEventThread() throws InterruptedException {
        boolean[] drained = new boolean[1];
        Schedulers.getEventScheduler().execute(() -> drained[0] = true);
        SdkStandIn.waitFor(() -> drained[0]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service state with the packet-switched registration on LTE, optionally with NR attached. */
    private static ServiceState serviceState(int state, boolean nr) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        serviceState.setOperatorName("Stand-in", "Stand", "26201");
        NetworkRegistrationInfo info = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
                .setRegistrationState(state == ServiceState.STATE_IN_SERVICE
                        ? NetworkRegistrationInfo.REGISTRATION_STATE_HOME
                        : NetworkRegistrationInfo.REGISTRATION_STATE_NOT_REGISTERED_SEARCHING)
                .build();
        if (nr) {
            info.setNrState(NetworkRegistrationInfo.NR_STATE_CONNECTED);
        }
        serviceState.addNetworkRegistrationInfo(info);
        return serviceState;
    }

    private static SignalStrength lte(int rsrp) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-70, rsrp, -10, 10, 15, 1), new CellSignalStrengthNr());
    }
}

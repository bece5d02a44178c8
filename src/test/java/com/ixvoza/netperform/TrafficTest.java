package com.ixvoza.netperform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvoza.example.ExampleApplication;
import com.ixvoza.example.SdkStandIn;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.RATShare;
import com.tm.monitoring.Monitor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The traffic and usage measurement as the running SDK does it: the RAT trace books the time
 * spent on each network type at each connectivity change, the hourly alarm stores it, and the app
 * reads it as radio access technology shares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TrafficTest {

    @BeforeClass
    public static void standIn() throws Exception {
        SdkStandIn.server();
    }

    @Before
    public void started() throws Exception {
        // The changes below are booked only once the host app has started and data collection is
        // active.
        SdkStandIn.waitFor(() -> ExampleApplication.started);
        SdkStandIn.waitFor(NetPerformContext::isDataCollectionActive);
    }

    @Test
    public void timeOnMobileAndWifiShowsInTheRatShares() throws Exception {
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // Each change books the time since the last one to the state before it.
        connectivityChange(lte);
        // The sleeps give each network about a second of booked time, so that neither share is
        // zero.
        Thread.sleep(1000);
        connectivityChange(wifi);
        Thread.sleep(1000);
        // A second Wi-Fi change is needed because time is booked only at a change. Without it, the
        // second spent on Wi-Fi would never be booked.
        connectivityChange(wifi);
        // The hourly alarm stores the trace.
        Monitor.getInstance().onAlarmFired(10121984);

        // The first entry of the one-period query holds the time booked above.
        RATShare today = NetPerformData.getRATShares(1, RadioAccessTechnology.MOBILE_AND_WIFI).get(0);
        assertTrue(today.getPercentageMobile() > 0);
        assertTrue(today.getPercentageWifi() > 0);
        // A Wi-Fi share below 100 shows that the LTE second was counted as well.
        assertTrue(today.getPercentageWifi() < 100);
    }

    /** The active network becomes the given one and the Wi-Fi network state broadcast tells of it. */
    private static void connectivityChange(NetworkInfo active) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        // The active network is set before the broadcast, so that a receiver querying
        // ConnectivityManager sees the new network.
        context.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", active));
        // Runs the receivers queued on the main looper before returning, so the change is booked
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.tm.radio;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.radio.NetworkConfig.NetworkClass2;

import org.junit.Test;

public class NetworkConfigTest {

    @Test
    public void mapsNetworkTypeValuesToTheirGeneration() {
        assertEquals(NetworkClass2.CLASS_2G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_GSM));
        assertEquals(NetworkClass2.CLASS_2G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_1xRTT));
        assertEquals(NetworkClass2.CLASS_3G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(NetworkClass2.CLASS_3G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_TD_SCDMA));
        // A network type given as a bare number still maps to its generation.
        assertEquals(NetworkClass2.CLASS_4G, NetworkConfig.fromValue(19));
        assertEquals(NetworkClass2.CLASS_5G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_NR));
        // WIFI's own value, not a TelephonyManager type, maps to CLASS_WIFI.
        assertEquals(NetworkClass2.CLASS_WIFI, NetworkConfig.fromValue(NetworkClass.WIFI.getValue()));
        // An unmapped value gives UNKNOWN rather than throwing.
        assertEquals(NetworkClass2.UNKNOWN, NetworkConfig.fromValue(99));
    }

    @Test
    public void nrOverLteKeepsTheRawLteType() {
        // NR with an LTE subtype is grouped and coded as 5G, while getRawType keeps LTE.
        NetworkType2 type = NetworkConfig.forValue(NetworkClass.NR.getValue())
                .withSubType(TelephonyManager.NETWORK_TYPE_LTE);

        assertEquals(NetworkClass2.CLASS_5G, type.getGroup());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, type.getCode());
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, type.getRawType());
    }
}

package com.tm.radio;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.radio.NetworkConfig.NetworkGeneration;

import org.junit.Test;

public class NetworkConfigTest {

    @Test
    public void mapsNetworkTypeValuesToTheirGeneration() {
        assertEquals(NetworkGeneration.CLASS_2G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_GSM));
        assertEquals(NetworkGeneration.CLASS_2G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_1xRTT));
        assertEquals(NetworkGeneration.CLASS_3G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(NetworkGeneration.CLASS_3G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_TD_SCDMA));
        assertEquals(NetworkGeneration.CLASS_4G, NetworkConfig.fromValue(19));
        assertEquals(NetworkGeneration.CLASS_5G, NetworkConfig.fromValue(TelephonyManager.NETWORK_TYPE_NR));
        assertEquals(NetworkGeneration.CLASS_WIFI, NetworkConfig.fromValue(NetworkClass.WIFI.getValue()));
        assertEquals(NetworkGeneration.UNKNOWN, NetworkConfig.fromValue(99));
    }

    @Test
    public void nrOverLteKeepsTheRawLteType() {
        RadioNetworkType type = NetworkConfig.forValue(NetworkClass.NR.getValue())
                .withSubType(TelephonyManager.NETWORK_TYPE_LTE);

        assertEquals(NetworkGeneration.CLASS_5G, type.getGroup());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, type.getCode());
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, type.getRawType());
    }
}

package com.ixvoza.example;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the device's network info (robolectric.properties): the platform names the subtype
 * of every NetworkInfo it hands out (the radio type's name for mobile, "" for Wi-Fi), where
 * Robolectric's default network and ShadowNetworkInfo.newInstance leave it null.
 */
@Implements(NetworkInfo.class)
public class DeviceNetworkInfo extends ShadowNetworkInfo {

    @RealObject
    private NetworkInfo networkInfo;

    @Implementation
    protected String getSubtypeName() {
        // A subtype name already set on the object wins over the derived one.
        String name = ReflectionHelpers.getField(networkInfo, "mSubtypeName");
        if (name != null) {
            return name;
        }
        // Any type other than mobile gives the empty string, so callers never see null.
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                ? TelephonyManager.getNetworkTypeName(networkInfo.getSubtype()) : "";
    }
}

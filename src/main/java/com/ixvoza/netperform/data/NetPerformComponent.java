package com.ixvoza.netperform.data;

import com.tm.consent.Preconditions;
import com.tm.tasklog.ReportExtras;
import com.ixvoza.netperform.NetPerformException;

/**
 * Let you specify the Vodafone Netperform component.
 * For instance, like little SDK with use case specific wrapper around NetPerform.
 */
public class NetPerformComponent {
    private static String version = "";
    private static int versionCode = -1;

    /**
     * Adds a specification of the component using NetPerform.
     * SDKs wrapping NetPerform for their own use cases can add itself to it.
     * @param version a string describing the component.
     * @param versionCode the version code of the component.
     * @throws NetPerformException if version is null
     */
    public static void updateComponentInfo(final String version,final int versionCode) throws NetPerformException {
        // A null version is rejected before either field changes, so a failed call leaves the
        // earlier info in place.
        NetPerformComponent.version = Preconditions.requireNonNull(version,"version");
        NetPerformComponent.versionCode = versionCode;
        ReportExtras.logApiCall("NetPerformComponent","updateComponentInfo","v="+version,ReportExtras.getElapsedRealtime());
    }

    /**
     *
     * @return version string
     */
    public static String getVersion() {
        return version;
    }

    /**
     *
     * @return default = -1 | versionCode
     */
    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Is true if version or versionCode differs from its default state.
     * @return true hasInfo
     */
    public static boolean hasInfo(){
        // The defaults "" and -1 mean no info, so setting either a non-empty version or any code
        // other than -1 is enough to return true.
        return !version.isEmpty() || versionCode != -1;
    }
}

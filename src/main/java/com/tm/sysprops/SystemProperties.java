/*
 * Returns a system property only when the manufacturer name contains samsung in any case; on other
 * devices it returns null.
 */
package com.tm.sysprops;

import android.os.Build;

public class SystemProperties {

    private static boolean isSamsung = Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung");

    public static String getSystemProperty(String key) {
        return isSamsung ? SystemPropertyReader.getProperty(key) : null;
    }

}

/*
 * Reads Android system properties by reflection, loading the SystemProperties class once when the
 * class is set up and calling its static get method on each lookup. Both steps run only at SDK
 * level 26 or lower, so newer levels always get null.
 */
package com.tm.sysprops;

import com.tm.ims.ServiceRegistry;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

    public static String getProperty(String property) {
        if (systemPropertiesClass != null && ServiceRegistry.getSdkVersion() <= 26) {
            try {
                Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                // A null receiver is passed because get is static; any reflection failure returns
                // null.
                return (String) getMethod.invoke(null, property);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static Class<?> loadSystemPropertiesClass() {
        if (ServiceRegistry.getSdkVersion() <= 26) {
            try {
                return Class.forName("android.os.SystemProperties");
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

}

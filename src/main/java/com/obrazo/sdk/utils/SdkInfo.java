package com.obrazo.sdk.utils;

/**
 * Nothing in this tree sets the SDK origin or the app key, so both are null.
 */
public final class SdkInfo {

    /**
     * Not instantiable; only the static getters are used.
     */
    private SdkInfo() {
    }

    public static String getSdkOrigin() {
        return null;
    }

    public static String getAppKey() {
        return null;
    }
}

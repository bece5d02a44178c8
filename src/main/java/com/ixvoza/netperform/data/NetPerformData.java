package com.ixvoza.netperform.data;

/**
 * Types of the data results.
 */
public class NetPerformData {

    /**
     * The connections a radio access technology share is computed over.
     */
    public enum RadioAccessTechnology {
        /** Mobile and Wi-Fi connections. */
        MOBILE_AND_WIFI,
        /** Mobile connections only; Wi-Fi is left out. */
        MOBILE_ONLY
    }
}

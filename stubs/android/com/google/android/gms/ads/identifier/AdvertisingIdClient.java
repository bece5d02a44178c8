/*
 * STAND-IN, not the real library: Google Play services' ad id client (play-services-ads-
 * identifier), which no package registry here serves. It is on the compile and test class path
 * only (kept out of the main jar); an app ships the real one. It has just the members the consent
 * layer calls, and answers "unavailable" (null) unless a test has given it an answer with
 * setAdvertisingIdInfo.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    private static volatile Info info;

    /** Test hook: what the next calls answer; null for "unavailable". */
    public static void setAdvertisingIdInfo(Info value) {
        info = value;
    }

    /**
     * Null when unset; the Play services client throws instead, also on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}

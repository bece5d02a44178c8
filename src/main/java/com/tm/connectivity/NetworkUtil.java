/*
 * Answers connectivity and radio questions for the monitor by reading the active NetworkInfo from
 * the connectivity source in ServiceRegistry, values from the telephony source, and device
 * settings from Settings.System below SDK 17 or Settings.Global from 17 on. isNetworkUsable joins
 * the active connection with several roaming gates (monitor component, permission module, a
 * feature check and the data roaming setting) to decide whether the network may be used. Operator
 * identities are built from telephony values; the SIM identity falls back to service state values
 * and is written to prefs whenever it differs from the stored one. The current radio type comes
 * from the telephony network type, then the mobile subtype, and is raised to NR for LTE with a
 * connected NR state.
 */
package com.tm.connectivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.tm.consent.ApnConfig;
import com.tm.consent.FeatureChecks;
import com.tm.monitoring.Monitor;
import com.tm.network.OperatorIdentity;
import com.tm.message.JsonBuilder;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ConnectivitySource;
import com.tm.system.api.TelephonySource;
import com.tm.system.api.WifiSource;
import com.tm.radio.NetworkConfig;
import com.tm.radio.RadioNetworkType;
import com.tm.qos.ServiceStateInfo;

import java.util.HashSet;

@SuppressWarnings("unused")
public class NetworkUtil {

    /**
     * @return gateway ip address for current WiFi connection
     */
    public static String getGatewayAddress() {
        WifiSource wm = ServiceRegistry.getWifiApi();
        StringBuilder buffer = new StringBuilder();
        // Returns an empty string, not null, when there is no WiFi source or no DHCP info.
        if (wm != null) {
            DhcpInfo dhcpInfo = wm.getDhcpInfo();
            if (dhcpInfo != null) {
                int intIP = dhcpInfo.gateway;
                buffer.append(intIP & 0xFF).append(".").append((intIP >> 8) & 0xFF).append(".").append((intIP >> 16) & 0xFF)
                        .append(".").append((intIP >> 24) & 0xFF);
            }
        }
        return buffer.toString();
    }

    public static boolean isNetworkUsable() {
        boolean connected = false;
        try {
            NetworkInfo info = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();

            // Roaming only blocks mobile use when the permission module does not allow message
            // upload while roaming.
            boolean isRoaming = Monitor.getMonitorComponent() != null && Monitor.getMonitorComponent().isRoaming();
            if (isRoaming && Monitor.getPermissionModule().isMessageUploadRoaming()) {
                isRoaming = false;
            }
            // When this feature check is on, a mobile connection is never reported as usable,
            // whatever the roaming state.
            boolean isRoamingApi23 = FeatureChecks.isApi23FeatureOn();

            if (info != null && info.isConnected()) {
                // immediately return on WiFi is active
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                TelephonySource telService = ServiceRegistry.getTelephonyApi();
                if (telService != null) {
                    // All three must hold: data roaming is allowed by the setting, the monitor is
                    // not roaming (or roaming upload is permitted), and the feature check is off.
                    if (isDataAllowed() && !isRoaming && !isRoamingApi23) {
                        connected = true;
                    }
                } else {
                    // A connected mobile network without a telephony source counts as unusable.
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception leaves the result false.
            Monitor.logError(e);
        }
        return connected;
    }

    /**
     * Perform check if the user disabled the Data over Roaming setting
     *
     * @return true if we are not in roaming state or data roaming is allowed
     */
    private static boolean isDataAllowed() {
        boolean result = true;
        boolean isSimRoaming = NetworkUtil.isSimRoaming();
        // The data roaming setting only matters while the SIM is roaming; outside roaming data is
        // always allowed.
        if (isSimRoaming) {
            // Only ENABLED passes, so an unset or unreadable setting (UNKNOWN) blocks data while
            // roaming.
            result = getDataRoamingState() == RoamingState.ENABLED;
        }
        return result;
    }

    public static boolean isWifiConnected() {
        boolean connected = false;
        try {
            NetworkInfo info = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                connected = true;
            }

        } catch (Exception ignore) {
        }
        return connected;
    }

    public static boolean isDataNetworkAvailable() {
        return isMobileNetwork(true);
    }

    /**
     * With checkConnected false, an active mobile network that is still connecting or disconnected
     * also returns true; every other type, WiFi included, returns false.
     */
    public static boolean isMobileNetwork(boolean checkConnected) {
        try {
            NetworkInfo info = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
            if (info == null) {
                return false;
            }
            if (checkConnected && !info.isConnected()) {
                return false;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return true;
                default:
                    return false;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        boolean connected = false;
        try {
            NetworkInfo info = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                connected = true;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
        return connected;
    }

    public static JsonBuilder getRadioInfo() {
        return Monitor.getInstance().getSignalStats();
    }

    @SuppressWarnings("deprecation")
    public static HashSet<ApnConfig> getApnList(Context context) {
        HashSet<ApnConfig> apnList = new HashSet<>();
        // The telephony carriers provider is only read below SDK 17; from 17 on only the active
        // connection entry below can be added.
        if (ServiceRegistry.getSdkVersion() < 17) {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                ApnConfig cfg = new ApnConfig();
                // Auth type 2 marks entries from the current APN list.
                cfg.setAuthType(2);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName != null && columnName.equals("apn")) {
                        cfg.setApnProxy(cursor.getString(i));
                    } else if (columnName != null && columnName.equals("name")) {
                        cfg.setApnName(cursor.getString(i));
                    }
                }
                apnList.add(cfg);
            }
            if (cursor != null) {
                cursor.close();
            }
            cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ApnConfig cfg = new ApnConfig();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName != null && columnName.equals("apn")) {
                        cfg.setApnProxy(cursor.getString(i));
                    } else if (columnName != null && columnName.equals("name")) {
                        cfg.setApnName(cursor.getString(i));
                    }
                }
                // HashSet.add keeps an existing equal element, so the entry is removed first and
                // re-added with auth type 1 to mark it preferred; whether it matches a current
                // entry depends on ApnConfig equality.
                apnList.remove(cfg);
                cfg.setAuthType(1);
                apnList.add(cfg);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // On any SDK, an active mobile connection with extra info adds an entry of auth type 3
        // that carries the extra info as proxy and an empty name.
        NetworkInfo info = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null) {
            ApnConfig proxy = new ApnConfig();
            proxy.setAuthType(3);
            proxy.setApnProxy(info.getExtraInfo());
            proxy.setApnName("");
            apnList.add(proxy);
        }
        return apnList;
    }

    public static int getPreferredNetworkMode() {
        int result = -1;
        Context context = Monitor.getContext();

        // Settings.Global is used from SDK 17; older devices keep the key in Settings.System. -1
        // is returned when the setting is absent.
        if (ServiceRegistry.getSdkVersion() < 17) {
            result = getSystemSettingInt(context, "preferred_network_mode", -1);
        } else {
            result = getGlobalSettingInt(context, "preferred_network_mode", -1);
        }
        return result;
    }

    public static RoamingState getDataRoamingState() {
        int result = RoamingState.UNKNOWN.getValue();
        Context context = Monitor.getContext();

        if (ServiceRegistry.getSdkVersion() < 17) {
            result = getSystemSettingInt(context, "data_roaming", RoamingState.UNKNOWN.getValue());
        } else {
            result = getGlobalSettingInt(context, "data_roaming", RoamingState.UNKNOWN.getValue());
        }

        // fromValue turns the -1 default and any value other than 0 or 1 into UNKNOWN.
        return RoamingState.fromValue(result);
    }

    public static int getAirplaneMode() {
        int result = -1;
        Context context = Monitor.getContext();

        if (ServiceRegistry.getSdkVersion() < 17) {
            result = getSystemSettingInt(context, Settings.System.AIRPLANE_MODE_ON, -1);
        } else {
            // Returns -1 when the setting is absent, otherwise the stored value, usually 0 or 1.
            result = getGlobalSettingInt(context, Settings.Global.AIRPLANE_MODE_ON, -1);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static int getSystemSettingInt(Context context, String key, int defaultValue) {
        return Settings.System.getInt(context.getContentResolver(), key, defaultValue);
    }

    private static int getGlobalSettingInt(Context context, String key, int defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), key, defaultValue);
    }

    public static OperatorIdentity getSimIdentity() {
        TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
        return resolveSimIdentity(telephonyApi);
    }

    public static OperatorIdentity resolveSimIdentity(TelephonySource telephonyApi) {
        // The stored identity is loaded first so that a change can be detected and persisted.
        OperatorIdentity storedIdentity = PrefsKeys.getSimOperatorInfo();
        OperatorIdentity identity = buildSimIdentity(telephonyApi);

        // Fallback identity takes operator numeric and long name from the service state and sets
        // no country.
        if (!identity.isValid()) {
            identity = buildFallbackIdentity();
        }
        // On a change the new identity is written to prefs and returned; when equal, the stored
        // instance is returned.
        if (!storedIdentity.equals(identity)) {
            PrefsKeys.setSimOperatorInfo(identity);
            storedIdentity = identity;
        }
        return storedIdentity;
    }

    private static OperatorIdentity buildSimIdentity(TelephonySource telephonyApi) {
        OperatorIdentity identity = new OperatorIdentity(OperatorIdentity.OperatorSource.SIM);
        // A null telephony source yields an identity with only its SIM source set.
        if (telephonyApi != null) {
            identity.setOperator(telephonyApi.getSimOperator())
                    .setOperatorName(telephonyApi.getSimOperatorName())
                    .setCountry(telephonyApi.getSimCountryIso());
        }
        return identity;
    }

    private static OperatorIdentity buildFallbackIdentity() {
        OperatorIdentity identity = new OperatorIdentity(OperatorIdentity.OperatorSource.SIM);
        ServiceStateInfo connection = Monitor.getInstance().getServiceStateInfo();
        if (connection != null) {
            identity.setOperator(connection.getOperatorNumeric())
                    .setOperatorName(connection.getOperatorAlphaLong());
        }
        return identity;
    }

    public static OperatorIdentity getNetworkIdentity() {
        TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
        return buildNetworkIdentity(telephonyApi);
    }

    public static OperatorIdentity buildNetworkIdentity(TelephonySource telephonyApi) {
        OperatorIdentity identity = new OperatorIdentity(OperatorIdentity.OperatorSource.NETWORK);
        // A null telephony source yields an identity with only its NETWORK source set.
        if (telephonyApi != null) {
            identity.setOperator(telephonyApi.getNetworkOperator())
                    .setOperatorName(telephonyApi.getNetworkOperatorName());
        }
        return identity;
    }

    @TargetApi(23)
    public static NetworkCapabilities getNetworkCapabilities() {
        NetworkCapabilities networkCapabilities = null;

        // Returns null below SDK 23 or when there is no active network.
        if (ServiceRegistry.getSdkVersion() >= 23) {
            ConnectivitySource cm = ServiceRegistry.getConnectivityApi();
            Network network = ServiceRegistry.getConnectivityApi().getActiveNetwork();
            if (network != null) {
                networkCapabilities = cm.getNetworkCapabilities(network);
            }
        }
        return networkCapabilities;
    }


    public static boolean isSimRoaming() {
        TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
        return isSimEnabled(telephonyApi);
    }

    public static boolean isSimEnabled(TelephonySource telephonyApi) {
        // Returns the roaming detector's answer for the given telephony source.
        return Monitor.getInstance().getRoamingDetector().isRoaming(telephonyApi);
    }

    public static int getDataConnectionState() {
        int connectionType = 0;
        // From SDK 26 the result is 1 or 0 by voice capability; below that it is the connectivity
        // source's network type, so the value means different things by SDK level.
        if (ServiceRegistry.getSdkVersion() >= 26) {
            connectionType = ServiceRegistry.getTelephonyApi().isVoiceCapable() ? 1 : 0;
        } else {
            connectionType = ServiceRegistry.getConnectivityApi().getNetworkType();
        }
        return connectionType;
    }

    public static int getNetworkTypeCode() {
        try {
            TelephonySource telephonyApi = ServiceRegistry.getTelephonyApi();
            if (telephonyApi != null) {
                // Returns 0 when there is no telephony source or the call throws.
                return telephonyApi.getNetworkType();
            }
        } catch (Exception e){
            Monitor.logError(e);
        }
        return 0;
    }

    public static int getNetworkSubtype() {
        try {
            NetworkInfo activeNetwork = ServiceRegistry.getConnectivityApi().getActiveNetworkInfo();
            // The subtype is only taken for TYPE_MOBILE; otherwise 0.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return activeNetwork.getSubtype();
            }
        } catch (Exception e){
            Monitor.logError(e);
        }
        return 0;
    }

    public static RadioNetworkType getCurrentNetworkType() {
        int type = 0;
        try {
            type = getNetworkTypeCode();

            // A zero telephony type falls back to the mobile connection subtype.
            if (type == 0) {
                type = getNetworkSubtype();
            }

            // LTE with a connected NR carrier is reported as NR
            if ((type == NetworkConfig.NetworkClass.LTE.getValue() || type == NetworkConfig.NetworkClass.LTE_CA.getValue())
                    && ServiceRegistry.getTelephonyApi().getServiceState().getNrState() == ServiceStateInfo.NrState.CONNECTED) {
                // The LTE or LTE_CA code is kept as the subtype of the NR result.
                return NetworkConfig.forValue(NetworkConfig.NetworkClass.NR.getValue()).withSubType(type);
            }
        } catch (Exception e) {
            // On an exception the type read so far is still mapped by forValue.
            Monitor.logError(e);
        }
        return NetworkConfig.forValue(type);
    }

    /**
     * Values match the integers stored in the data_roaming setting, with -1 used when it is
     * absent.
     */
    public enum RoamingState {
        UNKNOWN(-1),
        DISABLED(0),
        ENABLED(1);

        private final int value;

        RoamingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RoamingState fromValue(int value) {
            switch (value) {
                case 0:
                    return DISABLED;
                case 1:
                    return ENABLED;
                default:
                    return UNKNOWN;
            }
        }
    }
}

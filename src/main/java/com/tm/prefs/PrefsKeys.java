/*
 * Provides typed static getters and setters for one app-private SharedPreferences store, each tied
 * to a key constant and a default that is returned while the key is absent. Reads and writes go
 * through the SharedPrefs helpers, which open the store lazily. Most setters write one key and
 * apply it at once, while clearRandomIds, setLastCorelibVersion and applyConfig group several
 * writes into one editor and one apply. Three random identifiers are created on first read and
 * kept until cleared, two limits texts are stored Base64-encoded, and applyConfig lets a
 * configuration overwrite arbitrary keys by type code.
 */
package com.tm.prefs;

import android.text.TextUtils;

import com.tm.config.NetPerformConfig;
import com.tm.consent.DataCodec;
import com.tm.connectivity.SystemStats;
import com.tm.listeners.AppStates;
import com.tm.monitoring.Monitor;
import com.tm.network.OperatorIdentity;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Helper class to change state of generic preferences storage.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PrefsKeys extends SharedPrefs {

	// Preference keys
	static final String KEY_PREF_FILE_INIT_TS = "KEY_PREF_FILE_INIT_TS";
	static final String PREFKEY_LAST_RIL_LOG_APPEND = "PREFKEY_LAST_RIL_LOG_APPEND";
	static final String PREFKEY_LAST_CALL_LOG_APPEND = "PREFKEY_LAST_CALL_LOG_APPEND";
	static final String PREFKEY_LAST_NR_HASH = "PREFKEY_LAST_NR_HASH";
	static final String PREFKEY_LAST_NR_HASH_TIMESTAMP = "PREFKEY_LAST_NR_HASH_TIMESTAMP";
	static final String PREFKEY_UNKNOWN_TETHERING_INTERFACE = "PREFKEY_UNKNOWN_TETHERING_INTERFACE";
	static final String PREFKEY_DURATION_LAST_CALL = "PREFKEY_DURATION_LAST_CALL";
	static final String KEY_OPT_INOUT = "KEY_OPT_INOUT";
	static final String KEY_OPT_IN_TS = "KEY_OPT_IN_TS";
	static final String PREFKEY_DISPLAY_STATE = "PREFKEY_DISPLAY_STATE";
	static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
	static final String KEY_RANDOM_ID_1 = "KEY_RANDOM_ID_1";
	static final String KEY_RANDOM_ID_2 = "KEY_RANDOM_ID_2";
	static final String KEY_RANDOM_ID_3 = "KEY_RANDOM_ID_3";
	static final String KEY_SCEME_ID = "KEY_SCEME_ID";
	static final String KEY_DEVICE_ROOT_STATE = "KEY_DEVICE_ROOT_STATE";
	static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
	static final String KEY_LAST_CORELIB_VERSION_CODE = "KEY_LAST_CORELIB_VERSION_CODE";
	static final String KEY_LAST_CORELIB_VERSION = "KEY_LAST_CORELIB_VERSION";
	static final String REBOOT_NUMBER = "reboot.number";
	static final String FACE_TIME_LAST_TRIGGER = "facetime.lasttrigger";
	static final String NOTIFICATION_LAST_TRIGGER = "notification.lasttrigger";
	static final String SCREEN_LAST_TRIGGER = "screen.lasttrigger";
	static final String KEY_TIMESTAMP_TM_SERVICE_OFF = "KEY_TIMESTAMP_TM_SERVICE_OFF";
	// Used only as a prefix: the caller's source string is appended, giving one stored entry per
	// source, e.g. source "a" uses key "KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_a".
	static final String KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_ = "KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_";
	static final String KEY_LAST_RAT_SS_TS = "KEY_LAST_RAT_SS_TS";
	static final String KEY_LAST_RAT = "KEY_LAST_RAT";
	static final String KEY_USAGE_ACCESS_REQUIRED = "KEY_USAGE_ACCESS_REQUIRED";
	static final String KEY_SIM_OPERATOR_INFO = "simOperatorInfo";
	static final String KEY_LAST_SERVICE_STATE = "KEY_LAST_SERVICE_STATE";
	static final String KEY_HEART_BEAT_STATE = "KEY_HEART_BEAT_STATE";
	static final String KEY_ANON_MODES = "KEY_ANON_MODES";
	static final String KEY_AUTO_TEST_MSG_TRANS = "KEY_AUTO_TEST_MSG_TRANS";
	static final String KEY_LIMITS_DATA = "KEY_LIMITS_DATA";
	static final String KEY_LIMITS_VOICE = "KEY_LIMITS_VOICE";
	static final String BAT_LAST_DB_STORE_TRANSACTION = "bat.last_db_store_transaction";
	static final String KEY_OUI_EASYBOX = "KEY_OUI_EASYBOX";
	static final String KEY_OUI_FRITZBOX = "KEY_OUI_FRITZBOX";
	static final String KEY_APP_USAGE_MOBILE_QUERY_TS = "KEY_APP_USAGE_MOBILE_QUERY_TS";
	static final String KEY_APP_USAGE_WIFI_QUERY_TS = "KEY_APP_USAGE_WIFI_QUERY_TS";
	static final String KEY_APP_USAGE_QUERY_TS = "KEY_APP_USAGE_QUERY_TS";
	static final String KEY_LAST_CALL_TS = "KEY_LAST_CALL_TS";


	// Target types for the one-letter codes parsed by toValueType; UNKNOWN covers any other code
	// and makes applyConfig skip that entry.
	public enum ValueType {
        UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN
    }

	// The argument is only the fallback returned while nothing is stored; it is not applied to the
	// stored counter.
	public static Long getLastRilLogAppend(long modulo) {
		return getLong(PREFKEY_LAST_RIL_LOG_APPEND, modulo);
	}

	public static void setLastRilLogAppend(Long appendCounter) {
		putLong(PREFKEY_LAST_RIL_LOG_APPEND, appendCounter);
	}

	public static Long getLastCallLogAppend() {
		return getLong(PREFKEY_LAST_CALL_LOG_APPEND, -1);
	}

	public static void setLastCallLogAppend(Long appendCounter) {
		putLong(PREFKEY_LAST_CALL_LOG_APPEND, appendCounter);
    }

	// Returns null, not an empty string, when no hash is stored, because getString passes null as
	// the default.
	public static String getLastNrHash() {
		return getString(PREFKEY_LAST_NR_HASH);
	}

	public static void setLastNrHash(String hash) {
		putString(PREFKEY_LAST_NR_HASH, hash);
	}

	public static Long getLastNrHashTimestamp() {
		return getLong(PREFKEY_LAST_NR_HASH_TIMESTAMP, -1);
	}

	public static void setLastNrHashTimestamp(Long timestamp) {
		putLong(PREFKEY_LAST_NR_HASH_TIMESTAMP, timestamp);
	}

	public static String getUnknownTetheringInterface() {
		return getString(PREFKEY_UNKNOWN_TETHERING_INTERFACE);
	}

	public static void setUnknownTetheringInterface(String interfaceName) {
		putString(PREFKEY_UNKNOWN_TETHERING_INTERFACE, interfaceName);
	}

	public static int getLastCallDuration() {
		return getInt(PREFKEY_DURATION_LAST_CALL, 0);
	}

	public static void setLastCallDuration(int duration) {
		putInt(PREFKEY_DURATION_LAST_CALL, duration);
	}


    // The -4242 default is a sentinel that tells an absent key apart from a stored value. Any
    // stored value above zero reads as true, and zero or below reads as false, e.g. 1 gives true,
    // 0 gives false and unset gives null. A stored -4242 would also read as null.
    public static Boolean getOptInOut() {
        final int defaultValue = -4242;
        final int optInOut = getInt(KEY_OPT_INOUT, defaultValue);
        return optInOut == defaultValue ? null : (optInOut > 0);
    }

    // Stores the raw int; getOptInOut interprets it only by its sign.
    public static void setOptInOut(int optInOut) {
        putInt(KEY_OPT_INOUT, optInOut);
    }

    public static long getOptInTs() {
        return getLong(KEY_OPT_IN_TS, -1);
    }

    public static void setOptInTs(long timestamp) {
        putLong(KEY_OPT_IN_TS, timestamp);
    }

	// When unset, falls back to the code of AppStates' STATE_UNKNOWN event rather than a fixed
	// number.
	public static int getDisplayState() {
		return getInt(PREFKEY_DISPLAY_STATE, AppStates.AppStateEvent.STATE_UNKNOWN.getCode());
	}

	public static void setDisplayState(int state) {
		putInt(PREFKEY_DISPLAY_STATE, state);
	}

	public static String getDeviceId() {
		return getStringOrDefault(KEY_DEVICE_ID, "");
	}

	public static void setDeviceId(String deviceId) {
		putString(KEY_DEVICE_ID, deviceId);
	}

	// Creates the id lazily. If nothing or an empty string is stored, eight bytes from
	// SecureRandom are hex-encoded with DataCodec, stored and returned, so later calls return the
	// same value until clearRandomIds runs.
	public static String getRandomId2() {
		String rand2 = getStringOrDefault(KEY_RANDOM_ID_2, "");
		if (TextUtils.isEmpty(rand2)) {
			Random random = new SecureRandom();
			byte[] randomBytes = new byte[8];
			random.nextBytes(randomBytes);
			rand2 = DataCodec.bytesToHex(randomBytes);
			putString(KEY_RANDOM_ID_2, rand2);
		}
		return rand2;
	}

	/**
	 * Persists the given schemeId into the locally stored shared preferences.
	 *
	 * @param schemeId The scheme id
	 */
	public static void setSchemeId(int schemeId) {
		putInt(KEY_SCEME_ID, schemeId);
	}

	// Same lazy generation as getRandomId2, under its own key.
	public static String getRandomId3() {
		String rand3 = getStringOrDefault(KEY_RANDOM_ID_3, "");
		if (TextUtils.isEmpty(rand3)) {
			Random random = new SecureRandom();
			byte[] randomBytes = new byte[8];
			random.nextBytes(randomBytes);
			rand3 = DataCodec.bytesToHex(randomBytes);
			putString(KEY_RANDOM_ID_3, rand3);
		}
		return rand3;
	}

	// Same lazy generation as getRandomId2, under its own key.
	public static String getRandomId1() {
		String rand1 = getStringOrDefault(KEY_RANDOM_ID_1, "");
		if (TextUtils.isEmpty(rand1)) {
			Random random = new SecureRandom();
			byte[] randomBytes = new byte[8];
			random.nextBytes(randomBytes);
			rand1 = DataCodec.bytesToHex(randomBytes);
			putString(KEY_RANDOM_ID_1, rand1);
		}
		return rand1;
	}

	// Writes empty strings instead of removing the keys. The TextUtils.isEmpty check in each
	// getter treats these as missing, so the next read produces a fresh id. All three writes go
	// out in a single apply.
	public static void clearRandomIds() {
		final PrefsEditor editor = new PrefsEditor();
		editor.putString(KEY_RANDOM_ID_1, "");
		editor.putString(KEY_RANDOM_ID_2, "");
		editor.putString(KEY_RANDOM_ID_3, "");
		editor.apply();
	}

	public static void setDeviceRootState(final boolean rooted) {
		putBoolean(KEY_DEVICE_ROOT_STATE, rooted);
	}

	public static boolean getDeviceRootState() {
		return getBoolean(KEY_DEVICE_ROOT_STATE, false);
	}

	public static int getLastVersionCode() {
		return getInt(KEY_LAST_VERSION_CODE, 0);
	}

    public static void setLastVersionCode(int version) {
		putInt(KEY_LAST_VERSION_CODE, version);
	}

	public static int getLastCorelibVersionCode() {
		return getInt(KEY_LAST_CORELIB_VERSION_CODE, 0);
	}

	public static String getLastCorelibVersion() {
		return getStringOrDefault(KEY_LAST_CORELIB_VERSION, "");
    }

    // Code and name are put into one editor and applied together, so both keys change in the same
    // apply call.
    public static void setLastCorelibVersion(int code, String version) {
		final PrefsEditor editor = new PrefsEditor();
		editor.putInt(KEY_LAST_CORELIB_VERSION_CODE, code);
		editor.putString(KEY_LAST_CORELIB_VERSION, version);
		editor.apply();
	}

	public static int getRebootNumber() {
		return getInt(REBOOT_NUMBER, 0);
	}

    public static void setRebootNumber(int counter) {
		putInt(REBOOT_NUMBER, counter);
    }

    // Default is evaluated on every call, so an unset value follows the wall-clock time of the
    // current run.
    public static long getFacetimeLastTrigger() {
        return getLong(FACE_TIME_LAST_TRIGGER, SystemStats.getCurrentTimeMillis());
    }

    public static void setFacetimeLastTrigger(long ts) {
		putLong(FACE_TIME_LAST_TRIGGER, ts);
    }

	public static long getNotificationLastTrigger(long defaultValue) {
		return getLong(NOTIFICATION_LAST_TRIGGER, defaultValue);
	}

	public static void setNotificationLastTrigger(long uptimeMs) {
		putLong(NOTIFICATION_LAST_TRIGGER, uptimeMs);
	}

	public static long getScreenLastTrigger(long defaultValue) {
		return getLong(SCREEN_LAST_TRIGGER, defaultValue);
	}


	public static void setScreenLastTrigger(long uptimeMs) {
		putLong(SCREEN_LAST_TRIGGER, uptimeMs);
	}

	public static long getTimestampTmServiceOff() {
		return getLong(KEY_TIMESTAMP_TM_SERVICE_OFF, -1);
	}

	public static void setTimestampTmServiceOff(long timestamp) {
		putLong(KEY_TIMESTAMP_TM_SERVICE_OFF, timestamp);
	}

	public static String getSignalLevelSourceRatValidity(String source) {
		return getString(KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_+ source);
	}

	public static void setSignalLevelSourceRatValidity(String source, String ratValidity) {
		putString(KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_+ source, ratValidity);
	}

    // Like getFacetimeLastTrigger, an unset value reads as the current wall-clock time of each
    // call.
    public static long getLastRatSsTs() {
        return getLong(KEY_LAST_RAT_SS_TS, SystemStats.getCurrentTimeMillis());
    }


    public static void setLastRatSsTs(long timeMillis) {
		putLong(KEY_LAST_RAT_SS_TS, timeMillis);
	}

	public static int getLastRat() {
		return getInt(KEY_LAST_RAT, 0);
	}

	public static void setLastRat(int lastRat) {
		putInt(KEY_LAST_RAT, lastRat);
	}

	// The setter writes only 1 or 0, so the -4711 default means the key was never written and
	// becomes null; otherwise 1 gives true and 0 gives false.
	public static Boolean getUsageAccessRequired() {
		final int unavailable = -4711;
		final int result = getInt(KEY_USAGE_ACCESS_REQUIRED, unavailable);
		return result == unavailable ? null : (result > 0);
	}

	public static void setUsageAccessRequired(boolean accessRequired) {
		putInt(KEY_USAGE_ACCESS_REQUIRED, accessRequired ? 1 : 0);
	}

	// When nothing is stored, an empty string is handed to OperatorIdentity.fromJson.
	public static OperatorIdentity getSimOperatorInfo() {
		return OperatorIdentity.fromJson(getStringOrDefault(KEY_SIM_OPERATOR_INFO, ""));
	}

	public static void setSimOperatorInfo(OperatorIdentity operatorIdentity) {
		// Stored as the identity's JSON text, the same form that getSimOperatorInfo parses back.
		putString(KEY_SIM_OPERATOR_INFO, operatorIdentity.toJson().toString());
	}

	public static int getLastServiceState() {
		return getInt(KEY_LAST_SERVICE_STATE, -1);
	}

	public static void setLastServiceState(int state) {
		putInt(KEY_LAST_SERVICE_STATE, state);
	}

    // Maps a reset entry's type code: "s", "i", "l", "f" and "b" are matched case-sensitively, so
    // "S" or an empty code yields UNKNOWN.
    private static ValueType toValueType(final String type) {
        switch (type) {
            case "s":
                return ValueType.STRING;
            case "i":
                return ValueType.INTEGER;
            case "l":
                return ValueType.LONG;
            case "f":
                return ValueType.FLOAT;
            case "b":
                return ValueType.BOOLEAN;
            default:
                return ValueType.UNKNOWN;
        }
    }

	public static boolean getHeartBeatState() {
		return getBoolean(KEY_HEART_BEAT_STATE, false);
	}

	public static void setHeartBeatState(boolean state) {
		putBoolean(KEY_HEART_BEAT_STATE, state);
	}

    public static void setAnonModes(String anonModes) {
        putString(KEY_ANON_MODES, anonModes);
    }

    public static String getAnonModes() {
        return getStringOrDefault(KEY_ANON_MODES, "");
    }

    public static void setAutoTestMsgTrans(long clock) {
        putLong(KEY_AUTO_TEST_MSG_TRANS, clock);
    }

    public static long getAutoTestMsgTrans() {
        return getLong(KEY_AUTO_TEST_MSG_TRANS, 0L);
    }

    // Stored Base64-encoded through putBase64String; getLimitsData decodes it on read.
    public static void setLimitsData(String text) {
        putBase64String(KEY_LIMITS_DATA, text);
    }


    public static String getLimitsData() {
        // An unset key decodes the empty default, which yields an empty string; getLimitsVoice
        // behaves the same for its key.
        return getBase64String(KEY_LIMITS_DATA, "");
    }

    public static void setLimitsVoice(String text) {
        putBase64String(KEY_LIMITS_VOICE, text);
    }


    public static String getLimitsVoice() {
        return getBase64String(KEY_LIMITS_VOICE, "");
    }


    public static void setBatLastDbStoreTransaction(long clock) {
        putLong(BAT_LAST_DB_STORE_TRANSACTION, clock);
    }

    public static long getBatLastDbStoreTransaction() {
        // An unset value reads as the current wall-clock time of each call.
        return getLong(BAT_LAST_DB_STORE_TRANSACTION, SystemStats.getCurrentTimeMillis());
    }

    public static String getOuiEasybox() {
        return getStringOrDefault(KEY_OUI_EASYBOX, "");
    }

	public static String getOuiFritzbox() {
		return getStringOrDefault(KEY_OUI_FRITZBOX, "");
	}

	public static void setOuiEasybox(String applyConfig) {
		putString(KEY_OUI_EASYBOX,applyConfig);
	}

	public static void setOuiFritzbox(String applyConfig) {
		putString(KEY_OUI_FRITZBOX,applyConfig);
	}

    // Each reset entry is read as key, value and type code. Values are parsed for their type and
    // put into one editor that is applied once after the loop. An empty reset list creates no
    // editor and writes nothing.
    public static void applyConfig(NetPerformConfig config) {
        if (!config.getResetPrefs().isEmpty()) {
            final PrefsEditor edit = new PrefsEditor();
            for (final String[] kv : config.getResetPrefs()) {
                final String key = kv[0];
                final String value = kv[1];
                final ValueType type = toValueType(kv[2]);

                // A value that fails to parse, e.g. "abc" for type "i", throws
                // NumberFormatException. The exception is logged, only that entry is skipped, and
                // the remaining entries are still written.
                try {
                    switch (type) {
                        case STRING:
                            edit.putString(key, value);
                            break;
                        case BOOLEAN:
                            // Boolean.parseBoolean does not throw: any text other than "true", in
                            // any letter case, stores false.
                            edit.putBoolean(key, Boolean.parseBoolean(value));
                            break;
                        case INTEGER:
                            edit.putInt(key, Integer.parseInt(value));
                            break;
                        case LONG:
                            edit.putLong(key, Long.parseLong(value));
                            break;
                        case FLOAT:
                            edit.putFloat(key, Float.parseFloat(value));
                            break;
                        // UNKNOWN entries land here and are not written.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Monitor.logError(e);
                }
            }
            // A single apply after the loop commits all successfully parsed entries together.
            edit.apply();
        }
    }


    // The caller supplies the value returned while no timestamp is stored; the wifi and overall
    // query timestamps below work the same way.
    public static long getAppUsageMobileQueryTs(long defaultValue) {
        return getLong(KEY_APP_USAGE_MOBILE_QUERY_TS, defaultValue);
    }

    public static void setAppUsageMobileQueryTs(long ts) {
        putLong(KEY_APP_USAGE_MOBILE_QUERY_TS, ts);
    }


    public static long getAppUsageWifiQueryTs(long defaultValue) {
        return getLong(KEY_APP_USAGE_WIFI_QUERY_TS, defaultValue);
    }

    public static void setAppUsageWifiQueryTs(long ts) {
        putLong(KEY_APP_USAGE_WIFI_QUERY_TS, ts);
    }

    public static long getAppUsageQueryTs(long defaultValue) {
        return getLong(KEY_APP_USAGE_QUERY_TS, defaultValue);
    }

    public static void setAppUsageQueryTs(long ts) {
        putLong(KEY_APP_USAGE_QUERY_TS, ts);
    }

	public static void setLastCallTs(long timestamp) {
		putLong(KEY_LAST_CALL_TS, timestamp);
	}

	public static long getLastCallTs(long defaultValue) {
		return getLong(KEY_LAST_CALL_TS, defaultValue);
	}

}

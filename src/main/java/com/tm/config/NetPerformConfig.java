/*
 * A typed view over PropertyBag holding the SDK settings parsed from a config file. The static
 * block registers each known key in defaults with a ValueType derived from a sample value's boxed
 * class. The getters read values through PropertyBag using the same fallback values, so the two
 * sites must be kept in sync. Each instance also owns a SpeedTestSettings and a PermissionModule,
 * and build metadata is returned as fixed values.
 */
package com.tm.config;

import com.tm.consent.PropertyBag;
import com.tm.personalization.PermissionModule;
import com.tm.speedtest.SpeedTestSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetPerformConfig extends PropertyBag
{
	/**
	 * The value categories a registered key can hold.
	 */
	protected enum ValueType
	{
		STRING, BOOLEAN, INT, LONG, DOUBLE, STRING_ARRAY
	}

	private final SpeedTestSettings extraConfig = new SpeedTestSettings();
	private final PermissionModule traceSettings = new PermissionModule();

	private static final String BATTERY_TRACE_INTERVAL_KEY = "flag.batterytrace.interval";

	/**
	 * Shared across all instances and filled once at class load. It records only each key's
	 * expected type; the fallback values live in the getters. It is protected, so the package and
	 * subclasses can read it.
	 */
	protected static final HashMap<String, ValueType> defaults = new HashMap<String, ValueType>();
	/**
	 * Serves as both the registered sample value and the getter fallback, so core.flag.proc is
	 * typed BOOLEAN and defaults to false.
	 */
	private static boolean procFlag = false;
	/**
	 * Returned as is by getBatteryTraceInterval; it is not read from the property bag.
	 */
	private static int batteryTraceInterval = 5;

	/**
	 * These empty arrays fix the STRING_ARRAY type and are also handed out as getter fallbacks, so
	 * callers receive the same shared instances.
	 */
	private static final String[] DEFAULT_SSID_FILTER = new String[]
	{};

	private static final String[] DEFAULT_RESET_PREF_KEYS = new String[]
	{};
	private static final String[] DEFAULT_RESET_PREF_VALUES = new String[]
	{};
	private static final String[] DEFAULT_RESET_PREF_VALUE_TYPES = new String[]
	{};

	static
	{
		// General information.
		defaults.put("core.config.id", valueTypeOf(0l));
		// The boxed class of each literal picks the type: 0l becomes Long and so LONG, false
		// becomes Boolean and so BOOLEAN.
		defaults.put("core.config.isproduction", valueTypeOf(false));
		defaults.put("core.config.sdk.compat", valueTypeOf(""));

		defaults.put("core.lz.01", valueTypeOf(""));
		defaults.put("core.lz.debug", valueTypeOf(""));
		// The l suffix registers these as LONG; without it they would box to Integer and register
		// as INT.
		defaults.put("core.tx.interval.wifi.hours", valueTypeOf(22l));
		defaults.put("core.tx.interval.mobile.hours", valueTypeOf(30l));
		defaults.put("core.tx.interval.store.hours", valueTypeOf(36l));

		// Feedback URL.
		defaults.put("core.url.fbk.QoS", valueTypeOf(""));
		defaults.put("core.url.fbk.App", valueTypeOf(""));
		defaults.put("core.url.fbk.SpeedOthers", valueTypeOf(""));
		defaults.put("core.url.service.store", valueTypeOf("/Services/StoreMessage/"));
		defaults.put("core.url.service.feedback", valueTypeOf("/Services/Feedback/"));

		defaults.put("core.url.cfg", valueTypeOf(""));

		defaults.put("core.location.cfg.speedtest", valueTypeOf(""));
		defaults.put("core.url.fmt", valueTypeOf(""));

		// Preferences.
		defaults.put("core.db.name", valueTypeOf("ro_core.db"));
		defaults.put("core.localprefs.name", valueTypeOf("ro_core_prefs"));
		defaults.put("core.logprefs.name", valueTypeOf("ro_core_logs"));

		// SDK behavior.
		defaults.put("core.flag.optin.auto", valueTypeOf(false));
		defaults.put("core.flag.key_y1", valueTypeOf(false));

		defaults.put("core.flag.debugtrace", valueTypeOf(false));

		defaults.put("core.conntest.url", valueTypeOf("https://www.google.com/favicon.ico"));

		// Locations.
		defaults.put("core.locations.persistent", valueTypeOf(true));
		// A plain int literal registers INT, while 10.0 registers DOUBLE.
		defaults.put("core.locations.max", valueTypeOf(300));
		defaults.put("core.locations.wifi.scan", valueTypeOf(true));
		defaults.put("core.locations.crit.acc.min", valueTypeOf(1600));
		defaults.put("core.locations.crit.dur", valueTypeOf(40000l));
		defaults.put("core.locations.crit.dist", valueTypeOf(10.0));
		defaults.put("core.locations.crit.dist.short", valueTypeOf(300000l));

		defaults.put("core.locations.crit.acc", valueTypeOf(2));
		defaults.put("core.locations.crit.force", valueTypeOf(false));

		// Reset flags.
		defaults.put("core.reset.apptraces", valueTypeOf(true));
		defaults.put("core.reset.voicedata", valueTypeOf(true));
		defaults.put("core.reset.qostrace", valueTypeOf(true));
		defaults.put("core.reset.connectionsetup", valueTypeOf(true));
		defaults.put("core.reset.speedtesthistory", valueTypeOf(true));
		defaults.put("core.reset.scheduledtasks", valueTypeOf(true));
		defaults.put("core.reset.facetime", valueTypeOf(true));
		defaults.put("core.reset.signalstrength", valueTypeOf(true));
		defaults.put("core.reset.battery", valueTypeOf(true));
		defaults.put("core.reset.rattrace", valueTypeOf(true));
		defaults.put("core.reset.servicestatetrace", valueTypeOf(true));
		// String[] values register STRING_ARRAY.
		defaults.put("core.reset.prefs.keys", valueTypeOf(DEFAULT_RESET_PREF_KEYS));
		defaults.put("core.reset.prefs.values", valueTypeOf(DEFAULT_RESET_PREF_VALUES));
		defaults.put("core.reset.prefs.valuetypes", valueTypeOf(DEFAULT_RESET_PREF_VALUE_TYPES));

		defaults.put("core.wifi.ssid.filter", valueTypeOf(DEFAULT_SSID_FILTER));
		defaults.put("core.wifi.ssid.mask", valueTypeOf(""));

		defaults.put("core.wifi.cap", valueTypeOf(false));

		// Registered from procFlag, which holds false at this point.
		defaults.put("core.flag.proc", valueTypeOf(procFlag));
	}

	/**
	 * @return version and build id of this build
	 */
	public static String getBuildId()
	{
		// Fixed build identifier, independent of any loaded config.
		return "7.0.4-20201216-092550_9c0499";
	}

	public int getBuildNumber()
	{
		return 1064;
	}

	public String getLibraryName()
	{
		return "CoreLib";
	}

	public String getSdkVersion()
	{
		// ConfigLoader.isValidVersion requires the config's sdk compat string to be a prefix of
		// this value.
		return "7.0.4";
	}

	/**
	 * Protected, so instances are created within this package, for example by ConfigParser, or by
	 * subclasses.
	 */
	protected NetPerformConfig()
	{
	}

	/**
	 * @return the trace settings
	 */
	public PermissionModule getTraceSettings()
	{
		return traceSettings;
	}

	private static NetPerformConfig.ValueType valueTypeOf(Object value)
	{
		// Calls getClass on the value, so a null sample throws; any class not listed falls back to
		// STRING.
		Class<?> type = value.getClass();
		if (String.class == type)
			return ValueType.STRING;
		else if (Double.class == type)
			return ValueType.DOUBLE;
		else if (Integer.class == type)
			return ValueType.INT;
		else if (Long.class == type)
			return ValueType.LONG;
		else if (Boolean.class == type)
			return ValueType.BOOLEAN;
		else if (String[].class == type)
			return ValueType.STRING_ARRAY;
		else
			return ValueType.STRING;
	}

	/**
	 * @return the dbName
	 */
	public String getDbName()
	{
		// The fallback repeats the value registered in the static block.
		return getString("core.db.name", "ro_core.db");
	}

	/**
	 * @return the localPrefsName
	 */
	public String getLocalPrefsName()
	{
		return getString("core.localprefs.name", "ro_core_prefs");
	}

	/**
	 * @return the logPrefsName
	 */
	public String getLogPrefsName()
	{
		return getString("core.logprefs.name", "ro_core_logs");
	}

	public boolean isOptinAuto()
	{
		return getBoolean("core.flag.optin.auto", false);
	}

	public boolean isKeyY1()
	{
		return getBoolean("core.flag.key_y1", false);
	}

	public long getConfigId()
	{
		// Read by ConfigLoader to record the embedded config id; 0 when the key is absent.
		return getLong("core.config.id", 0l);
	}

	public boolean isProduction()
	{
		return getBoolean("core.config.isproduction", false);
	}

	public String getSdkCompat()
	{
		// An empty fallback makes isValidVersion reject configs that lack this key.
		return getString("core.config.sdk.compat", "");
	}

	public String getConnTestUrl()
	{
		return getString("core.conntest.url", "https://www.google.com/favicon.ico");
	}

	public String getLz01()
	{
		return getString("core.lz.01", "");
	}

	public String getFbkQoSUrl()
	{
		return getString("core.url.fbk.QoS", "");
	}

	public String getFbkAppUrl()
	{
		return getString("core.url.fbk.App", "");
	}

	public String getLzDebug()
	{
		return getString("core.lz.debug", "");
	}

	public long getWifiIntervalHours()
	{
		return getLong("core.tx.interval.wifi.hours", 22l);
	}

	public long getMobileIntervalHours()
	{
		return getLong("core.tx.interval.mobile.hours", 30l);
	}

	public long getStoreIntervalHours()
	{
		return getLong("core.tx.interval.store.hours", 36l);
	}

	public String getCfgUrl()
	{
		return getString("core.url.cfg", "");
	}

	public String getFmtUrl()
	{
		return getString("core.url.fmt", "");
	}

	public String getSpeedtestCfgLocation()
	{
		return getString("core.location.cfg.speedtest", "");
	}

	public boolean isLocationsPersistent()
	{
		return getBoolean("core.locations.persistent", true);
	}

	public int getLocationsMax()
	{
		return getInt("core.locations.max", 300);
	}

	public boolean isWifiScanEnabled()
	{
		return getBoolean("core.locations.wifi.scan", true);
	}

	public int getCritAccMin()
	{
		return getInt("core.locations.crit.acc.min", 1600);
	}

	public long getCritDuration()
	{
		return getLong("core.locations.crit.dur", 40000l);
	}

	public double getCritDistance()
	{
		return getDouble("core.locations.crit.dist", 10.0);
	}

	public long getCritDistanceShort()
	{
		return getLong("core.locations.crit.dist.short", 300000l);
	}

	public int getCritAccuracy()
	{
		return getInt("core.locations.crit.acc", 2);
	}

	public boolean isCritForce()
	{
		return getBoolean("core.locations.crit.force", false);
	}

	public String getSpeedOthersUrl()
	{
		return getString("core.url.fbk.SpeedOthers", "");
	}

	public String getStoreServiceUrl()
	{
		return getString("core.url.service.store", "/Services/StoreMessage/");
	}

	public String getFeedbackServiceUrl()
	{
		return getString("core.url.service.feedback", "/Services/Feedback/");
	}

	public boolean isResetAppTraces()
	{
		return getBoolean("core.reset.apptraces", true);
	}

	public boolean isResetVoiceData()
	{
		return getBoolean("core.reset.voicedata", true);
	}

	public boolean isResetQosTrace()
	{
		return getBoolean("core.reset.qostrace", true);
	}

	public boolean isResetConnectionSetup()
	{
		return getBoolean("core.reset.connectionsetup", true);
	}

	public boolean isResetSpeedTestHistory()
	{
		return getBoolean("core.reset.speedtesthistory", true);
	}

	public boolean isResetScheduledTasks()
	{
		return getBoolean("core.reset.scheduledtasks", true);
	}

	public boolean isResetFacetime()
	{
		return getBoolean("core.reset.facetime", true);
	}

	public boolean isResetBattery()
	{
		return getBoolean("core.reset.battery", true);
	}

	public boolean isResetRatTrace()
	{
		return getBoolean("core.reset.rattrace", true);
	}

	public boolean isResetServiceStateTrace()
	{
		return getBoolean("core.reset.servicestatetrace", true);
	}

	public boolean isResetSignalStrength()
	{
		return getBoolean("core.reset.signalstrength", true);
	}

	public SpeedTestSettings getExtraConfig()
	{
		return extraConfig;
	}

	public String[] getWifiSsidFilter()
	{
		return getStringArray("core.wifi.ssid.filter", DEFAULT_SSID_FILTER);
	}

	public String getWifiSsidMask()
	{
		return getString("core.wifi.ssid.mask", "");
	}

	public List<String[]> getResetPrefs()
	{
		// Pairs the three arrays by index: keys {"a","b"}, values {"1","2"} and types
		// {"int","bool"} give [["a","1","int"],["b","2","bool"]].
		String[] keys = getStringArray("core.reset.prefs.keys", DEFAULT_RESET_PREF_KEYS);
		String[] values = getStringArray("core.reset.prefs.values", DEFAULT_RESET_PREF_VALUES);
		String[] valueTypes = getStringArray("core.reset.prefs.valuetypes", DEFAULT_RESET_PREF_VALUE_TYPES);

		final List<String[]> result = new ArrayList<String[]>();

		// An empty array, or keys and values of different lengths, yields an empty list.
		if (keys.length > 0 && values.length > 0 && valueTypes.length > 0 && keys.length == values.length)
		{
			for (int i = 0; i < keys.length; i++)
				result.add(new String[]
				{ keys[i], values[i], valueTypes[i] });
		}

		return result;
	}

	public boolean isProcFlag()
	{
		// Falls back to procFlag, which is false.
		return getBoolean("core.flag.proc", procFlag);
	}


	public boolean isWifiCap()
	{
		return getBoolean("core.wifi.cap", false);
	}

	public boolean isDebugTrace()
	{
		return getBoolean("core.flag.debugtrace", false);
	}

	public int getBatteryTraceInterval()
	{
		// Always the static value 5 unless other code changes it; the property bag is not
		// consulted.
		return batteryTraceInterval;
	}
}

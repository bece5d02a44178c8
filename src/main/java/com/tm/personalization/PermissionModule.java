/*
 * Holds server-driven feature flags and location-request modes in static fields, so every instance
 * reads and writes the same values. applyConfig copies recognised keys from a JSON object and
 * leaves absent keys at their current value, which starts as the default declared here; the
 * getters return the current values. Boolean flags arrive as integers, with 0 meaning off and any
 * other number on, while the mode entries are plain integers where 0 means no mode.
 */
package com.tm.personalization;

import com.tm.monitoring.Monitor;
import com.tm.consent.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionModule {

	/**
	 * Each key string names the JSON entry that applyConfig uses to overwrite the field declared
	 * after it; the field's initializer holds until such an entry arrives.
	 */
	private static String phoneStateRequiredKey = "flag.permissions.required.read_phone_state";
	private static boolean phoneStateRequired = false;

	private static String callLogRequiredKey = "flag.permissions.required.read_call_log";
	private static boolean callLogRequired = false;

	private static String logServerKey = "flag.log.server";
	private static boolean logServer = false;

	/**
	 * Total and per-app traffic collection default to on; applying a config with one of these keys
	 * set to 0 turns it off for all instances.
	 */
	private static String totalWifiDataKey = "flag.data.total.wifi";
	private static boolean totalWifiData = true;

	private static String totalMobileDataKey = "flag.data.total.mobile";
	private static boolean totalMobileData = true;

	private static String appsWifiDataKey = "flag.data.apps.wifi";
	private static boolean appsWifiData = true;

	private static String appsMobileDataKey = "flag.data.apps.mobile";
	private static boolean appsMobileData = true;

	/**
	 * Defaults to off, unlike the traffic flags around it.
	 */
	private static String appsCleanupKey = "flag.data.apps.cleanup";
	private static boolean appsCleanup = false;

	private static String cellDataKey = "flag.data.cell";
	private static boolean cellData = true;

	private static String locationDataKey = "flag.data.location";
	private static boolean locationData = true;

	private static String appsUsageKey = "flag.apps.usage";
	private static boolean appsUsage = true;

	private static String appsInstalledKey = "flag.apps.installed";
	private static boolean appsInstalled = true;

	private static String appsBgTputKey = "flag.apps.bgtput";
	private static boolean appsBgTput = true;

	private static String connTestWifiKey = "flag.conntest.wifi";
	private static boolean connTestWifi = true;

	private static String connTestMobileKey = "flag.conntest.mobile";
	private static boolean connTestMobile = true;

	/**
	 * Roaming-related behaviour defaults to off, both for connection tests and for message upload.
	 */
	private static String connTestRoamKey = "flag.conntest.roam";
	private static boolean connTestRoam = false;

	private static String messageUploadRoamingKey = "flag.messageupload.inroaming";
	private static boolean messageUploadRoaming = false;

	private static String callsKey = "flag.calls";
	private static boolean calls = true;

	private static String locationWifiKey = "flag.location.wifi";
	private static boolean locationWifi = true;

	private static String locationCellKey = "flag.location.cell";
	private static boolean locationCell = true;

	private static String locationGpsKey = "flag.location.gps";
	private static boolean locationGps = true;

	/**
	 * The speed-test mode starts at 3 and every other mode at 0, which the matching has...Mode
	 * getter treats as not set.
	 */
	private static String speedtestModeKey = "mode.location.req.speedtest";
	private static int speedtestMode = 3;

	private static String connTestModeKey = "mode.location.req.conntest";
	private static int connTestMode = 0;

	private static String postCallModeKey = "mode.location.req.postcall";
	private static int postCallMode = 0;

	private static String inCallModeKey = "mode.location.req.incall";
	private static int inCallMode = 0;

	private static String fsLossModeKey = "mode.location.req.fsloss";
	private static int fsLossMode = 0;

	private static String displayGeneralKey = "flag.display.general";
	private static boolean displayGeneral = true;

	private static String wifiSsidKey = "flag.wifi.ssid";
	/**
	 * The SSID flag defaults to off while the SSID store flag defaults to on.
	 */
	private static boolean wifiSsid = false;

	private static String wifiSsidStoreKey = "flag.wifi.ssid.store";
	private static boolean wifiSsidStore = true;

	private static String feedbackAppKey = "flag.feedback.app";
	private static boolean feedbackApp = true;

	private static String journeyKey = "flag.journey";
	private static boolean journey = true;

	private static String journeyCellularMobilityKey = "flag.journey.cellular.mobility";
	private static boolean journeyCellularMobility = true;

	private static String wifiMobilityKey = "flag.wifi.mobility";
	private static boolean wifiMobility = true;

	private static String batteryTraceKey = "flag.batterytrace";
	private static boolean batteryTrace = true;

	private static String raTraceKey = "flag.rattrace";
	private static boolean raTrace = true;

	private static String tmsTraceKey = "flag.tmstrace";
	private static boolean tmsTrace = true;

	/**
	 * This flag and the automatic speed-test flag after it default to off.
	 */
	private static String extDataKey = "flag.ext.data";
	private static boolean extData = false;

	private static String speedtestAutoKey = "flag.speedtest.auto";
	private static boolean speedtestAuto = false;

	/**
	 * Does nothing for a null or empty object. Keys are applied in the order listed, and a failure
	 * on one key sends control to the catch, so keys applied before it keep their new values and
	 * later keys keep their previous values.
	 */
	public void applyConfig(final JSONObject obj) {
		try {
			if (obj != null && obj.length() > 0) {
				// Only keys present in the object are touched; a missing key never resets a field
				// to its default.
				if (obj.has(phoneStateRequiredKey)) {
					phoneStateRequired = parseBoolean(obj, phoneStateRequiredKey);
				}
				if (obj.has(callLogRequiredKey)) {
					callLogRequired = parseBoolean(obj, callLogRequiredKey);
				}
				if (obj.has(logServerKey)) {
					logServer = parseBoolean(obj, logServerKey);
				}
				if (obj.has(totalWifiDataKey)) {
					totalWifiData = parseBoolean(obj, totalWifiDataKey);
				}
				if (obj.has(totalMobileDataKey)) {
					totalMobileData = parseBoolean(obj, totalMobileDataKey);
				}
				if (obj.has(appsWifiDataKey)) {
					appsWifiData = parseBoolean(obj, appsWifiDataKey);
				}
				if (obj.has(appsMobileDataKey)) {
					appsMobileData = parseBoolean(obj, appsMobileDataKey);
				}
				if (obj.has(appsCleanupKey)) {
					appsCleanup = parseBoolean(obj, appsCleanupKey);
				}
				if (obj.has(cellDataKey)) {
					cellData = parseBoolean(obj, cellDataKey);
				}
				if (obj.has(locationDataKey)) {
					locationData = parseBoolean(obj, locationDataKey);
				}
				if (obj.has(appsUsageKey)) {
					appsUsage = parseBoolean(obj, appsUsageKey);
				}
				if (obj.has(appsInstalledKey)) {
					appsInstalled = parseBoolean(obj, appsInstalledKey);
				}
				if (obj.has(appsBgTputKey)) {
					appsBgTput = parseBoolean(obj, appsBgTputKey);
				}
				if (obj.has(connTestWifiKey)) {
					connTestWifi = parseBoolean(obj, connTestWifiKey);
				}
				if (obj.has(connTestMobileKey)) {
					connTestMobile = parseBoolean(obj, connTestMobileKey);
				}
				if (obj.has(connTestRoamKey)) {
					connTestRoam = parseBoolean(obj, connTestRoamKey);
				}
				if (obj.has(messageUploadRoamingKey)) {
					messageUploadRoaming = parseBoolean(obj, messageUploadRoamingKey);
				}
				if (obj.has(callsKey)) {
					calls = parseBoolean(obj, callsKey);
				}
                if (obj.has(locationCellKey)) {
                    locationCell = parseBoolean(obj, locationCellKey);
                }
                if (obj.has(locationWifiKey)) {
                    locationWifi = parseBoolean(obj, locationWifiKey);
                }
                if (obj.has(locationGpsKey)) {
                    locationGps = parseBoolean(obj, locationGpsKey);
                }
				if (obj.has(speedtestModeKey)) {
					// Mode values are stored as given, with no range check; a value that getInt
					// cannot read ends applyConfig through the catch.
					speedtestMode = obj.getInt(speedtestModeKey);
				}
				if (obj.has(connTestModeKey)) {
					connTestMode = obj.getInt(connTestModeKey);
				}
				if (obj.has(postCallModeKey)) {
					postCallMode = obj.getInt(postCallModeKey);
				}
				if (obj.has(inCallModeKey)) {
					inCallMode = obj.getInt(inCallModeKey);
				}
				if (obj.has(fsLossModeKey)) {
					fsLossMode = obj.getInt(fsLossModeKey);
				}
				if (obj.has(wifiSsidKey)) {
					wifiSsid = parseBoolean(obj, wifiSsidKey);
				}
				if (obj.has(wifiSsidStoreKey)) {
					wifiSsidStore = parseBoolean(obj, wifiSsidStoreKey);
				}
				if (obj.has(displayGeneralKey)) {
					displayGeneral = parseBoolean(obj, displayGeneralKey);
				}
				if (obj.has(feedbackAppKey)) {
					feedbackApp = parseBoolean(obj, feedbackAppKey);
				}
				if (obj.has(journeyKey)) {
					journey = parseBoolean(obj, journeyKey);
				}
				if (obj.has(journeyCellularMobilityKey)) {
					journeyCellularMobility = parseBoolean(obj, journeyCellularMobilityKey);
				}
				if (obj.has(wifiMobilityKey)) {
					wifiMobility = parseBoolean(obj, wifiMobilityKey);
				}
				if (obj.has(batteryTraceKey)) {
					batteryTrace = parseBoolean(obj, batteryTraceKey);
				}
				if (obj.has(raTraceKey)) {
					raTrace = parseBoolean(obj, raTraceKey);
				}
				if (obj.has(tmsTraceKey)) {
					tmsTrace = parseBoolean(obj, tmsTraceKey);
				}
				if (obj.has(extDataKey)) {
					extData = parseBoolean(obj, extDataKey);
				}
				if (obj.has(speedtestAutoKey)) {
					speedtestAuto = parseBoolean(obj, speedtestAutoKey);
				}
			}
		} catch (Exception e) {
			// Errors are reported rather than thrown, so a bad config never reaches the caller as
			// an exception.
			Logger.reportError(this.getClass().getName(), e);
		}
	}

	/**
	 * Reads the value with getInt: 0 becomes false and any other int becomes true, so 1 or 2 give
	 * true. When the value cannot be read as an int, the error is logged and null is returned;
	 * assigning that null to a boolean field throws, which ends applyConfig through its catch.
	 */
	private Boolean parseBoolean(JSONObject obj, String key) {
		Boolean b = null;
		try {
			b = obj.getInt(key) != 0;
		} catch (JSONException e) {
			Monitor.logError(e);
		}
		return b;
	}

	public boolean isLogServerEnabled() {
		return logServer;
	}

	public boolean isTotalWifiData() {
		return totalWifiData;
	}

	public boolean isTotalMobileData() {
		return totalMobileData;
	}

	public boolean isAppsWifiData() {
		return appsWifiData;
	}

	public boolean isAppsMobileData() {
		return appsMobileData;
	}

	public boolean isAppsCleanup() {
		return appsCleanup;
	}

	public boolean isCellData() {
		return cellData;
	}

	public boolean isLocationData() {
		return locationData;
	}

	public boolean isAppsUsage() {
		return appsUsage;
	}

	public boolean isAppsInstalled() {
		return appsInstalled;
	}

	public boolean isAppsBgTput() {
		return appsBgTput;
	}

	public boolean isCalls() {
		return calls;
	}

    public boolean isConnTestWifi() { return  connTestWifi; }

    public boolean isConnTestMobile() { return  connTestMobile; }

    public boolean isConnTestRoam() { return  connTestRoam; }

	public boolean isMessageUploadRoaming() { return messageUploadRoaming; }

	public boolean isLocationCell() {
		return locationCell;
	}

	public boolean isLocationWifi() {
		return locationWifi;
	}

	public boolean isLocationGps() {
		return locationGps;
	}

	/**
	 * True for any nonzero mode, negatives included; with the defaults it is true because the mode
	 * starts at 3.
	 */
	public boolean hasSpeedtestMode() {
		return speedtestMode != 0;
	}

	public int getSpeedtestMode() {
		return speedtestMode;
	}

	/**
	 * False by default because the mode starts at 0; like the other has...Mode getters, any
	 * nonzero value counts as set.
	 */
	public boolean hasConnTestMode() {
		return connTestMode != 0;
	}

	public int getConnTestMode() {
		return connTestMode;
	}

	public boolean hasPostCallMode() {
		return postCallMode != 0;
	}

	public int getPostCallMode() {
		return postCallMode;
	}

	public boolean hasInCallMode() {
		return inCallMode != 0;
	}

	public int getInCallMode() {
		return inCallMode;
	}

	public boolean hasFsLossMode() {
		return fsLossMode != 0;
	}

	public int getFsLossMode() {
		return fsLossMode;
	}

	/**
	 * Off unless a config sets flag.wifi.ssid to a nonzero value.
	 */
	public boolean isWifiSsid() {
		return wifiSsid;
	}

	public boolean isWifiSsidStore() {
		return wifiSsidStore;
	}

	public boolean isDisplayGeneral() {
		return displayGeneral;
	}

	public boolean isJourney() {
		return journey;
	}

	public boolean isJourneyCellularMobility() {
		return journeyCellularMobility;
	}

	public boolean isWifiMobility() {
		return wifiMobility;
	}

	public boolean isBatteryTrace() {
		return batteryTrace;
	}

	public boolean isRaTrace() {
		return raTrace;
	}

	public boolean isTmsTrace() {
		return tmsTrace;
	}

	public boolean isExtData() {
		return extData;
	}

	/**
	 * Off unless a config sets flag.speedtest.auto to a nonzero value.
	 */
	public boolean isSpeedtestAuto() {
		return speedtestAuto;
	}

}

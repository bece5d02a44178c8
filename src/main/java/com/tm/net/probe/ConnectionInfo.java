/*
 * Builds a snapshot of the active connection as a Wi-Fi flag, a level value and a network name,
 * all filled in by the static factory create(boolean). On Wi-Fi the name is the SSID, and it is
 * read only when the permission module allows it. Otherwise the level field carries a network-type
 * code and the name field carries the operator name.
 */
package com.tm.net.probe;

import com.tm.connectivity.NetworkUtil;
import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.tm.wifi.WifiInfoSnapshot;

/**
 * ConnectionInfo.
 */
public class ConnectionInfo {

	/**
	 * The defaults -1, -1 and "" stay in place until create or a setter replaces them.
	 */
	private int wifiFlag = -1;
	private int signalLevel = -1;
	private String ssid = "";

	public int getWifiFlag() {
		return wifiFlag;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getSsid() {
		return ssid;
	}

	/**
	 * Sets the currently connected network name
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setWifiFlag(int wifiFlag) {
		this.wifiFlag = wifiFlag;
	}

	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	/**
	 * Wi-Fi keeps signal level -1; the SSID is read only when the SSID flag is on,
	 * else left empty.
	 */
	public static ConnectionInfo create(boolean wifi) {
		ConnectionInfo tmpConInfo = new ConnectionInfo();
		if (wifi) {
			tmpConInfo.setWifiFlag(1);
			tmpConInfo.setSsid(Monitor.getPermissionModule().isWifiSsid() ? currentSsid() : "");
		}
		else {
			tmpConInfo.setWifiFlag(0);
			// Off Wi-Fi this field holds the current network type's code, not a measured signal
			// strength.
			tmpConInfo.setSignalLevel(NetworkUtil.getCurrentNetworkType().getCode());
			// For mobile data the ssid field carries the operator name built from the data network
			// identity.
			tmpConInfo.setSsid(NetworkUtil.buildNetworkIdentity(ServiceRegistry.getDataNetwork()).getOperatorName());
		}
		return tmpConInfo;
	}

	/**
	 * Returns "" rather than null when there is no connection info or its SSID is null.
	 */
	private static String currentSsid() {
		WifiInfoSnapshot conInfo = ServiceRegistry.getWifiApi().getConnectionInfo();
		String nwName = null;
		if (conInfo != null) {
			nwName = conInfo.getSsid();
		}
		return nwName != null ? nwName : "";
	}
}

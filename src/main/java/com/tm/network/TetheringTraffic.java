/*
 * Tracks traffic on the device's tethering interface across calls to refresh(). Each call finds
 * the active interface and classifies it as WiFi (1), USB (2), Bluetooth (3), unknown (4) or none
 * (0). It then logs received and sent bytes against a baseline taken when that interface first
 * appeared. The interface is sought through a hidden connectivity method below SDK 24, otherwise
 * by probing fixed name groups under /sys/class/net. State carries between calls through
 * lastInterface, lastUid and the baseline map, and names outside every group are persisted as a
 * '#'-joined preference that is reloaded on construction.
 */
package com.tm.network;

import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.consent.ReflectionCaller;
import com.tm.timeutil.DateUtil;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.WifiSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TetheringTraffic {
	private final String TAG = "RO.TetheringTraffic";
	/**
	 * Type of the current interface: 0 none, 1 to 3 the key of the matching name group, 4 an
	 * interface found by reflection that fits no group.
	 */
	private int uid = 0;
	/**
	 * uid from the previous refresh; a change between calls counts as a new tethering session and
	 * resets the baseline.
	 */
	private int lastUid  = 0;
	/**
	 * Latest byte count minus the baseline; zero right after a baseline is taken or reset.
	 */
	private long rxDelta = 0;
	private long txDelta = 0;
	/**
	 * Interface chosen by the previous refresh, or "unknown" when none was found; compared with
	 * the new choice to decide between logging and resetting.
	 */
	private String lastInterface = "unknown";
	private ReflectionCaller reflector;
	/**
	 * Key 1 holds received bytes and key 2 sent bytes at the moment tracking began for the current
	 * interface; an empty map means no baseline yet.
	 */
	private HashMap<Integer, Long> baselineCounters;
	/**
	 * Names found by reflection that belong to no group, kept in a set and persisted so they
	 * survive restarts.
	 */
	private HashSet<String> interfaceNames;
	private WifiSource networkInfo;
	/**
	 * Candidate names per uid, used when reflection yields nothing; the keys 1, 2 and 3 become the
	 * uid.
	 */
	private HashMap<Integer, List<String>> interfaceGroups;

	public TetheringTraffic() {
		reflector = ServiceRegistry.getConnectivityApi().getNetworkState();
		baselineCounters = new HashMap<Integer, Long>(2);
		interfaceNames = new HashSet<String>();
		// Runs after the set is created, so names stored by earlier runs merge into it.
		loadInterfaceNames();
		networkInfo = ServiceRegistry.getWifiApi();

		// Variable for fallback.
		interfaceGroups = new HashMap<Integer, List<String>>(3);

		List<String> interfaceNameList1 = new ArrayList<String>();
		interfaceNameList1.add("wlan0");		// main WLAN interface for WiFi
		interfaceNameList1.add("wl0.1");		// second WLAN interface for WiFi
		interfaceNameList1.add("swlan0");		// second WLAN interface for WiFi

		interfaceGroups.put(1, interfaceNameList1);

		List<String> interfaceNameList2 = new ArrayList<String>();
		interfaceNameList2.add("rndis0");		// USB tethering
		interfaceNameList2.add("usb0");			// USB tethering
		interfaceGroups.put(2, interfaceNameList2);

		List<String> interfaceNameList3 = new ArrayList<String>();
		interfaceNameList3.add("bt-pan");	// Bluetooth tethering
		interfaceNameList3.add("bnep0");	// Bluetooth tethering
		interfaceGroups.put(3, interfaceNameList3);
	}

	/** UID of the current tethering interface type. */
	public Integer getUid() {
		return uid;
	}

	/** Bytes received on the tethering interface since the baseline was taken. */
	public long getRxDelta() {
		return rxDelta;
	}

	/** Bytes sent from the tethering interface since the baseline was taken. */
	public long getTxDelta() {
		return txDelta;
	}

	/** Name of the occurred tethering interfaces. */
	public String getInterfaceNames() {
		if (interfaceNames == null) {
			return "";
		}

		// Joins with '#', the same separator loadInterfaceNames splits on, so the stored string
		// reads back into the same set; the order follows HashSet iteration.
		StringBuilder builder = new StringBuilder();
		for (String item : interfaceNames) {
			if (builder.length() == 0) {
				builder.append(item);
			} else {
				builder.append("#");
				builder.append(item);
			}
		}

		return builder.toString();
	}

	public void refresh() {
		// Null on SDK 24 and above, when the method is missing, or when no reported name exists
		// under /sys/class/net; null sends control to the name-group fallback.
		String interfaceName = findInterfaceByReflection(reflector);
		if (interfaceName != null) {
			// Starts as 4, so a name absent from every group stays marked unknown unless the loop
			// below matches it.
			uid = 4;
			for (final Integer tmpUid : interfaceGroups.keySet()) {
				if (interfaceGroups.get(tmpUid).contains(interfaceName)) {
					Logger.logInfo(TAG, "Reflection: Interface_UID: "
							+ tmpUid + " Interface_Name: " + interfaceName);
					uid = tmpUid;
					break;
				}
			}
			// An unrecognised interface is counted as WiFi only while the access point is on and
			// WiFi client mode is off.
			if (uid == 4) {
				Logger.logInfo(TAG, "A new Tethering interface occurs with name: " + interfaceName);
				boolean isWlanTetheringActive = isWifiTetheringActive();
				if (isWlanTetheringActive) {
					Logger.logInfo(TAG, "New Tethering interface is for WiFi.");
					uid = 1;
				}
			}

			// Only names not seen before are added and persisted.
			addInterfaceName(interfaceName);
		} else {
			// Stays 0 unless some group yields exactly one existing interface; a WiFi match is
			// skipped while the access point is not active.
			uid = 0;
			for (final Integer tmpUid : interfaceGroups.keySet()) {
				interfaceName = findInterfaceFromList(interfaceGroups.get(tmpUid));
				if (interfaceName != null) {
					Logger.logInfo(TAG, "Gambling: Interface_UID: "
							+ tmpUid + " Interface_Name: " + interfaceName);

					if (tmpUid == 1) {
						boolean isWlanTetheringActive = isWifiTetheringActive();
						if (!isWlanTetheringActive) {
							Logger.logInfo(TAG, "WiFi tethering is inactive!");
							continue;
						}
						Logger.logInfo(TAG, "Gambling (WiFi): Interface_UID"
								+ ": " + tmpUid + " Interface_Name: "+ interfaceName);
						uid = tmpUid;
						break;
					} else {
						uid = tmpUid;
						break;
					}
				}
			}
		}

		if (interfaceName != null) {
			Logger.logInfo(TAG, "current UID: " + uid);
			// Logging continues only when both the interface and its type match the previous
			// refresh. For example, wlan0 as uid 1 twice in a row keeps the old baseline, while a
			// switch to rndis0 resets it.
			final boolean isTetheringActive = interfaceName.equals(lastInterface)
					&& uid == lastUid;
			// An empty baseline right after a reset lets the next call set a new baseline instead of
			// resetting forever.
			final boolean hasCountersDropped = baselineCounters == null || baselineCounters.isEmpty();
			if (isTetheringActive || hasCountersDropped) {
				// Each type writes to its own log tag, e.g. TetheringTraffic_Uid_2 for USB.
				String tmpTag = "TetheringTraffic_Uid_" + uid;
				logTetheringTraffic(interfaceName, tmpTag);
			} else {
				// Clears the baseline and the deltas; the next refresh finds the baseline empty
				// and starts a new one.
				resetCounters();
			}

			lastInterface = interfaceName;
		} else {
			// With lastInterface back to "unknown", a later interface, even one with the same
			// name, starts a fresh baseline.
			uid = 0;
			lastInterface = "unknown";
			resetCounters();
		}

		// Stored for comparison on the next call, after every branch has settled uid.
		lastUid = uid;
	}

	/** Initialize values with zero. */
	private void resetCounters() {
		rxDelta = 0;
		txDelta = 0;

		if (baselineCounters == null) {
			baselineCounters = new HashMap<Integer, Long>(2);
		}
		baselineCounters.clear();
	}

	private boolean isWifiTetheringActive() {
		boolean isWlanEnabled = false;
		if (networkInfo != null) {
			isWlanEnabled = networkInfo.isWifiEnabled();
		}
		boolean isWlanApEnabled = ServiceRegistry.getWifiApi().isWifiApEnabled();
		// True only when WiFi client mode is off and the access point is on; a missing WiFi source
		// counts as client mode off.
		boolean isWlanApActive = !isWlanEnabled && isWlanApEnabled;

		return isWlanApActive;
	}

	private void loadInterfaceNames() {
		String readInterfaceNames = PrefsKeys.getUnknownTetheringInterface();
		if (readInterfaceNames != null) {
			Logger.logInfo(TAG, "There are interface names: " + readInterfaceNames);

			String[] splittedInterfaceNames = readInterfaceNames.split("#");
			if (interfaceNames == null) {
				interfaceNames = new HashSet<String>(splittedInterfaceNames.length);
			}

			for (String interfaceName : splittedInterfaceNames) {
				Logger.logInfo(TAG, "Interface name to add: " + interfaceName);
				if (!interfaceNames.contains(interfaceName)) {
					interfaceNames.add(interfaceName);
				}
			}
		} else {
			Logger.logInfo(TAG, "There are no interface names.");
		}
	}

	private void addInterfaceName(String interfaceName) {
		if (interfaceNames == null) {
			interfaceNames = new HashSet<String>(1);
		}

		if (!interfaceNames.contains(interfaceName)) {
			Logger.logInfo(TAG, "Add occured interface name: " + interfaceName);
			interfaceNames.add(interfaceName);

			// Persists the whole joined set, so after each addition the preference holds every
			// name in the set.
			String occuredInterfaceNames = getInterfaceNames();
			PrefsKeys.setUnknownTetheringInterface(occuredInterfaceNames);
		}
	}

	private void logTetheringTraffic(String tetheringInterface, String tag) {
		Logger.logInfo(TAG, "Tethering is active and interface name is valid. Interface name: "
				+ tetheringInterface);

		// Raw cumulative counters for the interface; the deltas are these values minus the
		// baseline.
		long receivedBytes = NetworkStatsReader.getRxBytes(tetheringInterface);
		long sentBytes = NetworkStatsReader.getTxBytes(tetheringInterface);

		if (baselineCounters == null) {
			baselineCounters = new HashMap<Integer, Long>(2);
		}

		// The first call after construction or a reset takes the current counts as baseline, so
		// both deltas are 0 this time.
		if (baselineCounters.isEmpty()) {
			// first occurrence thus initialize the counter values
			baselineCounters.put(1, receivedBytes);
			baselineCounters.put(2, sentBytes);

			Logger.logInfo(TAG, "mRxTetheringCounter = "
					+ baselineCounters.get(1));
			Logger.logInfo(TAG, "mTxTetheringCounter = "
					+ baselineCounters.get(2));
		}

		// reset to zero
		rxDelta = 0;
		txDelta = 0;

		if (baselineCounters != null
				&& baselineCounters.containsKey(1)) {
			Logger.logInfo(TAG, "TETHERING_Rx_UID is available.");
			// e.g. a baseline of 1,000 and a current count of 1,500 received bytes give rxDelta
			// 500.
			rxDelta = receivedBytes - baselineCounters.get(1);
		}

		if (baselineCounters != null
				&& baselineCounters.containsKey(2)) {
			Logger.logInfo(TAG, "TETHERING_Tx_UID is available.");
			txDelta = sentBytes - baselineCounters.get(2);
		}

		Logger.logInfo(TAG, "deltaRxTethering = " + rxDelta);
		Logger.logInfo(TAG, "deltaTxTethering = " + txDelta);

		final List<String[]> rows = new ArrayList<String[]>(1);
		// One row in the column order of the header below: timestamp, interface, raw counters,
		// then deltas.
		final String[] dataLine = new String[] { DateUtil.formatDateTime(SystemStats.getCurrentTimeMillis()),
				tetheringInterface, Long.toString(receivedBytes), Long.toString(sentBytes),
				Long.toString(rxDelta), Long.toString(txDelta) };
		rows.add(dataLine);

		Logger.logRadioOpt(tag, "Time,Interface,RxBytes,TxBytes,Rx_Bytes_delta,Tx_Bytes_delta", rows);
	}

	/**
	 * Finds the name of an interface variant by reflection
	 * 
	 * @param reflector object to get necessary methods and extract interface from output object
	 * @return <code>interface</code> on success<br>
	 *         <code>null</code> if no interface available
	 */
	private String findInterfaceByReflection(final ReflectionCaller reflector) {
		// Reflection is attempted only below SDK 24; otherwise null is returned at once.
		if (reflector != null && ServiceRegistry.getSdkVersion() < 24) {
			String resultInterface = null;
			Method methodGetTethering = reflector.findMethod("getTetheredIfaces", new Class[0]);
			if (methodGetTethering != null) {
				Logger.logInfo(TAG, " Method available by reflection.");

				try {
					// Invokes the method on the object the caller holds and casts the result to an
					// array of tethered interface names.
					String[] interfaces = (String[]) methodGetTethering.invoke(reflector.getTarget());
					if (interfaces != null) {
						for (String interfaceName : interfaces) {

							Logger.logInfo(TAG, " Interface name found by reflection: " + interfaceName);
							// The first reported name with a /sys/class/net entry wins; later
							// names are ignored.
							if (interfaceExists(interfaceName)) {
								// if available interface is found take it
								resultInterface = interfaceName;
								break;
							}
						}

						if (resultInterface == null) {
							Logger.logInfo(TAG, " No interface name found by reflection.");
						}
					}
				} catch (IllegalAccessException e) {
					Logger.logInfo(TAG, e.toString());
				} catch (InvocationTargetException e) {
					Logger.logInfo(TAG, e.toString());
					Logger.logInfo(TAG, e.getCause().toString());
				}

				// Null here when the call threw, returned null, or none of the names existed.
				return resultInterface;
			}
		}

		return null;
	}

	/**
	 * Finds the name of an interface in list
	 * 
	 * Validates the list by interface names and takes only valid ones.
	 * 
	 * @param namesList list of interface names
	 * @return <code>interface</code> if exact one available<br>
	 *         <code>null</code> if no or more interfaces available
	 */
	private String findInterfaceFromList(final List<String> namesList) {
		if (namesList == null) {
			return null;
		}

		// Keeps only names whose /sys/class/net entry exists.
		List<String> availableNamesList = new ArrayList<String>();
		for (String interfaceName : namesList) {
			if (interfaceExists(interfaceName)) {
				// if available interface is found take it
				availableNamesList.add(interfaceName);
			}
		}

		// if exact one interface is available take it
		if (availableNamesList.size() == 0) {
			Logger.logInfo(TAG, "Gambling unsuccessful. No interface found.");
			return null;
		} else if (availableNamesList.size() == 1) {
			Logger.logInfo("RO.DataTrace", "Gambling successful with the interface name: "
					+ availableNamesList.get(0));
			Logger.logInfo(TAG, "Gambling successful with the interface name: "
					+ availableNamesList.get(0));
			return availableNamesList.get(0);
		} else {
			// Ambiguity counts as failure: if wlan0 and swlan0 both exist, null is returned and
			// this group is not used.
			Logger.logInfo(TAG, "Gambling find more than one interface name. No interface name will be used!");
			return null;
		}

	}

	private boolean interfaceExists(String interfaceName) {
		// A name counts as present when an entry of that name exists under /sys/class/net, where
		// Linux lists network interfaces.
		boolean doesFileExist = new File("/sys/class/net/" + interfaceName).exists();
		Logger.logInfo(TAG, "doesFileExist - file: " + interfaceName + " exists: "
				+ doesFileExist);
		return doesFileExist;
	}
}

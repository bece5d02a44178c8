package com.tm.roaming;

import com.tm.connectivity.NetworkUtil;
import com.tm.network.OperatorIdentity;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;

import java.util.Hashtable;

/**
 * Detection of roaming or non-roaming status.
 */
public class RoamingDetector {

	/**
	 * Group ids are only compared for equality across entries of groupsByCode; their numeric
	 * values carry no other meaning.
	 */
	private final static Integer GROUP_1 = 1;
	private final static Integer GROUP_2 = 2;
	private final static Integer GROUP_3 = 3;
	private final static Integer GROUP_4 = 4;
	private final static Integer GROUP_5 = 5;
	private final static Integer GROUP_6 = 6;
	private final static Integer GROUP_7 = 7;
	private final static Integer GROUP_8 = 8;
	private final static Integer GROUP_9 = 9;
	private final static Integer GROUP_10 = 10;
	private final static Integer GROUP_11 = 11;
	/**
	 * Mapping of mobile country codes to groups
	 */
	final static Hashtable<Integer, Integer[]> groupsByCode = new Hashtable<>();

	static {
		// A code may belong to several groups. Two codes count as one home area when their arrays
		// share at least one group id.
		groupsByCode.put(338, new Integer[] { GROUP_1, GROUP_2, GROUP_5, GROUP_7, GROUP_10 });
		groupsByCode.put(344, new Integer[] { GROUP_1 });
		groupsByCode.put(350, new Integer[] { GROUP_2 });
		groupsByCode.put(282, new Integer[] { GROUP_3 });
		groupsByCode.put(289, new Integer[] { GROUP_3 });
		groupsByCode.put(310, new Integer[] { GROUP_4, GROUP_11 });
		groupsByCode.put(311, new Integer[] { GROUP_4, GROUP_11 });
		groupsByCode.put(372, new Integer[] { GROUP_5 });
		groupsByCode.put(404, new Integer[] { GROUP_6 });
		groupsByCode.put(405, new Integer[] { GROUP_6 });
		groupsByCode.put(346, new Integer[] { GROUP_7 });
		groupsByCode.put(220, new Integer[] { GROUP_8 });
		groupsByCode.put(297, new Integer[] { GROUP_8 });
		groupsByCode.put(212, new Integer[] { GROUP_9 });
		groupsByCode.put(293, new Integer[] { GROUP_9 });
		groupsByCode.put(376, new Integer[] { GROUP_10 });
		groupsByCode.put(200, new Integer[] { GROUP_11 });
		groupsByCode.put(316, new Integer[] { GROUP_11 });
		groupsByCode.put(890, new Integer[] { GROUP_11 });
	}

	/**
	 * Holds cached roaming state
	 */
	private RoamingState roamingState = RoamingState.UNKNOWN;

	/**
	 * Roaming state together with its int value.
	 */
	public enum RoamingState{
		UNKNOWN(-1),
		ROAMING(0),
		NON_ROAMING(1);

		private final int value;

		/**
		 *
		 * @param value int value
		 */
		RoamingState(int value){
			this.value = value;
		}

		/**
		 *
		 * @return int value
		 */
		public int getValue() {
			return value;
		}
	}


	/**
	 * Determines whether the device is currently regarded as roaming.
	 *
	 * @return {@link RoamingState}
	 */
	public RoamingState getRoamingState() {
		return detectRoaming(ServiceRegistry.getTelephonyApi());
	}

	/**
	 * Detects the current roaming status.
	 * Once detected, the roaming state is cached, and may be re-used later.
	 *
	 * @param telephony {@link TelephonySource} to use
	 * @return {@link RoamingState}
	 */
	private RoamingState detectRoaming(TelephonySource telephony) {
		// With no telephony source the cached state is returned unchanged, which is UNKNOWN until
		// a first successful detection.
		if (telephony == null) {
			return roamingState;
		}
		Boolean roamingByTelephony = telephony.isRoaming();
		if (roamingByTelephony != null) {
			// The network check only runs when telephony reports not roaming, and it can only turn
			// the result into ROAMING, never back.
			if (roamingByTelephony || isRoamingByNetwork(telephony)) {
				roamingState = RoamingState.ROAMING;
			} else {
				roamingState = RoamingState.NON_ROAMING;
			}
		}

		return roamingState;
	}

	/**
	 * Checks if the device is roaming
	 *
	 * @param telephony {@link TelephonySource} interface to multiple Telephony APIs
	 * @return true if roaming, false otherwise
	 */
	public boolean isRoaming(TelephonySource telephony) {
		return detectRoaming(telephony) == RoamingState.ROAMING;
	}

	/**
	 * Checks if the country of the registered network is different from the home country.
	 *
	 * @param telephony {@link TelephonySource} interface to multiple Telephony APIs
	 * @return true if the country codes lie outside a common group
	 */
	private boolean isRoamingByNetwork(TelephonySource telephony) {
		OperatorIdentity simIdentity = NetworkUtil.resolveSimIdentity(telephony);
		OperatorIdentity registeredOnIdentity = NetworkUtil.buildNetworkIdentity(telephony);

		// A non-positive MCC from either identity makes areNetworksDistinct return false, so an
		// unknown code never signals roaming.
		int oppositeMcc = registeredOnIdentity.getMcc();
		int mcc = simIdentity.getMcc();
		return areNetworksDistinct(oppositeMcc, mcc);
	}

	/**
	 * Checks if two network-ids are outside the same 'group'
	 * 
	 * @param firstMcc first comparison value
	 * @param secondMcc second comparison value
	 * @return true, if the mcc codes (or their related groups) differ
	 */
	static boolean areNetworksDistinct(int firstMcc, int secondMcc) {
		// Equal or non-positive codes are never distinct. For example (310, 310) and (0, 338) both
		// give false.
		if ((firstMcc > 0) && (secondMcc > 0) && (firstMcc != secondMcc)) {
			// Codes outside the table are distinct from every other code. For example (338, 999)
			// is true, since 999 has no groups.
			if (groupsByCode.containsKey(secondMcc)) { // mcc-code is contained
				Integer[] groupsA = groupsByCode.get(secondMcc);
				Integer[] groupB = groupsByCode.get(firstMcc);
				// Only the second code is checked with containsKey; a first code that is not in
				// the table leaves groupB null and falls through to true.
				if (groupB != null) {
					for (int countryCodeGroup : groupsA) { // for all code-groups
						for (int countryCodeGroupB : groupB) { // check group of the other code
							if (countryCodeGroup == countryCodeGroupB) {
								return false; // codes share a group, not roaming
							}
						}
					}
				}
			}
			// Reached when the codes differ and no common group was found. For example, 310 and
			// 200 share group 11, so they are not distinct, while 310 and 404 are.
			return true;
		}
		return false;
	}
}

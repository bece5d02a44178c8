package com.tm.radio;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.radio.NetworkConfig.NetworkGeneration;

/**
 * The current network type: the technology it is reported as, and the raw NETWORK_TYPE value it
 * was read from. The two differ where LTE with a connected NR carrier is reported as NR.
 */
public class RadioNetworkType {
	private final NetworkClass networkClass;
	private final int rawType;

	RadioNetworkType(NetworkClass networkClass, int rawType) {
		this.networkClass = networkClass;
		this.rawType = rawType;
	}

	/**
	 * The same technology with another raw type.
	 */
	public RadioNetworkType withSubType(int subType) {
		return new RadioNetworkType(networkClass, subType);
	}

	public NetworkClass getNetworkClass() {
		return networkClass;
	}

	public NetworkGeneration getGroup() {
		return networkClass.getGroup();
	}

	/**
	 * The NETWORK_TYPE value of the technology; 0 for a raw type of no known technology.
	 */
	public int getCode() {
		return networkClass.getValue();
	}

	public int getRawType() {
		return rawType;
	}

	public String getName() {
		return networkClass.name();
	}

	/**
	 * The CDMA2000 family: CDMA and 1xRTT in 2G, EVDO and eHRPD in 3G.
	 */
	public boolean isCdma() {
		switch (networkClass) {
			case CDMA:
			case RTT:
			case EVDO_0:
			case EVDO_A:
			case EVDO_B:
			case EHRPD:
				return true;
			default:
				return false;
		}
	}
}

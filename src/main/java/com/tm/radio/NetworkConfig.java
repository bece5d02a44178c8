package com.tm.radio;

import android.telephony.TelephonyManager;

/**
 * The radio technologies as TelephonyManager numbers them, the generation each belongs to, and
 * the lookups from those numbers.
 */
public final class NetworkConfig {

	/**
	 * The generations. The ids follow TelephonyManager's network classes (unknown 0, 2G 1 to 5G
	 * 4), with Wi-Fi after them; settings store these ids.
	 */
	public enum NetworkGeneration {
		UNKNOWN(0), CLASS_2G(1), CLASS_3G(2), CLASS_4G(3), CLASS_5G(4), CLASS_WIFI(5);

		private final int id;

		NetworkGeneration(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * An id of no generation gives UNKNOWN.
		 */
		public static NetworkGeneration fromId(int id) {
			for (NetworkGeneration networkClass : values()) {
				if (networkClass.id == id) {
					return networkClass;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * The radio technologies, each with its TelephonyManager NETWORK_TYPE value. WIFI has none
	 * there and is -1, the value connection tests store for Wi-Fi.
	 */
	public enum NetworkClass {
		UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, NetworkGeneration.UNKNOWN),
		GPRS(TelephonyManager.NETWORK_TYPE_GPRS, NetworkGeneration.CLASS_2G),
		EDGE(TelephonyManager.NETWORK_TYPE_EDGE, NetworkGeneration.CLASS_2G),
		UMTS(TelephonyManager.NETWORK_TYPE_UMTS, NetworkGeneration.CLASS_3G),
		CDMA(TelephonyManager.NETWORK_TYPE_CDMA, NetworkGeneration.CLASS_2G),
		EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, NetworkGeneration.CLASS_3G),
		EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, NetworkGeneration.CLASS_3G),
		RTT(TelephonyManager.NETWORK_TYPE_1xRTT, NetworkGeneration.CLASS_2G),
		HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, NetworkGeneration.CLASS_3G),
		HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, NetworkGeneration.CLASS_3G),
		HSPA(TelephonyManager.NETWORK_TYPE_HSPA, NetworkGeneration.CLASS_3G),
		IDEN(TelephonyManager.NETWORK_TYPE_IDEN, NetworkGeneration.CLASS_2G),
		EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, NetworkGeneration.CLASS_3G),
		LTE(TelephonyManager.NETWORK_TYPE_LTE, NetworkGeneration.CLASS_4G),
		EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, NetworkGeneration.CLASS_3G),
		HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, NetworkGeneration.CLASS_3G),
		GSM(TelephonyManager.NETWORK_TYPE_GSM, NetworkGeneration.CLASS_2G),
		TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA, NetworkGeneration.CLASS_3G),
		IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN, NetworkGeneration.CLASS_4G),
		// NETWORK_TYPE_LTE_CA (19) is hidden in TelephonyManager.
		LTE_CA(19, NetworkGeneration.CLASS_4G),
		NR(TelephonyManager.NETWORK_TYPE_NR, NetworkGeneration.CLASS_5G),
		WIFI(-1, NetworkGeneration.CLASS_WIFI);

		private final int value;
		private final NetworkGeneration group;

		NetworkClass(int value, NetworkGeneration group) {
			this.value = value;
			this.group = group;
		}

		public int getValue() {
			return value;
		}

		public NetworkGeneration getGroup() {
			return group;
		}

		/**
		 * Looks a technology up by its NETWORK_TYPE value; a value of no technology gives UNKNOWN.
		 */
		public static NetworkClass fromId(int id) {
			for (NetworkClass networkClass : values()) {
				if (networkClass.value == id) {
					return networkClass;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Which connection tests to count: mobile or Wi-Fi.
	 */
	public enum NetworkType {
		MOBILE, WIFI
	}

	private NetworkConfig() {
	}

	/**
	 * The network type of a NETWORK_TYPE value, which is kept as its raw type.
	 */
	public static RadioNetworkType forValue(int value) {
		return new RadioNetworkType(NetworkClass.fromId(value), value);
	}

	/**
	 * The generation of a NETWORK_TYPE value (-1 for Wi-Fi).
	 */
	public static NetworkGeneration fromValue(int value) {
		return NetworkClass.fromId(value).getGroup();
	}
}

package com.ixvoza.netperform.speedtest;

import android.webkit.WebView;

import com.ixvoza.netperform.speedtest.result.TaskResult;

/**
 * Listener to speed test changes.
 */
public interface SpeedTestListener {
	/**
	 * Each constant carries a fixed integer code, and fromInteger maps those codes back to
	 * constants, so the codes and the switch cases must change together.
	 */
	enum SkipReason {
		NONE(-1),
		/** Server is not available */
		SERVER_NOT_AVAILABLE(0),
		/** Device is in roaming */
		IN_ROAMING(1),
		/** Data collection is disabled */
		DATA_COLLECTION_INACTIVE(2),
		/** App missing permission */
		MISSING_PERMISSIONS(3),
		/** Function deactivated remotely */
		DEACTIVATED_REMOTELY(4),
		/** Network detected not available currently */
		NETWORK_NOT_CONNECTED(5),
		/** Corridor does not allow to execute speed test in WiFi */
		CANNOT_RUN_IN_WIFI(6),
		/** Corridor does not allow to start speed test in a mobile network */
		CANNOT_RUN_IN_MOBILE(7),
		/** Corridor does not allow to start speed test with current network class */
		CANNOT_RUN_ON_MOBILE_NETWORK_CLASS(8),
		/** Corridor does not allow to start speed test with current network type */
		CANNOT_RUN_ON_MOBILE_NETWORK_TYPE(9);

		/**
		 * Unlike CancelReason, this field is neither private nor final.
		 */
		int code;

		SkipReason(int code) {
			this.code = code;
		}

		/** Return integer value representation of enum. */
		public int toInteger() {
			return code;
		}

		/** Return enum object representation of integer value. */
		public static SkipReason fromInteger(int reason) {
			// Any code without a case, including -1, maps to NONE. So NONE round-trips through the
			// integer form, and unknown codes fall back to it.
			switch(reason) {
				case 0:
					return SERVER_NOT_AVAILABLE;
				case 1:
					return IN_ROAMING;
				case 2:
					return DATA_COLLECTION_INACTIVE;
				case 3:
					return MISSING_PERMISSIONS;
				case 4:
					return DEACTIVATED_REMOTELY;
				case 5:
					return NETWORK_NOT_CONNECTED;
				case 6:
					return CANNOT_RUN_IN_WIFI;
				case 7:
					return CANNOT_RUN_IN_MOBILE;
				case 8:
					return CANNOT_RUN_ON_MOBILE_NETWORK_CLASS;
				case 9:
					return CANNOT_RUN_ON_MOBILE_NETWORK_TYPE;
				default:
					return NONE;
			}
		}
	}

	/**
	 * The integer codes are read back by fromInteger. Adding a constant means adding a case there,
	 * or the new code will come back as CANCELED_ERROR.
	 */
	enum CancelReason {
		/** Canceled by the user */
		CANCELED_BY_USER(0),
		/** Radio has been switched off */
		CANCELED_RADIO_OFF(1),
		/** Canceled because of an error */
		CANCELED_ERROR(2);

		private final int code;

		CancelReason(int code) {
			this.code = code;
		}

		/** Return integer value representation of enum. */
		public int toInteger() {
			return code;
		}

		/** Return enum object representation of integer value. */
		public static CancelReason fromInteger(int reason) {
			// Code 2 and any code without a case both map to CANCELED_ERROR.
			switch(reason) {
				case 0:
					return CANCELED_BY_USER;
				case 1:
					return CANCELED_RADIO_OFF;
				default:
					return CANCELED_ERROR;
			}
		}
	}

	/**
	 * A specific task started.
	 */
	void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType);

	/**
	 * Called with live updates of the current speed.
	 * @param taskType Type of measurement task.
	 * @param currentSpeed Current speed.
	 * @param downloadProgress Progress of the current task.
	 */
	void onSpeedtestTask(SpeedTest.TaskType taskType, double currentSpeed, double downloadProgress);

	/** A specific test has been finished with a result. */
	void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result);

	/**
	 * The whole speed test has finished.
	 * @param reason Reason for finishing the speed test.
	 */
	void onSpeedtestDidFinish(String reason);

	/** The initial test will not be started. */
	void onSpeedTestDidNotStart(SpeedTestListener.SkipReason reason);

	/** The speed test was canceled for a specific reason. */
	void onSpeedtestDidCancel(String reason, SpeedTestListener.CancelReason reasonCode);

    /**
     * Get the WebView that was used for the measurement.
     * @return null if no WebView used.
     */
    WebView getWebView();

	/** The speed test has started a new initial test using the server */
	void onSpeedtestServerRequestDidStart();

	/** The speed test has finished the initial test using the server */
	void onSpeedtestServerRequestDidFinish();

	/** The processing of the files to be downloaded will start */
	void onSpeedtestDidStart(String reason);
}

package com.ixvoza.netperform.speedtest.history;

import com.tm.connectivity.SystemStats;
import com.tm.speedtest.config.TestState;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

/**
 * Contains all speed test details. 
 * {@link #SpeedTestEntry()} creates an empty entry.
 */
public class SpeedTestEntry {
    /**
     * Every getter reads this object. The entry holds no copy of its own.
     */
    private TestState testState;

	/**
	 * The NetworkType indicates the type of network used.
	 *
	 */
	public enum NetworkType {
	    /** Mobile cellular network */
		MOBILE(0),
        /** WiFi network */
		WIFI(1);

		private int value = 0;

		NetworkType(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		/**
		 * Only 0 gives MOBILE. Any other info code, including negative ones, is treated as WIFI.
		 */
		private static NetworkType fromInteger(int value) {
			switch (value) {
				case 0: return MOBILE;
				default: return WIFI;
			}
		}
	}

	/**
	 * Starts a fresh record from SystemStats.getCurrentTimeMillis().
	 */
	public SpeedTestEntry() {
        testState = new TestState(SystemStats.getCurrentTimeMillis());
    }

	/**
	 * Package-private so that only the history classes can wrap an existing record.
	 */
	SpeedTestEntry(TestState testState) {
        this.testState = testState;
	}

    /**
     * @return the download throughput.
     */
    public int getDownlinkThroughput() {
        // Throughput values are read from the record's counter fields, as stored.
        return testState.getPacketCount();
    }

    /**
     * @return the upload throughput.
     */
    public int getUplinkThroughput() {
        return testState.getErrorCount();
    }

    /**
     * @return the method used for the throughput calculation
     */
    public ThroughputCalculationMethod getThroughputCalculationMethod() {
        return testState.getThroughputCalculationMethod();
    }

    /**
     * @return the network type
     * @see NetworkType
     */
	public NetworkType getNetworkType() {
        return NetworkType.fromInteger(testState.getInfoCode());
	}

    /**
     * @return the network sub type
     */
    public int getNetworkSubType() {
        return testState.getInfoRank();
    }


	/**
	 * Return the mobile provider name or SSID in case of WiFi.
	 * @return Name as string.
	 */
	public String getNetworkProvider() {
        return testState.getInfoText();
    }

    /**
     * @return test timestamp
     */
	public long getTime() {
        // The test id doubles as the timestamp. getEntryByTimestamp and the date sort depend on
        // it.
        return testState.getTestId();
    }

    /**
     * @return the longitude value the test was made in (0 if no location available).
     * @see #hasLocation()
     */
	public double getLongitude() {
        // The longitude lives in the record's min-latency field. hasLocation checks the same
        // field.
        return testState.getMinLatency();
    }

    /**
     * @return the latitude value the test was made in (0 if no location available).
     * @see #hasLocation()
     */
	public double getLatitude() {
        return testState.getMaxLatency();
    }

	/**
	 * @return <code>true</code> if both latitude and longitude are set
	 */
    public boolean hasLocation() {
        // A test run exactly on the equator or the prime meridian reports no location.
        return testState.getMaxLatency() != 0 && testState.getMinLatency() != 0;
    }

    /**
     * @return The minimum of all ICMP ping results.
     */
	public double getICMPPingMin() {
        return testState.getDownloadSpeed();
    }

    /**
     * @return The minimum of all HTTP ping results.
     */
	public double getHttpPingMin() {
        return testState.getUploadSpeed();
    }

    /**
     * @return The minimum of all ping results.
     */
	public double getPingMin() {
        return testState.getEffectiveSpeed();
    }

    /**
     * @return The website loading time in seconds, 0 if not measured.
     */
    public double getWebsiteLoadingTimeSeconds() {
        // Stored as milliseconds. For example, 2500 becomes 2.5 seconds. Zero or negative values
        // give 0.0. The division is done in float, so large values lose precision.
        return testState.getLossCount() <= 0 ? 0.0 : testState.getLossCount() / 1000.0f;
    }

	/**
	 * Low level access to speed test data.
	 */
	TestState getRecord() {
	    return testState;
    }
}

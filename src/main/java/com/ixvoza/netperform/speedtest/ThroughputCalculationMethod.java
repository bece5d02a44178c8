package com.ixvoza.netperform.speedtest;

/**
 * Method used to turn the measured transfer buckets into one throughput value.
 * The integer codes are stored with each speed test and read back by fromInteger.
 */
public enum ThroughputCalculationMethod {
	/** Average over the whole transfer */
	AVERAGE(0),
	/** Average without the best 10% and the worst 40% of the transfer */
	SKIP_BEST10_WORST40(1),
	/** Average without the best 10% and the worst 30% of the transfer */
	SKIP_BEST10_WORST30(2);

	/**
	 * Stored with each speed test, so a constant's code must not change once results exist.
	 */
	private final int code;

	ThroughputCalculationMethod(int code) {
		this.code = code;
	}

	/** Return integer value representation of enum. */
	public int toInteger() {
		return code;
	}

	/** Return enum object representation of integer value. */
	public static ThroughputCalculationMethod fromInteger(int method) {
		// Any code without a case maps to AVERAGE.
		switch(method) {
			// These cases must match the codes given in the constructors: 1 and 2.
			case 1:
				return SKIP_BEST10_WORST40;
			case 2:
				return SKIP_BEST10_WORST30;
			default:
				return AVERAGE;
		}
	}
}

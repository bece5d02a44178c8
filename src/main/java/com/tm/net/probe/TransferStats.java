package com.tm.net.probe;

/**
 * Transfer statistics samples.
 */
public final class TransferStats {
	/**
	 * Parallel arrays of equal length; size records how many leading entries are in use and is not
	 * checked against the length.
	 */
	private long[] ts,vals;
	private int size;

	public TransferStats(int length) {
		vals = new long[length];
		ts = new long[length];
	}

	/**
	 * @return values
	 */
	public long[] getValues() {
		return vals;
	}

	/**
	 * @return timestamps
	 */
	public long[] getTimestamps() {
		return ts;
	}

	/**
	 * @return number of entries
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the effective size of this statistics object
	 */
	public TransferStats setSize(int s) {
		size = s;
		return this;
	}
}

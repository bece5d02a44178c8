/*
 * Holds an instantaneous and an average long value, both starting at zero, and toString prints
 * both of them.
 */
package com.tm.net.probe;

/**
 * STValueContainer.
 */
public class StValueContainer {
	public long instantVal = 0L;
	public long avgVal = 0L;

	@Override
	public String toString() {
		return "STValueContainer{" +
			"instantVal=" + instantVal +
			", avgVal=" + avgVal +
			'}';
	}
}

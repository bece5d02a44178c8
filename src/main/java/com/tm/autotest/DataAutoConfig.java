package com.tm.autotest;

import org.json.JSONObject;

import com.tm.consent.PropertyBag;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;

/**
 * Contains configuration for automatic data transmission test
 *
 */
public class DataAutoConfig extends PropertyBag {



	/**
	 * ALL is the default. Its value 2 matches its ordinal, and that match is required because
	 * getConnType indexes values() with the stored number.
	 */
	private static final int defaultConnType = DataAutoConfig.ConnectionType.ALL.getValue();
	private static final String[] emptyStrings = new String[0];

	DataAutoConfig() {
		// no-op
	}

	/** @param type connection type */
	public void setConnType(ConnectionType type) {
		// The ordinal is stored, while toJson writes getValue(); the two match only while the enum
		// values stay equal to their ordinals.
		put("core.auto.data.conn.type", type.ordinal());
	}

	/** @return connection type */
	public ConnectionType getConnType() {
		// A stored number outside 0..2 throws ArrayIndexOutOfBoundsException.
		return ConnectionType.values()[getInt("core.auto.data.conn.type", defaultConnType)];
	}

	/** @param limit battery limit for test execution (0% for execution on low battery
	 * 100% for execution only on charging)*/
	public void setBatteryLimit(int limit) {
		put("core.data.battlimit", limit);
	}

	/** @return battery limit for test execution */
	public int getBatteryLimit() {
		return getInt("core.data.battlimit", -1);
	}

	/** @param timeoutMs connection timeout for test */
	public void setTimeout(int timeoutMs) {
		put("core.auto.data.timeout", timeoutMs);
	}

	/** @return connection timeout for test */
	public int getTimeout() {
		return getInt("core.auto.data.timeout", -1);
	}

	/** @param subtype network subtype for test execution (e.g. LTE, 3G, ..)*/
	public void setRatSubtype(int subtype) {
		put("core.auto.data.conn.rat.subtype", subtype);
	}

	/** @return network subtype for test execution (e.g. LTE, 3G, ..)*/
	public int getRatSubtype() {
		return getInt("core.auto.data.conn.rat.subtype", -1);
	}

	/** @param family network family for test execution (e.g. mobile,wifi)*/
	public void setRatFamily(int family) {
		// The key spelling "familiy" is shared with loadFromJson and toJson, and all three must
		// stay identical.
		put("core.auto.data.conn.rat.familiy", family);
	}

	/** @return network family for test execution (e.g. mobile,wifi)*/
	public int getRatFamily() {
		return getInt("core.auto.data.conn.rat.familiy", -1);
	}

	/** @param transDelay delay between consecutive test executions*/
	public void setTransDelay(long transDelay) {
		put("core.auto.data.conn.trans.delay", transDelay);
	}

	/** @return  delay between consecutive test executions*/
	public long getTransDelay() {
		return getLong("core.auto.data.conn.trans.delay", -1);
	}

	/** @param subtypes network types, which should be excluded from test execution evaluation.
	 * 	If device is connected with this exact network subtypes no test transmission execution.*/
	public void setExcludedRats(int[] subtypes) {
		// A null array is ignored and keeps the existing exclusion list; an empty array stores an
		// empty list.
		if (subtypes != null) {
			final String[] result = new String[subtypes.length];
			if (subtypes.length > 0) {
				for (int i = 0; i < subtypes.length; i++) {
					result[i] = String.valueOf(subtypes[i]);
				}
			}

			// The ints are stored as strings because the property bag keeps string arrays.
			put("core.auto.data.rat.excl", result);
		}
	}

	/** @return network types, which should be excluded from test execution evaluation */
	public int[] getExcludedRats() {
		final String[] values = getStringArray("core.auto.data.rat.excl", emptyStrings);
		final int[] converted = new int[values.length];
		if (values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				// A non-numeric stored entry throws NumberFormatException.
				converted[i] = Integer.valueOf(values[i]);
			}
		}

		return converted;
	}



	/**
	 * Parses a pipe-separated list, for example "3|13" gives {3, 13}. An empty string changes
	 * nothing, and a non-numeric token throws, which loadFromJson catches and logs.
	 */
	private void parseExcludedRats(String excludedRats) {
		if (excludedRats.length() > 0) {
			final String[] values = excludedRats.split("\\|");
			if (values.length > 0) {
				final int[] converted = new int[values.length];
				for (int i = 0; i < values.length; i++) {
					converted[i] = Integer.valueOf(values[i]);
				}

				setExcludedRats(converted);
			}
		}
	}

	/**
	 * Inverse of parseExcludedRats: {3, 13} gives "3|13", and an empty list gives "".
	 */
	private String formatExcludedRats() {
		final int[] excludedRats = getExcludedRats();

		String result = "";
		if (excludedRats.length > 0) {
			for (int i = 0; i < excludedRats.length; i++) {

				if (i == 0) {
					result += excludedRats[i];
				} else {
					result += "|" + excludedRats[i];
				}
			}
		}

		return result;
	}

	/** configuration of {@link DataAutoConfig} from a json object
	 * @param rootNode object representation of this class */
	public void loadFromJson(JSONObject rootNode) {
		// Only keys that are present overwrite the current values, so missing keys keep their
		// earlier settings. A parse error stops the remaining keys from loading.
		try {
			if (rootNode != null) {
				if (rootNode.length() > 0) {
					if (rootNode.has("core.auto.data.conn.type")) {
						setConnType(ConnectionType.values()[rootNode.optInt("core.auto.data.conn.type",
								defaultConnType)]);
					}

					if (rootNode.has("core.auto.data.timeout")) {
						setTimeout(rootNode.optInt("core.auto.data.timeout", -1));
					}

					if (rootNode.has("core.auto.data.conn.rat.subtype")) {
						setRatSubtype(rootNode.optInt("core.auto.data.conn.rat.subtype", -1));
					}

					if (rootNode.has("core.auto.data.conn.rat.familiy")) {
						setRatFamily(rootNode.optInt("core.auto.data.conn.rat.familiy", -1));
					}

					if (rootNode.has("core.auto.data.conn.trans.delay")) {
						setTransDelay(rootNode.optLong("core.auto.data.conn.trans.delay", -1));
					}

					if (rootNode.has("core.data.battlimit")) {
						setBatteryLimit(rootNode.optInt("core.data.battlimit", -1));
					}

					if (rootNode.has("core.auto.data.rat.excl")) {
						parseExcludedRats(rootNode.optString("core.auto.data.rat.excl"));
					}
				}
			}
		}
		catch (final Exception e) {
			Monitor.logError(e);
		}
	}

	/** represents {@link DataAutoConfig} as {@link JSONObject} */
	JSONObject toJson() {
		final JSONObject result = new JSONObject();
		try {
			result.put("core.auto.data.conn.type", getConnType().getValue());
			result.put("core.auto.data.timeout", getTimeout());
			result.put("core.auto.data.conn.rat.subtype", getRatSubtype());
			result.put("core.auto.data.conn.rat.familiy", getRatFamily());
			result.put("core.auto.data.conn.trans.delay", getTransDelay());
			result.put("core.data.battlimit", getBatteryLimit());
			result.put("core.auto.data.rat.excl", formatExcludedRats());
		} catch (final Exception e) {
			Monitor.logError(e);
		}

		return result;
	}

	/** save configuration properties of {@link DataAutoConfig} to {@link JsonBuilder}.
	 *  @param report {@link JsonBuilder}*/
	void appendToReport(JsonBuilder report) {

		final JsonBuilder dataCfg = new JsonBuilder();
		// Short keys are used for the report; unset values appear there as -1.
		dataCfg.putInt("ct", getConnType().getValue())
				.putInt("cto", getTimeout())
				.putInt("sub", getRatSubtype())
				.putInt("fam", getRatFamily())
				.putLong("del", getTransDelay())
				.putInt("bl", getBatteryLimit())
				.putString("excl", formatExcludedRats());
		report.putObject("dataCfg", dataCfg);
	}

	/** defines connectivity types for connection evaluation */
	public enum ConnectionType {
		/** mobile network */
		MOBILE(0),
		/** wifi network */
		WIFI(1),
		/** default value - every network is accepted */
		ALL(2);

		private final int value;

		ConnectionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

}

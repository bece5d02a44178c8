/*
 * Groups three enums of the same shape, each mapping UNKNOWN, INACTIVE and ACTIVE to the codes 0,
 * 1 and 2. getValue gives the code written into battery log strings, and fromValue turns a code
 * back into a constant.
 */
package com.tm.monitoring.battery;

public class DozeTracker {

	public enum DozeState{
		UNKNOWN(0),
		INACTIVE(1),
		ACTIVE(2);

		private final int value;

		DozeState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any code other than 1 or 2, such as 0 or 7, maps to UNKNOWN.
		 */
		public static DozeState fromValue(int value) {
			switch (value) {
				case 1:
					return DozeState.INACTIVE;
				case 2:
					return DozeState.ACTIVE;
				default:
					return DozeState.UNKNOWN;
			}
		}
	}

	public enum PowerSaveState{
		UNKNOWN(0),
		INACTIVE(1),
		ACTIVE(2);

		private final int value;

		PowerSaveState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Same mapping as DozeState.fromValue; codes it does not recognise become UNKNOWN.
		 */
		public static PowerSaveState fromValue(int value) {
			switch (value) {
				case 1:
					return PowerSaveState.INACTIVE;
				case 2:
					return PowerSaveState.ACTIVE;
				default:
					return PowerSaveState.UNKNOWN;
			}
		}
	}

	public enum BatteryOptimization{
		UNKNOWN(0),
		INACTIVE(1),
		ACTIVE(2);

		private final int value;

		BatteryOptimization(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Same mapping as DozeState.fromValue; codes it does not recognise become UNKNOWN.
		 */
		public static BatteryOptimization fromValue(int value) {
			switch (value) {
				case 1:
					return BatteryOptimization.INACTIVE;
				case 2:
					return BatteryOptimization.ACTIVE;
				default:
					return BatteryOptimization.UNKNOWN;
			}
		}
	}
}

/*
 * Bundles one cell observation: a time stamp, a typed identity, a location, a signal reading and
 * the source that produced it. The CellInfo constructor derives all three views from the same
 * platform object. The other constructor takes ready-made location and signal objects and uses an
 * unknown identity. Both hand the location's operator to the signal. Equality and hashing rest on
 * the location, with a one-second window on the time stamps.
 */
package com.tm.radio;

import android.telephony.CellInfo;

import com.tm.signal.cell.CellSignalInfo;
import com.tm.cell.CellIdentityInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.timeutil.DateUtil;

public class CellEvent {
	private long timeStamp;
	private CellSignalInfo signalStrength;
	private CellEventSource source;
	private CellLocationInfo location;
	private CellIdentityInfo identity;
	private int connectionStatus = -1;

	public CellEvent(long timeStamp, CellInfo info, CellEventSource source) {

		this.timeStamp = timeStamp;
		identity = CellIdentityInfo.fromCellInfo(info);
		location = CellLocationInfo.fromCellInfo(info);
		signalStrength = CellSignalInfo.fromCellInfo(info);
		this.source = source;
		// Location must be built before this call because its operator is handed to the
		// signal object.
		signalStrength.setSource(location.operator);
		updateConnectionStatus(info);
	}

	/**
	 * getCellConnectionStatus exists from SDK 28, so older devices keep -1.
	 */
	private void updateConnectionStatus(CellInfo info) {
		if (ServiceRegistry.getSdkVersion() >= 28) {
			connectionStatus = info.getCellConnectionStatus();
		}
	}

	/**
	 * Neither signal nor cellInfo may be null, since both are dereferenced; connectionStatus stays
	 * -1 on this path.
	 */
	public CellEvent(long timeStamp, CellSignalInfo signal, CellLocationInfo cellInfo, CellEventSource source) {

		this.timeStamp = timeStamp;
		identity = CellIdentityInfo.createUnknown();
		location = cellInfo;
		signalStrength = signal;
		this.source = source;
		signalStrength.setSource(location.operator);
	}

	// Events less than a second apart at the same location count as equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CellEvent cellEvent = (CellEvent) o;
		
		// Stamps 10000 and 10900 are 900 ms apart, so the locations decide; 10000 and 11001 are
		// unequal. A gap of exactly 1000 ms still passes this check.
		if (Math.abs(getTimeStamp() - cellEvent.getTimeStamp()) > 1000L) {
			return false;
		} else if (getLocation().equals(cellEvent.getLocation())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses only the location, so events that are equal under equals, which requires equal
		// locations, share a hash.
		return getLocation().hashCode();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public CellLocationInfo getLocation() {
		return location;
	}

	/**
	 * Enum constants are compared by reference.
	 */
	public boolean isSource(CellEventSource source) {
		return this.source == source;
	}

	public CellSignalInfo getSignalStrength() {
		return signalStrength;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Time stamp: ");
		sb.append(DateUtil.formatDateTime(timeStamp));
		if (location != null) {
			sb.append(" ROCellLocation: ");
			sb.append(location.toString());
		}
		if (signalStrength != null) {
			sb.append(" ROSignalStrength: ");
			sb.append(signalStrength.toString());
		}
		sb.append(" ConnectionStatus: ");
		sb.append(connectionStatus);
		return sb.toString();
	}

	public enum CellEventSource {
		CELL_INFO(0), CELL_LOCATION(1), SIGNAL_STRENGTH(2);

		private final int code;

		private CellEventSource(int code) {
			this.code = code;
		}
	}

	public enum CellEventType {
		VOICE(0),
		DATA(1),
		UNKNOWN(3),
		NOT_IN_SERVICE(4);

		private final int code;

		private CellEventType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}

/*
 * Represents a CDMA cell for cell events. The shared private constructor fixes the radio type and
 * service types. Each public path reads the base station, system and network ids plus coordinates,
 * rebuilds a CdmaCellLocation from them and sets the validity flag. Equality uses all five values
 * while hashing uses only the three ids, which keeps equal objects on equal hashes.
 */
package com.tm.radio;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.network.OperatorIdentity;
import com.tm.radio.CellEvent.CellEventType;
import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.timeutil.DateUtil;

public class CdmaCellLocationInfo extends CellLocationInfo {
	private int baseStationId;
	private int systemId;
	private int networkId;
	private int latitude;
	private int longitude;

	/**
	 * Replaces the operator read by the base constructor with a fresh NETWORK-sourced
	 * one. UNKNOWN stays in serviceTypes next to VOICE and DATA.
	 */
	private CdmaCellLocationInfo() {
		radioType = NetworkClass.CDMA;
		serviceTypes.add(CellEventType.VOICE);
		serviceTypes.add(CellEventType.DATA);
		operator = new OperatorIdentity(OperatorIdentity.OperatorSource.NETWORK);
	}

	/**
	 * The location must be non-null; after the fields are read, it is replaced by a fresh copy
	 * built from the read values.
	 */
	CdmaCellLocationInfo(CdmaCellLocation location) {
		this();
		cellLocation = location;
		baseStationId = location.getBaseStationId();
		systemId = location.getSystemId();
		networkId = location.getNetworkId();
		latitude = location.getBaseStationLatitude();
		longitude = location.getBaseStationLongitude();
		buildCellLocation();
		valid = isValid();
	}

	/**
	 * The argument must be a CellInfoCdma or the cast throws. A null identity leaves every field
	 * at 0, valid false, cellLocation null and the base constructor's time.
	 */
	CdmaCellLocationInfo(CellInfo cellInfo) {
		this();
		CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();
		if (identity == null) {
			return;
		}
		baseStationId = identity.getBasestationId();
		systemId = identity.getSystemId();
		networkId = identity.getNetworkId();
		latitude = identity.getLatitude();
		longitude = identity.getLongitude();
		buildCellLocation();
		valid = isValid();
		// Here createdTime holds the wall-clock time the CellInfo was taken, not the current
		// time set by the base constructor.
		createdTime = DateUtil.toWallClockMillis(cellInfo.getTimeStamp());
	}

	private void buildCellLocation() {
		CdmaCellLocation location = new CdmaCellLocation();
		location.setCellLocationData(baseStationId, latitude, longitude, systemId, networkId);
		cellLocation = location;
	}

	@Override
	public boolean isValid() {
		return baseStationId > 0 || networkId > 0 || systemId > 0;
	}

	@Override
	public String toString() {
		// For system 4, network 5, base station 1234 and zero coordinates this gives
		// "4#5#1234#0#0"; longitude comes before latitude.
		return systemId + "#" + networkId + "#" + baseStationId + "#" + longitude + "#" + latitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CdmaCellLocationInfo)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		CdmaCellLocationInfo info = (CdmaCellLocationInfo) obj;
		return systemId == info.systemId && networkId == info.networkId && baseStationId == info.baseStationId
				&& latitude == info.latitude && longitude == info.longitude;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + baseStationId;
		result = 31 * result + systemId;
		result = 31 * result + networkId;
		return result;
	}
}

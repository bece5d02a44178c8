/*
 * Represents a GSM-family cell (GSM, WCDMA or LTE) for cell events by its area code and cell id,
 * plus country and network codes. One constructor takes a legacy GsmCellLocation with an operator
 * supplied by the caller. The other reads a CellInfo, pushes its codes into the operator and takes
 * its time from the CellInfo. Both finish by resolving service types from the operator, replacing
 * the set built earlier, and by computing validity. Equality and hashing use only the area code
 * and cell id.
 */
package com.tm.radio;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.connectivity.NetworkUtil;
import com.tm.network.OperatorIdentity;
import com.tm.sim.ServiceTypeResolver;
import com.tm.radio.CellEvent.CellEventType;
import com.tm.ims.ServiceRegistry;
import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.timeutil.DateUtil;

public class GsmCellLocationInfo extends CellLocationInfo {
	private int cellId;
	private int locationAreaCode;
	private int mobileNetworkCode;
	private int mobileCountryCode;

	/**
	 * The base constructor has already set operator, radio type, created time and the UNKNOWN
	 * service type.
	 */
	private GsmCellLocationInfo() {
		serviceTypes.add(CellEventType.VOICE);
		serviceTypes.add(CellEventType.DATA);
	}

	/**
	 * The location must be non-null. The radio class comes from the current network, not from the
	 * location.
	 */
	GsmCellLocationInfo(GsmCellLocation location, OperatorIdentity operator) {
		this();
		cellLocation = location;
		this.operator = operator;
		radioType = NetworkUtil.getCurrentNetworkType().getNetworkClass();
		locationAreaCode = location.getLac();
		cellId = location.getCid();
		cellLocation = location;
		// A null operator leaves both codes at 0.
		applyOperator(operator);
		serviceTypes = ServiceTypeResolver.getServiceTypes(operator);
		valid = isValid();
	}

	GsmCellLocationInfo(CellInfo cellInfo) {
		this();
		// Below SDK 18 the record keeps the base values plus VOICE and DATA, with valid false.
		if (ServiceRegistry.getSdkVersion() >= 18) {
			if (cellInfo instanceof CellInfoGsm) {
				CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
				// On early return, valid stays false, cellLocation stays null and operator keeps
				// the value from the base constructor.
				if (identity == null) {
					return;
				}
				radioType = NetworkClass.GSM;
				mobileCountryCode = identity.getMcc();
				mobileNetworkCode = identity.getMnc();
				locationAreaCode = identity.getLac();
				cellId = identity.getCid();
			} else if (cellInfo instanceof CellInfoLte) {
				CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
				if (identity == null) {
					return;
				}
				radioType = NetworkClass.LTE;
				mobileCountryCode = identity.getMcc();
				mobileNetworkCode = identity.getMnc();
				// For LTE, the tracking area code and cell identity fill the same two fields that
				// GSM's LAC and CID fill.
				locationAreaCode = identity.getTac();
				cellId = identity.getCi();
			} else if (cellInfo instanceof CellInfoWcdma) {
				CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
				if (identity == null) {
					return;
				}
				radioType = NetworkClass.UMTS;
				mobileCountryCode = identity.getMcc();
				mobileNetworkCode = identity.getMnc();
				locationAreaCode = identity.getLac();
				cellId = identity.getCid();
			}
			// Overwrites the operator's MCC and MNC with the cell's values. For an unhandled
			// CellInfo kind both are 0.
			operator.setMcc(mobileCountryCode).setMnc(mobileNetworkCode);
			serviceTypes = ServiceTypeResolver.getServiceTypes(operator);
			// Wall-clock time of the platform timestamp, replacing the current time.
			createdTime = DateUtil.toWallClockMillis(cellInfo.getTimeStamp());
			// The rebuilt location carries only the area code and cell id; the country and network
			// codes are not part of it.
			buildCellLocation();
			valid = isValid();
		}
	}

	private void buildCellLocation() {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(locationAreaCode, cellId);
		cellLocation = location;
	}

	@Override
	public boolean isValid() {
		// Either value being positive is enough: area code 0 with cell id 12345 is valid, while
		// both at 0 or -1 are not.
		return cellId > 0 || locationAreaCode > 0;
	}

	private void applyOperator(OperatorIdentity operator) {
		if (operator == null) {
			return;
		}
		mobileCountryCode = operator.getMcc();
		mobileNetworkCode = operator.getMnc();
	}

	@Override
	public String toString() {
		return locationAreaCode + "#" + cellId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GsmCellLocationInfo)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		GsmCellLocationInfo rhs = (GsmCellLocationInfo) obj;
		// Country and network codes are ignored, so the same area code and cell id under different
		// operators compare equal; hashCode uses the same pair.
		return locationAreaCode == rhs.locationAreaCode && cellId == rhs.cellId;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + locationAreaCode;
		result = 31 * result + cellId;
		return result;
	}
}

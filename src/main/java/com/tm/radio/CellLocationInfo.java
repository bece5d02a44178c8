/*
 * Base for cell location records in cell events, and the fallback when no typed record fits. Its
 * constructor stamps the current time, reads the network operator and radio class, and seeds the
 * service types with UNKNOWN. The factories pick the CDMA subclass for CDMA input and the
 * GSM-family subclass for every other CellInfo. They return a plain base record when the input is
 * null or unsupported, or, for CellInfo, when the SDK is below 18. Subclasses overwrite the
 * package-private fields directly.
 */
package com.tm.radio;

import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.network.OperatorIdentity;
import com.tm.radio.CellEvent.CellEventType;
import com.tm.ims.ServiceRegistry;
import com.tm.radio.NetworkConfig.NetworkClass;

import java.util.HashSet;

public class CellLocationInfo {
	NetworkClass radioType = NetworkClass.UNKNOWN;
	HashSet<CellEventType> serviceTypes = new HashSet<CellEventType>();
	long createdTime;
	OperatorIdentity operator;
	CellLocation cellLocation;
	/**
	 * Stays false in a base record; subclasses set it from their own isValid.
	 */
	boolean valid = false;

	public CellLocationInfo() {
		serviceTypes.add(CellEventType.UNKNOWN);
		createdTime = SystemStats.getCurrentTimeMillis();
		operator = NetworkUtil.getNetworkIdentity();
		radioType = NetworkUtil.getCurrentNetworkType().getNetworkClass();
	}

	public static CellLocationInfo fromCellLocation(CellLocation location, OperatorIdentity operator) {
		if (location instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) location;
			return new GsmCellLocationInfo(gsm, operator);
		} else if (location instanceof CdmaCellLocation) {
			return new CdmaCellLocationInfo((CdmaCellLocation) location);
		} else {
			return new CellLocationInfo();
		}
	}

	public static CellLocationInfo fromCellInfo(CellInfo info) {
		if (ServiceRegistry.getSdkVersion() >= 18 && info != null) {
			return createFromCellInfo(info);
		} else {
			return new CellLocationInfo();
		}
	}

	private static CellLocationInfo createFromCellInfo(final CellInfo info) {
		// Every non-CDMA CellInfo, including LTE, WCDMA and any other kind, is handled by
		// GsmCellLocationInfo.
		if (info instanceof CellInfoCdma) {
			return new CdmaCellLocationInfo(info);
		} else {
			return new GsmCellLocationInfo(info);
		}
	}

	public CellLocation getCellLocation() {
		return cellLocation;
	}

	public OperatorIdentity getOperator() {
		return operator;
	}

	/**
	 * The network type of this cell's radio technology, the same kind of value CellSignalInfo
	 * reports for a signal.
	 */
	public RadioNetworkType getNetwork() {
		return new RadioNetworkType(radioType, radioType.getValue());
	}

	public int getRadioTypeCode() {
		return radioType.getValue();
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Returns the live set, so changes made by a caller alter this record.
	 */
	public HashSet<CellEventType> getServiceTypes() {
		return serviceTypes;
	}

	public boolean hasServiceType(CellEventType serviceType) {
		return !serviceTypes.isEmpty() && serviceTypes.contains(serviceType);
	}

	/**
	 * The number of cells the device sees now.
	 */
	public int getCellCount() {
		// Queried from the platform on every call, independent of this record's fields.
		return ServiceRegistry.getTelephonyApi().getAllCellInfo().size();
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return "null";
	}
}

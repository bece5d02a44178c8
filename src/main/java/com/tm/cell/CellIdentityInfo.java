/*
 * Turns Android cell identity, cell info and legacy cell location objects into typed identity
 * records. When the input is null, unsupported or needs a newer SDK, the result is a NOT_SPECIFIED
 * record instead. Every record, typed or not, snapshots the time, the current network type, the
 * subtype and the mobile-connection state at construction. writeTo emits those as JSON before
 * subclasses append their own keys. The static factories are the entry points, and the unknown
 * builders keep the input's toString as the description so unsupported input still leaves a trace.
 */
package com.tm.cell;

import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.network.OperatorIdentity;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.ims.ServiceRegistry;
import com.tm.radio.NetworkConfig;
import com.tm.radio.RadioNetworkType;

public class CellIdentityInfo implements Reportable {
	private final CellType radioType;
	private final RadioNetworkType networkType;
	private final String description;
	private final int rawNetworkType;
	private final int networkTypeCode;
	private final boolean mobileConnected;
	private final long timeStamp;

	/**
	 * Each call reads the network state anew, so two records for the same cell made under
	 * different raw network types are unequal.
	 */
	public CellIdentityInfo(CellType type, String description) {
		this.radioType = type;
		this.description = description;
		this.timeStamp = SystemStats.getCurrentTimeMillis();
		this.rawNetworkType = NetworkUtil.getNetworkTypeCode();
		this.networkTypeCode = NetworkUtil.getNetworkSubtype();
		this.networkType = NetworkUtil.getCurrentNetworkType();
		this.mobileConnected = NetworkUtil.isMobileNetwork(true);
	}

	/**
	 * The instance checks run in order and the first match wins; anything else, including null,
	 * gives an unknown record with an empty description.
	 */
	public static CellIdentityInfo fromCellIdentity(android.telephony.CellIdentity identity) {
		if (identity instanceof CellIdentityGsm) {
			return new GsmCellIdentity((CellIdentityGsm) identity);
		} else if (identity instanceof CellIdentityCdma) {
			return new CdmaCellIdentity((CellIdentityCdma) identity);
		} else if (identity instanceof CellIdentityWcdma) {
			return new WcdmaCellIdentity((CellIdentityWcdma) identity);
		} else if (identity instanceof CellIdentityTdscdma) {
			return new TdscdmaCellIdentity((CellIdentityTdscdma) identity);
		} else if (identity instanceof CellIdentityLte) {
			return new LteCellIdentity((CellIdentityLte) identity);
		} else if (isNrIdentity(identity)) {
			return new NrCellIdentity((CellIdentityNr) identity);
		} else {
			return CellIdentityInfo.createUnknown();
		}
	}

	/**
	 * The && short-circuits, so the CellIdentityNr test runs only on SDK 29 or later, where that
	 * class exists.
	 */
	private static boolean isNrIdentity(CellIdentity identity) {
		return ServiceRegistry.getSdkVersion() >= 29 && identity instanceof CellIdentityNr;
	}

	public static CellIdentityInfo fromCellInfo(CellInfo cellInfo) {
		// Below SDK 18, or for a null argument, the result is an unknown record with an empty
		// description.
		if (cellInfo != null && ServiceRegistry.getSdkVersion() >= 18) {
			if (cellInfo instanceof CellInfoGsm) {
				CellInfoGsm gsmCellInfo = (CellInfoGsm) cellInfo;
				return new GsmCellIdentity(gsmCellInfo.getCellIdentity());
			} else if (cellInfo instanceof CellInfoWcdma) {
				CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) cellInfo;
				return new WcdmaCellIdentity(wcdmaCellInfo.getCellIdentity());
			} else if (cellInfo instanceof CellInfoLte) {
				CellInfoLte lte = (CellInfoLte) cellInfo;
				return new LteCellIdentity(lte.getCellIdentity());
			} else if (cellInfo instanceof CellInfoCdma) {
				CellInfoCdma cdma = (CellInfoCdma) cellInfo;
				return new CdmaCellIdentity(cdma.getCellIdentity());
			} else if (isNrInfo(cellInfo)) {
				return nrFromCellInfo(cellInfo);
			} else if (isTdscdmaInfo(cellInfo)) {
				return tdscdmaFromCellInfo(cellInfo);
			} else {
				// An unmatched CellInfo keeps its toString as the unknown record's description.
				return unknownFromInfo(cellInfo);
			}
		} else {
			return createUnknown();
		}
	}

	private static boolean isNrInfo(CellInfo cellInfo) {
		return ServiceRegistry.getSdkVersion() >= 29 && cellInfo instanceof CellInfoNr;
	}

	/**
	 * If getCellIdentity is not a CellIdentityNr, null included, an NrCellIdentity is still built,
	 * from null, rather than an unknown record.
	 */
	private static NrCellIdentity nrFromCellInfo(final CellInfo cellInfo) {
		CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
		if (cellInfoNr.getCellIdentity() instanceof CellIdentityNr) {
			return new NrCellIdentity((CellIdentityNr) cellInfoNr.getCellIdentity());
		} else {
			return new NrCellIdentity(null);
		}
	}

	private static boolean isTdscdmaInfo(CellInfo cellInfo) {
		return ServiceRegistry.getSdkVersion() >= 29 && cellInfo instanceof CellInfoTdscdma;
	}

	/**
	 * A null identity yields an unknown record with an empty description, unlike the NR path.
	 */
	private static CellIdentityInfo tdscdmaFromCellInfo(final CellInfo cellInfo) {
		CellInfoTdscdma info = (CellInfoTdscdma) cellInfo;
		if (info.getCellIdentity() != null) {
			return new TdscdmaCellIdentity(info.getCellIdentity());
		} else {
			return createUnknown();
		}
	}

	public static CellIdentityInfo fromCellLocation(CellLocation location) {
		if (location == null) {
			return createUnknown();
		}
		if (location instanceof CdmaCellLocation) {
			return new CdmaCellIdentity((CdmaCellLocation) location);
		}
		if (location instanceof GsmCellLocation) {
			// A GSM-style location carries no operator codes; take them from the current network.
			OperatorIdentity identityObject = NetworkUtil.getNetworkIdentity();
			int mcc = identityObject.getMcc();
			int mnc = identityObject.getMnc();
			RadioNetworkType networkType = NetworkUtil.getCurrentNetworkType();
			// The group of the current network type picks the subclass. Within 3G, a type whose
			// code equals the TD_SCDMA class value builds a TdscdmaCellIdentity, and every other
			// 3G code builds a WcdmaCellIdentity.
			switch (networkType.getGroup()) {
				case CLASS_2G:
					return new GsmCellIdentity((GsmCellLocation) location, mcc, mnc);
				case CLASS_3G:
					if (networkType.getCode() == NetworkConfig.NetworkClass.TD_SCDMA.getValue()) {
						return new TdscdmaCellIdentity((GsmCellLocation) location, mcc, mnc);
					} else {
						return new WcdmaCellIdentity((GsmCellLocation) location, mcc, mnc);
					}
				case CLASS_4G:
					return new LteCellIdentity((GsmCellLocation) location, mcc, mnc);
				case CLASS_5G:
					return new NrCellIdentity((GsmCellLocation) location, mcc, mnc);
				default:
					return unknownFromLocation(location);
			}
		}
		// Location kinds other than CDMA and GSM end here, described by their toString.
		return unknownFromLocation(location);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		// Only the radio type and the raw network type are compared; the description, time stamp
		// and other snapshot fields are ignored.
		CellIdentityInfo that = (CellIdentityInfo) o;

		if (radioType != that.radioType) {
			return false;
		}
		if (rawNetworkType != that.rawNetworkType) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: objects that are equal there share rawNetworkType and so share
		// this hash.
		return rawNetworkType;
	}

	@Override
	public void writeTo(final JsonBuilder builder) {
		// The keys ts, ntt, ntraw, ntc, mc and tostring are always written; subclasses call this
		// first and then add their own keys.
		builder.putTimestamp("ts", timeStamp)
		       .putInt("ntt", this.networkType.getCode())
		       .putInt("ntraw", this.rawNetworkType)
		       .putInt("ntc", this.networkTypeCode)
		       .putBoolean("mc", this.mobileConnected)
		       .putString("tostring", description);
	}

	public CellType getRadioType() {
		return radioType;
	}

	public RadioNetworkType getNetworkType() {
		return networkType;
	}

	public static CellIdentityInfo createUnknown() {
		return buildUnknown(null, null);
	}

	private static CellIdentityInfo unknownFromInfo(final CellInfo cellInfo) {
		return buildUnknown(cellInfo, null);
	}

	private static CellIdentityInfo unknownFromLocation(CellLocation location) {
		return buildUnknown(null, location);
	}

	/**
	 * A non-null cellInfo wins over location; with both null the description is empty.
	 */
	private static CellIdentityInfo buildUnknown(final CellInfo cellInfo, CellLocation location) {
		String description = "";
		if (cellInfo != null) {
			description = cellInfo.toString();
		} else if (location != null) {
			description = location.toString();
		}
		return new CellIdentityInfo(CellType.NOT_SPECIFIED, description);
	}

	/**
	 * -1 means no country code is held; GsmCellIdentity overrides these getters with its stored
	 * values.
	 */
	public int getMobileCountryCode() {
		return -1;
	}

	public int getMobileNetworkCode() {
		return -1;
	}

	/**
	 * The numeric code is what subclasses write under the "t" key.
	 */
	public enum CellType {
		NOT_SPECIFIED(0), CDMA(1), GSM(2), WCDMA(3), LTE(4), NR(5), TDSCDMA(6);

		private final int code;

		CellType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

}

/*
 * Holds a GSM cell's country and network codes, cell id, location area code and, on newer SDKs,
 * its ARFCN. It is built either from a legacy GsmCellLocation plus separately supplied operator
 * codes, or from a CellIdentityGsm. It extends the base network snapshot, compares and hashes all
 * five values together with the base fields, and serializes them as JSON appended to the base
 * keys.
 */
package com.tm.cell;

import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;

public class GsmCellIdentity extends CellIdentityInfo {
	private int mobileCountryCode = -1;
	private int mobileNetworkCode = -1;
	private int cellId = -1;
	private int locationAreaCode = -1;
	private int arfcn = -1;

	private GsmCellIdentity(String description) {
		super(CellType.GSM, description);
	}

	/**
	 * The codes are stored even when the location is null; only the cell id and area code depend
	 * on it, and the ARFCN stays -1 on this path.
	 */
	GsmCellIdentity(final GsmCellLocation gsmCellLocation, int mcc, int mnc) {
		this("");
		mobileCountryCode = mcc;
		mobileNetworkCode = mnc;
		if (gsmCellLocation != null) {
			cellId = gsmCellLocation.getCid();
			locationAreaCode = gsmCellLocation.getLac();
		}
	}

	GsmCellIdentity(CellIdentityGsm identityGsm) {
		this(identityGsm != null ? identityGsm.toString() : "");
		if (identityGsm != null) {
			this.mobileCountryCode = identityGsm.getMcc();
			this.mobileNetworkCode = identityGsm.getMnc();
			this.cellId = identityGsm.getCid();
			this.locationAreaCode = identityGsm.getLac();
			// getArfcn exists from SDK 24, so older devices keep -1.
			if (ServiceRegistry.getSdkVersion() >= 24) {
				this.arfcn = identityGsm.getArfcn();
			}
		}
	}

	@Override
	public int getMobileCountryCode() {
		return mobileCountryCode;
	}

	@Override
	public int getMobileNetworkCode() {
		return mobileNetworkCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		GsmCellIdentity that = (GsmCellIdentity) o;

		if (mobileCountryCode != that.mobileCountryCode) {
			return false;
		}
		if (mobileNetworkCode != that.mobileNetworkCode) {
			return false;
		}
		if (cellId != that.cellId) {
			return false;
		}
		if (locationAreaCode != that.locationAreaCode) {
			return false;
		}
		if (arfcn != that.arfcn) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mobileCountryCode;
		result = 31 * result + mobileNetworkCode;
		result = 31 * result + cellId;
		result = 31 * result + locationAreaCode;
		result = 31 * result + arfcn;
		return result;
	}

	@Override
	public String toString() {
		JsonBuilder builder = new JsonBuilder();
		writeTo(builder);
		return builder.toString();
	}

	@Override
	public void writeTo(final JsonBuilder builder) {
		super.writeTo(builder);
		builder.putInt("t", getRadioType().getCode())
		       .putInt("lc", locationAreaCode)
		       .putInt("ci", cellId)
		       .putInt("cc", mobileCountryCode)
		       .putInt("nc", mobileNetworkCode);
		// Non-positive values are left out: -1 from an older SDK or from the location path writes
		// no "f" key, while 62 writes "f":62.
		if (arfcn > 0) {
			builder.putInt("f", arfcn);
		}
	}
}

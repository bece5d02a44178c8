/*
 * Captures a CDMA cell's base station, network and system ids and its base-station coordinates, on
 * top of the network snapshot that the base class records. It is built from either a legacy
 * CdmaCellLocation or a CellIdentityCdma. Equality and hashing combine the base fields with the
 * three ids, and both writeTo and toString emit the same flat JSON, with the base keys first.
 */
package com.tm.cell;

import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.message.JsonBuilder;

public class CdmaCellIdentity extends CellIdentityInfo {
	/**
	 * The three ids stay -1 and the coordinates stay 0 when the source object passed to a
	 * constructor is null.
	 */
	private int baseStationId = -1;
	private int networkId = -1;
	private int systemId = -1;
	private int latitude = 0;
	private int longitude = 0;

	private CdmaCellIdentity(String description) {
		super(CellType.CDMA, description);
	}

	CdmaCellIdentity(final CdmaCellLocation location) {
		this("");
		if (location != null) {
			baseStationId = location.getBaseStationId();
			networkId = location.getNetworkId();
			systemId = location.getSystemId();
			latitude = location.getBaseStationLatitude();
			longitude = location.getBaseStationLongitude();
		}
	}

	/**
	 * The platform object's toString becomes the description written under "tostring"; a null
	 * identity gives an empty description.
	 */
	CdmaCellIdentity(CellIdentityCdma identityCdma) {
		this(identityCdma != null ? identityCdma.toString() : "");
		if (identityCdma != null) {
			baseStationId = identityCdma.getBasestationId();
			networkId = identityCdma.getNetworkId();
			systemId = identityCdma.getSystemId();
			latitude = identityCdma.getLatitude();
			longitude = identityCdma.getLongitude();
		}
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

		// Latitude and longitude are not compared, so the same ids at different reported
		// coordinates are equal; hashCode follows the same three ids.
		CdmaCellIdentity that = (CdmaCellIdentity) o;

		if (baseStationId != that.baseStationId) {
			return false;
		}
		if (networkId != that.networkId) {
			return false;
		}
		if (systemId != that.systemId) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + baseStationId;
		result = 31 * result + networkId;
		result = 31 * result + systemId;
		return result;
	}

	@Override
	public String toString() {
		// The text form is the same JSON that writeTo writes.
		JsonBuilder builder = new JsonBuilder();
		writeTo(builder);
		return builder.toString();
	}

	@Override
	public void writeTo(final JsonBuilder builder) {
		super.writeTo(builder);
		// The cell type code written here is 1, the CellType code for CDMA.
		builder.putInt("t", getRadioType().getCode())
		       .putInt("bi", baseStationId)
		       .putInt("ni", networkId)
		       .putInt("si", systemId)
		       .putInt("la", latitude)
		       .putInt("lo", longitude);
	}
}

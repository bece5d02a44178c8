/*
 * Holds a WCDMA cell identity and writes it as JSON via writeTo. It is built either from a
 * platform CellIdentityWcdma or from a GsmCellLocation with given MCC and MNC. Both constructors
 * store the full cell id first and then call splitCid, which derives the 16-bit ci and the rnc
 * above it. Those two fields therefore depend on cid being set before the call. Unset fields stay
 * -1 and the CSG info stays null.
 */
package com.tm.cell;

import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;

public class WcdmaCellIdentity extends CellIdentityInfo {
	private int mcc = -1;
	private int mnc = -1;
	private int ci = -1;
	private int lac = -1;
	private int uarfcn = -1;
	/**
	 * Holds the full cell id as reported; splitCid derives ci and rnc from it.
	 */
	private int cid = -1;
	private int rnc = -1;
	private int psc = -1;
	private ClosedSubscriberGroupInfo closedSubscriberGroup;

	private WcdmaCellIdentity(String rawData) {
		super(CellType.WCDMA, rawData);
	}

	WcdmaCellIdentity(GsmCellLocation location, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		// A null location is accepted here and leaves every location-derived field at -1.
		if (location != null) {
			cid = location.getCid();
			this.lac = location.getLac();
			this.psc = location.getPsc();
			splitCid();
		}
	}

	WcdmaCellIdentity(@Nullable CellIdentityWcdma identity) {
		this((identity != null) ? identity.toString() : "");
		if (identity != null) {
			mcc = identity.getMcc();
			mnc = identity.getMnc();
			cid = identity.getCid();
			lac = identity.getLac();
			psc = identity.getPsc();
			splitCid();
			loadClosedSubscriberGroup(identity);
			// getUarfcn needs API N, so on older devices uarfcn stays at -1.
			if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
				uarfcn = identity.getUarfcn();
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private void loadClosedSubscriberGroup(@NonNull CellIdentityWcdma identity) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R) {
			closedSubscriberGroup = identity.getClosedSubscriberGroupInfo();
		}
	}

	@Override
	public int getMobileCountryCode() {
		return mcc;
	}

	@Override
	public int getMobileNetworkCode() {
		return mnc;
	}

	/**
	 * For example, cid 70000 (0x11170) gives ci 0x1170 = 4464 and rnc 1. cid 300 gives ci 300 and
	 * rnc -1. A negative cid, such as the -1 default, sets both to -1.
	 */
	private void splitCid() {
		if (cid >= 0) {
			ci = cid & 0xFFFF;
			if (ci != cid) {
				// The RNC_ID comes before the CI
				rnc = (cid & ~0xFFFF) >> 16; // bit mask & shift
			} else {
				rnc = -1; // Cell id fits in 16 bits, so no RNC
			}
		} else {
			ci = -1;
			rnc = -1; // Cell id is un-defined so no RNC either
		}
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		WcdmaCellIdentity that = (WcdmaCellIdentity) o;

		if (mcc != that.mcc)
			return false;
		if (mnc != that.mnc)
			return false;
		if (ci != that.ci)
			return false;
		if (lac != that.lac)
			return false;
		if (uarfcn != that.uarfcn)
			return false;
		if (cid != that.cid)
			return false;
		if (rnc != that.rnc)
			return false;
		if (psc != that.psc)
			return false;
		return closedSubscriberGroup != null ? closedSubscriberGroup.equals(that.closedSubscriberGroup)
				: that.closedSubscriberGroup == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mcc;
		result = 31 * result + mnc;

		result = 31 * result + ci;
		result = 31 * result + lac;
		result = 31 * result + uarfcn;
		result = 31 * result + cid;
		result = 31 * result + rnc;
		result = 31 * result + psc;
		result = 31 * result + (closedSubscriberGroup != null ? closedSubscriberGroup.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final JsonBuilder builder = new JsonBuilder();
		writeTo(builder);
		return builder.toString();
	}

	@Override
	public void writeTo(@NonNull JsonBuilder builder) {
		super.writeTo(builder);
		// The full cid is written under "ci", not the 16-bit part; the derived ci and rnc are not
		// written.
		builder
				.putInt("t", getRadioType().getCode())
				// locationAreaCode(lc)
				.putInt("lc", lac)
				// cellId(ci)
				.putInt("ci", cid)
				// countryCode(cc)
				.putInt("cc", mcc)
				// networkCode(nc)
				.putInt("nc", mnc)
				// primaryScramblingCode(psc)
				.putInt("psc", psc);
		// Skipped when not positive, which covers the -1 default and devices below API N.
		if (uarfcn > 0) {
			builder.putInt("f", uarfcn); // frequencyChannel(f)
		}
		if (closedSubscriberGroup != null)
			LteCellIdentity.appendClosedSubscriberGroup(closedSubscriberGroup, builder);
	}
}

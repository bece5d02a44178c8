/*
 * Holds a TD-SCDMA cell identity and writes it as JSON via writeTo. It is built either from a
 * platform CellIdentityTdscdma (API P and later) or from a GsmCellLocation with given MCC and MNC.
 * Unset fields stay -1 and the CSG info stays null. The CSG object is written through the LTE
 * type's shared helper.
 */
package com.tm.cell;

import android.os.Build;
import android.telephony.CellIdentityTdscdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tm.consent.Converters;
import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;

import java.util.Objects;

public class TdscdmaCellIdentity extends CellIdentityInfo {
	private int cid = -1;
	private int mcc = -1;
	private int mnc = -1;
	private int uarfcn = -1;
	private int tac = -1;
	private int cpid = -1;
	private ClosedSubscriberGroupInfo closedSubscriberGroup;

	private TdscdmaCellIdentity(String rawData) {
		super(CellType.TDSCDMA, rawData);
	}

	TdscdmaCellIdentity(GsmCellLocation location, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		cid = location.getCid();
		tac = location.getLac();
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	TdscdmaCellIdentity(
			@Nullable CellIdentityTdscdma identity) {
		this((identity != null) ? identity.toString() : "");
		if (identity != null) {
			cid = identity.getCid();
			cpid = identity.getCpid();
			uarfcn = identity.getUarfcn();
			// The platform's location area code is stored in tac and is later written under "lc".
			tac = identity.getLac();
			// MCC and MNC come from string getters, with -1 passed to the parser as the fallback.
			mcc = Converters.IntParser.parseIntOrDefault(identity.getMccString(), -1);
			mnc = Converters.IntParser.parseIntOrDefault(identity.getMncString(), -1);
			loadClosedSubscriberGroup(identity);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private void loadClosedSubscriberGroup(@NonNull CellIdentityTdscdma identity) {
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also rejects null, so no separate null check is needed.
		if (!(o instanceof TdscdmaCellIdentity)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		TdscdmaCellIdentity that = (TdscdmaCellIdentity) o;
		return cid == that.cid &&
				mcc == that.mcc &&
				mnc == that.mnc &&
				uarfcn == that.uarfcn &&
				tac == that.tac &&
				cpid == that.cpid &&
				Objects.equals(closedSubscriberGroup, that.closedSubscriberGroup);
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes each value and tolerates a null CSG field, matching the
		// Objects.equals comparison above.
		return Objects.hash(super.hashCode(), cid, mcc, mnc, uarfcn, tac, cpid, closedSubscriberGroup);
	}

	@Override
	public void writeTo(@NonNull JsonBuilder builder) {
		super.writeTo(builder);
		builder
				.putInt("t", getRadioType().getCode())
				.putInt("cc", mcc)
				.putInt("nc", mnc)
				.putInt("ci", cid)
				.putInt("cpid", cpid)
				.putInt("lc", tac);

		// Only a positive channel is written, so -1 and 0 are skipped.
		if (uarfcn > 0)
			// frequencyChannel(f)
			builder.putInt("f", uarfcn);

		if (closedSubscriberGroup != null)
			LteCellIdentity.appendClosedSubscriberGroup(closedSubscriberGroup, builder);
	}
}

/*
 * Wraps an LTE cell identity as a value object and serialises it through writeTo into a
 * JsonBuilder. It is filled either from a platform CellIdentityLte or from a legacy
 * GsmCellLocation with caller-supplied MCC and MNC. Numeric fields start at -1, so anything a
 * constructor or SDK-gated loader does not set keeps -1, and writeTo skips the optional keys for
 * it. The loaders run only from the CellIdentityLte constructor, and each checks the SDK level at
 * run time. equals and hashCode cover the same fields, and appendClosedSubscriberGroup is shared
 * with the TD-SCDMA and WCDMA types.
 */
package com.tm.cell;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LteCellIdentity extends CellIdentityInfo {
	private int mcc = -1;
	private int mnc = -1;
	private int ci = -1;
	private int pci = -1;
	private int tac = -1;
	private int earfcn = -1;
	private int bandwidth = -1;
	/**
	 * Empty rather than null when bands are unavailable, so equals, hashCode and writeTo can use
	 * it without a null check.
	 */
	private List<Integer> bands = new ArrayList<>();
	private ClosedSubscriberGroupInfo closedSubscriberGroup;

	private LteCellIdentity(String rawData) {
		super(CellType.LTE, rawData);
	}

	/**
	 * Only the cell id and the area code (kept as the tracking area) come from the location; pci,
	 * earfcn, bandwidth and bands keep their defaults.
	 */
	LteCellIdentity(GsmCellLocation location, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		ci = location.getCid();
		tac = location.getLac();
	}

	LteCellIdentity(@Nullable CellIdentityLte identity) {
		// A null identity yields an all-default object, and the base class gets an empty raw
		// string.
		this((identity != null) ? identity.toString() : "");
		if (identity != null) {
			mcc = identity.getMcc();
			mnc = identity.getMnc();
			ci = identity.getCi();
			pci = identity.getPci();
			tac = identity.getTac();
			loadEarfcn(identity);
			loadBandwidth(identity);
			loadBands(identity);
			loadClosedSubscriberGroup(identity);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private void loadBandwidth(@NonNull CellIdentityLte identity) {
		// The annotation does not stop the call at run time; this check keeps getBandwidth from
		// running below API P, which leaves bandwidth at -1.
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.P) {
			bandwidth = identity.getBandwidth();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private void loadBands(@NonNull CellIdentityLte identity) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R) {
			bands = Arrays.stream(identity.getBands()).boxed().collect(Collectors.toList());
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private void loadClosedSubscriberGroup(@NonNull CellIdentityLte identity) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R) {
			closedSubscriberGroup = identity.getClosedSubscriberGroupInfo();
		}
	}

	private void loadEarfcn(@NonNull CellIdentityLte identity) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N) {
			earfcn = identity.getEarfcn();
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
	public boolean equals(@Nullable Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Because the class check uses getClass, a subclass instance never equals this one.
		if (!super.equals(o))
			return false;

		LteCellIdentity that = (LteCellIdentity) o;

		if (mcc != that.mcc)
			return false;
		if (mnc != that.mnc)
			return false;
		if (ci != that.ci)
			return false;
		if (pci != that.pci)
			return false;
		if (tac != that.tac)
			return false;
		if (bandwidth != that.bandwidth)
			return false;
		if (earfcn != that.earfcn)
			return false;
		//noinspection SimplifiableIfStatement
		if (!bands.equals(that.bands))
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
		result = 31 * result + pci;
		result = 31 * result + tac;
		result = 31 * result + bandwidth;
		result = 31 * result + earfcn;
		result = 31 * result + bands.hashCode();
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
		builder
				.putInt("t", getRadioType().getCode())
				// countryCode(cc)
				.putInt("cc", mcc)
				// networkCode(nc)
				.putInt("nc", mnc)
				// cellId(ci)
				.putInt("ci", ci)
				// physicalCellId(pi)
				.putInt("pi", pci)
				// trackingArea(tc)
				.putInt("tc", tac);

		// Only strictly positive values are written, so both the -1 default and 0 stay out of the
		// JSON.
		if (earfcn > 0)
			// frequencyChannel(f)
			builder.putInt("f", earfcn);

		if (bandwidth > 0)
			// bandwidth(bw)
			builder.putInt("bw", bandwidth);

		if (!bands.isEmpty())
			builder.putJoinedValues("bands", bands);

		if (closedSubscriberGroup != null)
			appendClosedSubscriberGroup(closedSubscriberGroup, builder);
	}

	/**
	 * Writes the CSG info as a nested object under "closedSubGrp". It is static and
	 * package-visible so the other identity types emit the same shape.
	 */
	static void appendClosedSubscriberGroup(@NonNull ClosedSubscriberGroupInfo info, @NonNull JsonBuilder builder) {
		builder.putObject(
				"closedSubGrp",
				new JsonBuilder()
						.putString("homeNodeB", info.getHomeNodebName())
						.putInt("csgIdentity", info.getCsgIdentity())
						.putBoolean("csgIndicator", info.getCsgIndicator()));
	}
}

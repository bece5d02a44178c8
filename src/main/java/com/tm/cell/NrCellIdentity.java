/*
 * Holds a 5G NR cell identity and writes it into a JsonBuilder through writeTo. It is built either
 * from a platform CellIdentityNr or from a GsmCellLocation with given MCC and MNC. Fields default
 * to -1, and bands defaults to an empty list, so anything not supplied keeps that value. Unlike
 * the LTE type, MCC and MNC come from the platform's string getters, parsed with -1 as the
 * fallback.
 */
package com.tm.cell;

import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tm.consent.Converters;
import com.tm.message.JsonBuilder;
import com.tm.ims.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class NrCellIdentity extends CellIdentityInfo {
	/**
	 * This is a long because the platform returns the NR cell id as a long; the location
	 * constructor widens the int cid into it.
	 */
	private long nci = -1;
	private int nrarfcn = -1;
	private int pci = -1;
	private int tac = -1;
	private int mcc = -1;
	private int mnc = -1;
	private List<Integer> bands = new ArrayList<>();

	private NrCellIdentity(String rawData) {
		super(CellType.NR, rawData);
	}

	NrCellIdentity(GsmCellLocation location, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		this.nci = location.getCid();
		this.tac = location.getLac();
	}

	NrCellIdentity(@Nullable CellIdentityNr identity) {
		this((identity != null) ? identity.toString() : "");
		if (identity != null) {
			nci = identity.getNci();
			nrarfcn = identity.getNrarfcn();
			pci = identity.getPci();
			tac = identity.getTac();
			mcc = Converters.IntParser.parseIntOrDefault(identity.getMccString(), -1);
			mnc = Converters.IntParser.parseIntOrDefault(identity.getMncString(), -1);
			// Only bands need a run-time SDK check here, since the class itself is annotated for
			// API Q.
			loadBands(identity);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private void loadBands(@NonNull CellIdentityNr identity) {
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.R) {
			bands = Arrays.stream(identity.getBands()).boxed().collect(Collectors.toList());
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
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		NrCellIdentity that = (NrCellIdentity) o;

		if (nci != that.nci)
			return false;
		if (nrarfcn != that.nrarfcn)
			return false;
		if (pci != that.pci)
			return false;
		if (tac != that.tac)
			return false;
		if (mcc != that.mcc)
			return false;
		if (mnc != that.mnc)
			return false;
		// Lists compare element by element in order, so the same bands in a different order make
		// the objects unequal.
		return bands.equals(that.bands);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit nci into an int by XOR-ing its high and low halves, the same way
		// Long.hashCode does.
		result = 31 * result + (int) (nci ^ (nci >>> 32));
		result = 31 * result + nrarfcn;
		result = 31 * result + pci;
		result = 31 * result + tac;
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + bands.hashCode();
		return result;
	}

	@Override
	public void writeTo(@NonNull JsonBuilder builder) {
		super.writeTo(builder);
		// The cell id is written as a long under "nci" rather than "ci".
		builder
				.putInt("t", getRadioType().getCode())
				// countryCode(cc)
				.putInt("cc", mcc)
				// networkCode(nc)
				.putInt("nc", mnc)
				// newRadioCellId(nci)
				.putLong("nci", nci)
				// physicalCellId(pi)
				.putInt("pi", pci)
				// trackingArea(tc)
				.putInt("tc", tac);

		// The channel is left out when it is not positive, which covers the -1 default.
		if (nrarfcn > 0)
			// frequencyChannel(f)
			builder.putInt("f", nrarfcn);

		if (!bands.isEmpty())
			builder.putJoinedValues("bands", bands);
	}
}

/*
 * Builds a JSON snapshot of the device's network and radio environment and wraps it under the
 * label of an EnvironmentMode. The shorter buildReport overloads fill in the current time, the
 * monitor component's cell signal info and the last known location. They then reach the
 * four-argument form, which asks telephony for a cell update before assembling the envelope. The
 * envelope gathers connectivity, per-SIM phone state, cell signal, location, radio info, the raw
 * cell list, link bandwidth, service state, display info, airplane mode, data roaming and Wi-Fi
 * state, each through its own helper. Failures inside the envelope are logged, and the part built
 * so far is still returned.
 */
package com.tm.monitoring;

import android.location.Location;
import android.net.NetworkCapabilities;
import android.telephony.CellInfo;

import com.tm.connectivity.LocationUtil;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.diagnostics.Encoder;
import com.tm.message.JsonBuilder;
import com.tm.network.OperatorIdentity;
import com.tm.qos.NPTelephonyDisplayInfo;
import com.tm.qos.ServiceStateInfo;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.sim.SimInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ConnectivitySource;
import com.tm.system.api.TelephonySource;
import com.tm.system.api.WifiSource;

import java.util.ArrayList;
import java.util.List;

public class EventBuilder
{

	public static JsonBuilder buildReport(EnvironmentMode envMode)
	{
		return buildReport(envMode, SystemStats.getCurrentTimeMillis());
	}

	public static JsonBuilder buildReport(EnvironmentMode envMode, final long timeStamp)
	{
		// If the monitor component does not exist yet, the cell info is null and buildEnvelope
		// leaves it out.
		final CellSignalInfo cellInfo = Monitor.getMonitorComponent() != null ? Monitor.getMonitorComponent().getCellSignalInfo() : null;

		return buildReport(envMode, timeStamp, cellInfo, Monitor.getLastLocation());
	}

	public static JsonBuilder buildReport(EnvironmentMode envMode, final long timeStamp, final CellSignalInfo cellInfo)
	{
		return buildReport(envMode, timeStamp, cellInfo, Monitor.getLastLocation());
	}

	public static JsonBuilder buildReport(EnvironmentMode envMode, final long timeStamp, CellSignalInfo cellInfo, final Location loc)
	{
		final TelephonySource tmgr = ServiceRegistry.getTelephonyApi();
		// Requested before the envelope is built, on every report regardless of mode.
		tmgr.requestCellUpdate();

		return new JsonBuilder()
			.putObject(envMode.getLabel(), buildEnvelope(timeStamp, cellInfo, loc));
	}

	private static JsonBuilder buildEnvelope(final long timeStamp, final CellSignalInfo cellInfo, final Location loc)
	{
		final JsonBuilder result = new JsonBuilder();
		// "tsM" is the caller's timestamp, while "ts" is always the current time; with the
		// shorter overloads both are the same.
		result.putInt("v", 1).putTimestamp("tsM", timeStamp).putTimestamp("ts", SystemStats.getCurrentTimeMillis()).putLong("ert", SystemStats.getElapsedRealtime());
		// One try covers all remaining sections. An exception in any of them is logged, and the
		// envelope is returned with only the sections written before it.
		try
		{
			final ConnectivitySource cmgr = ServiceRegistry.getConnectivityApi();
			if (cmgr != null)
			{
				result.putObject("aNwI", Encoder.encode(cmgr.getActiveNetworkInfo()))
					.putInt("dsm", cmgr.getConnectivityInfo().getValue());
				result.putInt("mde", NetworkUtil.getDataConnectionState());
			}

			// A multi-SIM device gets separate data and voice entries; otherwise a single "tm"
			// entry is written.
			if (ServiceRegistry.getTelephonyApi().isMultiSim())
			{
				result.putObject("tmData", buildPhoneState(ServiceRegistry.getDataNetwork()));
				result.putObject("tmVoice", buildPhoneState(ServiceRegistry.getVoiceNetwork()));
			}
			else
			{
				result.putObject("tm", buildPhoneState(ServiceRegistry.getTelephonyApi()));
			}

			// Cell signal data is merged at the top level, and only when its network code is zero
			// or more; a negative code leaves it out.
			if (cellInfo != null && cellInfo.getNetwork()
				.getCode() >= 0)
			{
				result.merge(cellInfo.toReport());
			}

			if (loc != null)
			{
				result.putObject("loc", buildLocationData(loc));
			}

			final JsonBuilder radioInfoBldr = NetworkUtil.getRadioInfo();
			if (radioInfoBldr != null)
			{
				result.merge(radioInfoBldr);
			}

			result.putString("cinfs", buildCellInfoList());

			// Null below API 23, when no capabilities are available, or on failure; in each of
			// these cases nwcaps is absent.
			final JsonBuilder jsonBuilder = buildNetworkCaps();
			if (jsonBuilder != null)
			{
				result.putObject("nwcaps", jsonBuilder);
			}

			addRossData(result);

			addDisplayInfo(result);

			result.putInt("apm", NetworkUtil.getAirplaneMode())
					.putInt("dre", NetworkUtil.getDataRoamingState()
							.getValue());

			final WifiSource wifiMgr = ServiceRegistry.getWifiApi();
			if (wifiMgr != null)
			{
				result.putInt("ws", wifiMgr.getWifiState());
			}
		} catch (Exception e)
		{
			Monitor.logError(e);
		}
		return result;
	}

	/**
	 * Multi-SIM devices write the default service state as rossData and the alternate one as
	 * rossVoice; single-SIM devices write only the default, as ross. Each entry is skipped when
	 * null, and nothing is written without a monitor component.
	 */
	private static void addRossData(JsonBuilder result)
	{
		if (Monitor.getMonitorComponent() != null)
		{
			if (ServiceRegistry.getTelephonyApi().isMultiSim())
			{
				final ServiceStateInfo data = Monitor.getMonitorComponent()
					.getServiceStateTracker()
					.getDefaultServiceState();
				if (data != null)
				{
					result.putWritable("rossData", data);
				}

				final ServiceStateInfo voice = Monitor.getMonitorComponent()
					.getServiceStateTracker()
					.getAlternateServiceState();
				if (voice != null)
				{
					result.putWritable("rossVoice", voice);
				}
			}
			else
			{
				final ServiceStateInfo data = Monitor.getMonitorComponent()
					.getServiceStateTracker()
					.getDefaultServiceState();
				if (data != null)
				{
					result.putWritable("ross", data);
				}
			}
		}
	}

	/**
	 * Writes nothing when no monitor component exists, and skips each display info that is null.
	 */
	private static void addDisplayInfo( JsonBuilder result) {
		if ( Monitor.getMonitorComponent() != null ) {
			final DisplayInfoTracker tracker = Monitor.getMonitorComponent().getDisplayInfoTracker();

			final NPTelephonyDisplayInfo dataDisplayInfo = tracker.getDefaultDisplayInfo();
			if ( dataDisplayInfo != null ) {
				result.putWritable("displayInfoData", dataDisplayInfo );
			}

			// Voice display info is added only on a multi-SIM device; data display info is
			// always tried.
			if (ServiceRegistry.getTelephonyApi().isMultiSim()) {

				final NPTelephonyDisplayInfo voiceDisplayInfo = tracker.getAlternateDisplayInfo();
				if ( voiceDisplayInfo != null ) {
					result.putWritable("displayInfoVoice", voiceDisplayInfo );
				}

			}

		}
	}

	/**
	 * @param tmgr should be {@code TelephonySource} for voice or data connection
	 */
	private static JsonBuilder buildPhoneState(TelephonySource tmgr)
	{
		// A null source returns an empty builder, which the caller still passes to putObject under
		// its key.
		final JsonBuilder result = new JsonBuilder();

		if (tmgr == null) {
			return result;
		}

		// A failure partway keeps the fields written before it and skips the rest.
		try
		{
			result.putInt("v", 1)
				.putInt("callState", tmgr.getCallState())
				.putInt("dataActy", tmgr.getDataActivity())
				.putInt("dataState", tmgr.getDataNetworkType())
				.putInt("simState", tmgr.getSimState())
				.putInt("roaming", NetworkUtil.isSimEnabled(tmgr) ? 1 : 0)
				.putInt("hasIccCard", tmgr.isDataEnabled() ? 1 : 0)
				.putString("nC", tmgr.getNetworkCountryIso())
				.putString("nO", tmgr.getNetworkOperator());

			result.putInt("nT", tmgr.getNetworkType());

			final String networkName = tmgr.getNetworkOperatorName();

			// The operator name is written only when non-empty, and the subscription id below only
			// when it is zero or more.
			if (networkName.length() > 0)
			{
				result.putString("nN", networkName);
			}

			final int signalLevel;
			if ((signalLevel = tmgr.getSubscriptionId()) > -1)
			{
				result.putInt("sid", signalLevel);
			}

			result.merge(buildSimInfo(tmgr));

			// Sim is ready to use?
			result.putBoolean("SimCA", tmgr.isSimReady());

			final SimInfo simInfo = Monitor.getSimInfo( tmgr );
			result.merge(Encoder.encodeSimState(simInfo));

		} catch (Exception e)
		{
			Monitor.logError(e);
		}

		return result;
	}

	// SIM operator country, code and name
	private static JsonBuilder buildSimInfo(TelephonySource tmgr)
	{
		// Reads country, MCC/MNC and operator name from the identity that NetworkUtil resolves for
		// this source. Unlike buildPhoneState, this method catches nothing, so its failures reach
		// the caller's try.
		final JsonBuilder result = new JsonBuilder();
		final OperatorIdentity simIdentity = NetworkUtil.resolveSimIdentity( tmgr );

		result.putString("sC", simIdentity.getCountry());
		result.putString("sO", simIdentity.getMccMnc());
		result.putString("sN", simIdentity.getOperatorName().length() > 0 ? simIdentity.getOperatorName() : "");

		return result;
	}

	private static final JsonBuilder buildNetworkCaps()
	{
		if (ServiceRegistry.getSdkVersion() >= 23)
		{
			JsonBuilder result = new JsonBuilder();
			final NetworkCapabilities caps = NetworkUtil.getNetworkCapabilities();
			if (caps != null)
			{
				try
				{
					result.putInt("v", 1);
					result.putTimestamp("ts", SystemStats.getCurrentTimeMillis());
					result.putInt("dl", caps.getLinkDownstreamBandwidthKbps());
					result.putInt("ul", caps.getLinkUpstreamBandwidthKbps());

				} catch (Exception e)
				{
					Monitor.logError(e);
					result = null;
				}
				return result;
			}
		}
		return null;
	}

	private static final JsonBuilder buildLocationData(Location loc)
	{
		// Longitude and then latitude are scaled by one million, truncated to int, written in hex
		// and joined under x. For example, latitude 1.5 becomes 1500000, i.e. "16e360", and -1.5
		// becomes "ffe91ca0", the two's-complement form. The location time is also written in hex;
		// accuracy, altitude, speed and bearing are truncated to int and written only when
		// present.
		JsonBuilder result = new JsonBuilder();
		try
		{
			result.putInt("v", 2);
			final List<String> xs = new ArrayList<>(2);
			xs.add(Integer.toHexString((int) (loc.getLongitude() * 1e6)));
			xs.add(Integer.toHexString((int) (loc.getLatitude() * 1e6)));
			result.putJoinedValues("x", xs);
			result.putString("t", Long.toHexString(loc.getTime()));

			final byte locType = LocationUtil.getProviderType(loc);
			result.putInt("q", locType);
			if (locType == 0)
			{
				result.putString("p", loc.getProvider());
			}
			if (loc.hasAccuracy())
			{
				result.putInt("e", (int) loc.getAccuracy());
			}
			if (loc.hasAltitude())
			{
				result.putInt("a", (int) loc.getAltitude());
			}
			final int accuracyVertical = getVerticalAccuracy(loc);
			if (accuracyVertical > -1)
			{
				result.putInt("ac", accuracyVertical);
			}
			if (loc.hasSpeed())
			{
				result.putInt("s", (int) loc.getSpeed());
			}
			if (loc.hasBearing())
			{
				result.putInt("b", (int) loc.getBearing());
			}

		} catch (Exception e)
		{
			Monitor.logError(e);
		}
		return result;
	}

	private static int getVerticalAccuracy(Location loc)
	{
		// Vertical accuracy exists only from API 26. A zero or negative value is treated as absent
		// and returns -1, which keeps ac out of the report.
		return ServiceRegistry.getSdkVersion() >= 26 && loc.getVerticalAccuracyMeters() > 0 ? (int) loc.getVerticalAccuracyMeters() : -1;
	}

	private static String buildCellInfoList()
	{
		final TelephonySource tmgr = ServiceRegistry.getTelephonyApi();
		// Each cell's toString is followed by "#", and then all braces are removed, so two cells
		// give "cellA#cellB#" with a trailing separator.
		final StringBuilder sb = new StringBuilder();
		for (CellInfo cellInfo : tmgr.getAllCellInfo())
		{
			sb.append(cellInfo.toString())
				.append("#");
		}
		return sb.toString()
			.replace("{", "")
			.replace("}", "");
	}

	/**
	 * The label becomes the single top-level key of the report, for example envInit for INIT.
	 */
	public enum EnvironmentMode
	{
		INIT("envInit"), PRE("envPre"), POST("envPost");

		private String label;

		EnvironmentMode(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}
	}
}

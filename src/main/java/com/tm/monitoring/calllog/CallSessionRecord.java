/*
 * Gathers one voice call's pre-call, in-call and post-call phase records and writes them out as
 * brace-tagged text. The constructor takes operator and country values from the voice network
 * source and takes the pending call ticket. Each phase setter stamps the new phase's start on this
 * record's absolute clock through toAbsoluteTime, then closes the previous phase by copying the
 * new phase's start values into its end values. appendTo writes a short summary and also stores
 * the last number hash in preferences, while appendFull writes the detailed block, whose phase
 * sections depend on callState.
 */
package com.tm.monitoring.calllog;

import com.tm.autotest.CallTicket;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.calllog.CallTracker.CallPhase;
import com.tm.monitoring.telephony.calllog.AvailabilityChecker.AvailabilityState;
import com.tm.monitoring.telephony.calllog.IdListReport;
import com.tm.monitoring.telephony.calllog.SecureSettingsReader;
import com.tm.cell.CellIdentityInfo;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;
import com.tm.consent.Logger;
import com.tm.netperform.util.aggregation.AggregationKey;
import com.tm.netperform.util.aggregation.Aggregator;
import com.tm.netperform.util.aggregation.Aggregator.KeyExtractor;
import com.tm.netperform.util.aggregation.CellKey;
import com.tm.netperform.util.aggregation.KeyType;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallSessionRecord
{
	/**
	 * Both drop counters stay -1 until their setters run, and appendDropCounters writes them as
	 * they are.
	 */
	private int					callDropCount		= -1;
	private int					callDropPreCount	= -1;
	/**
	 * Filled by the constructor when null and written as vfu only in the POSTCALL details.
	 */
	private String				fallbackType		= null;

	/**
	 * optional
	 */
	private CallTicket			callTicket			= null;

	/**
	 * optional
	 */
	private TreeMap<Long, String>			stateLog			= new TreeMap<Long, String>();

	/**
	 * used for the cell histogram
	 */
	private final List<CellIdentityInfo> observations = new ArrayList<CellIdentityInfo>(100);

	/**
	 * optional
	 */
	private JsonBuilder				imsInfo				= new JsonBuilder();

	/**
	 * startTime (wall clock) and elapsedAtStart (elapsed realtime) are read together at
	 * construction and form the reference pair that toAbsoluteTime uses.
	 */
	private long				startTime		= SystemStats.getCurrentTimeMillis();
	private long				elapsedAtStart		= SystemStats.getElapsedRealtime();

	private PreCallEvent		preCall				= null;
	private InCallEvent			inCall				= null;
	private PostCallEvent		postCall			= null;

	private StatusCounter				counter				= new StatusCounter();
	private CallLogEntry				servingCell			= null;
	/**
	 * Stays null until setHistory is called, because the constructor assigns null explicitly.
	 */
	private TreeMap<Long, CallLogEntry>	history;
	private IdListReport						lastCell			= null;

	/**
	 * -1 means no redial delay is known; redialFlag is 0 when no comparison was made or too few
	 * characters, 1 on a match, and 2 on a mismatch, following compareNumbers.
	 */
	private int					redialDelay			= -1;
	private int					redialFlag = 0;

	private CallPhase			callState			= CallPhase.UNKNOWN;
	private String				debugDump			= null;

	private Boolean				roaming;
	private String				networkOperator;
	private String				networkCountry;
	private String				simOperator;
	private String				simCountry;



	public CallSessionRecord()
	{
		final TelephonySource source = ServiceRegistry.getVoiceNetwork();
		if (source != null)
		{
			roaming = NetworkUtil.isSimEnabled(source);
			networkOperator = source.getNetworkOperator();
			networkCountry = source.getNetworkCountryIso();
			simOperator = source.getNetworkOperator();
			simCountry = source.getSimCountryIso();
		}

		if (fallbackType == null)
		{
			fallbackType = SecureSettingsReader.buildIdentity(Monitor.getContext());
		}

		// Loads the pending ticket and then saves null in its place; appendTrace writes cTr only
		// when a ticket was loaded here.
		callTicket = CallTicket.load();
		CallTicket.save(null);
		history	 = null;
	}

	public void addObservation(CellIdentityInfo cell)
	{
		observations.add(cell);
	}

	PreCallEvent getPreCall()
	{
		return preCall;
	}

	public void setPreCall(PreCallEvent preCall)
	{
		this.preCall = preCall;

		// preCall must not be null, because it is used here with no check.
		preCall.setStartTime(toAbsoluteTime(SystemStats.getElapsedRealtime()));
	}

	InCallEvent getInCall()
	{
		return inCall;
	}

	public void setInCall(InCallEvent inCall)
	{
		this.inCall = inCall;
		this.inCall.setStartTime(toAbsoluteTime(SystemStats.getElapsedRealtime()));

		// Closes the pre-call phase: its end time, rx/tx bytes, signal and extras take the
		// in-call's start values.
		if (preCall != null)
		{
			copyTimes(preCall, this.inCall);
		}
	}

	PostCallEvent getPostCall()
	{
		return postCall;
	}

	public void setPostCall(PostCallEvent postCall)
	{
		this.postCall = postCall;

		long now = toAbsoluteTime(SystemStats.getElapsedRealtime());

		this.postCall.setStartTime(now);

		// Closes the in-call phase if there is one, otherwise the pre-call phase; copyTimes skips
		// a null target, so with neither phase only the post-call start is set.
		if (inCall == null)
		{
			copyTimes(this.preCall, this.postCall);
		}
		else
		{
			copyTimes(this.inCall, this.postCall);
		}
	}

	int getRedialDelay()
	{
		return redialDelay;
	}

	@SuppressWarnings("unused")
	public int getPhase()
	{
		// Returns 3 with no in-call, 2 with an in-call but no pre-call, and 1 with both.
		if (inCall == null)
		{
			return 3;
		}

		if (preCall == null)
		{
			return 2;
		}

		return 1;
	}

	/**
	 * Adds code 1 or 2 depending on whether a pre-call exists, then flag 10 when there is no
	 * in-call or when the cell evidence is empty. With both lastCell and servingCell present, both
	 * conditions must hold (minSecondaryId -1 and duration 0); with one present, that one decides;
	 * with neither, no flag. Returns the counter total.
	 */
	private int computeTraceCode()
	{
		if (preCall == null)
		{
			counter.addCode(2);
		}
		else
		{
			counter.addCode(1);
		}

		if (inCall == null)
		{
			counter.addFlag(10);
		}
		else
		{
			if (lastCell != null && servingCell != null)
			{
				if (lastCell.minSecondaryId() == -1 && servingCell.getDuration() == 0)
				{
					counter.addFlag(10);
				}
			}
			else if (lastCell != null)
			{
				if (lastCell.minSecondaryId() == -1)
				{
					counter.addFlag(10);
				}
			}
			else if (servingCell != null)
			{
				if (servingCell.getDuration() == 0)
				{
					counter.addFlag(10);
				}
			}
		}

		return counter.getTotal();
	}


	public CallLogEntry getServingCell()
	{
		return servingCell;
	}


	public void setServingCell(CallLogEntry servingCellLogEntry)
	{
		servingCell = servingCellLogEntry;
	}


	public TreeMap<Long, CallLogEntry> getHistory()
	{
		return history;
	}

	public boolean isSuppressed()
	{
		return false;
	}


	void setHistory(TreeMap<Long, CallLogEntry> cellIdHistory)
	{
		history = cellIdHistory;
	}

	String getLastMsisdn()
	{
		// Prefers the serving cell's number hash and falls back to the pre-call's cell name; null
		// when neither exists.
		if (servingCell != null)
		{
			return servingCell.getNumberHash();
		}

		if (preCall != null)
		{
			return preCall.getCellName();
		}

		return null;
	}

	long getBaseTime()
	{
		return startTime;
	}

	public long getCallStart()
	{
		// The in-call start comes before the pre-call start; -1 when neither phase exists.
		if (inCall != null)
		{
			return inCall.getStartTime();
		}

		if (preCall != null)
		{
			return preCall.getStartTime();
		}

		return -1;
	}

	long getCallEnd()
	{
		// The post-call start marks the call's end, then the in-call end, then the pre-call end;
		// -1 when there are no phases.
		if (postCall != null)
		{
			return postCall.getStartTime();
		}

		if (inCall != null)
		{
			return inCall.getEndTime();
		}

		if (preCall != null)
		{
			return preCall.getEndTime();
		}

		return -1;
	}


	IdListReport getLastCell()
	{
		return lastCell;
	}


	void setLastCell(IdListReport lastCell)
	{
		this.lastCell = lastCell;
	}


	public CallPhase getCallState()
	{
		return callState;
	}


	public void setCallState(CallPhase callState)
	{
		this.callState = callState;
	}


	void setDebugDump(String debugCellIdList)
	{
		debugDump = debugCellIdList;
	}


	void checkRedial(String currentSetupMsisdn, long currentSetupTime)
	{
		// A null number, a setup time of -1 or the single excluded hash resets both redial values;
		// any other number is compared against this record's last number.
		if (currentSetupMsisdn != null && currentSetupTime != -1 && !currentSetupMsisdn.equals("19475306dcfaf8"))
		{
			redialFlag = matchMsisdn(currentSetupMsisdn);

			if (redialFlag == 1)
			{
				// The delay is measured from the setup time to this record's startTime,
				// rounded to whole seconds.
				this.redialDelay = elapsedSecondsSince(currentSetupTime);
			}
			else
			{
				this.redialDelay = -1;
			}
		}
		else
		{
			Logger.logInfo("MS_CALL0", "REDIALING CHECK with msisdn: " + currentSetupMsisdn);
			this.redialDelay = -1;
			redialFlag = 0;
		}

	}

	/**
	 * appendSummary reads postCall without a check, so the post-call phase must be set before this
	 * is called.
	 */
	public void appendTo(final StringBuilder sb)
	{
		sb.append("TCRL{");
		sb.append("Tabs{");
		sb.append(DateUtil.formatTimestamp(startTime));
		sb.append("}");
		sb.append("Tref{");
		sb.append(DateUtil.formatTimestamp(elapsedAtStart));
		sb.append("}");
		appendSummary(sb);
		sb.append("}");
	}

	/**
	 * Sections appear in a fixed order: times, network info, ticket, state log, phase details,
	 * cell histogram, drop counters, IMS.
	 */
	public void appendFull(final StringBuilder sb, final AvailabilityState availabilityState)
	{
		sb.append("T{"); // call record block
		sb.append("Tabs{");
		sb.append(DateUtil.formatTimestamp(startTime));
		sb.append("}");
		sb.append("Tref{");
		sb.append(DateUtil.formatTimestamp(elapsedAtStart));
		sb.append("}");
		sb.append("Roa{");
		sb.append(buildNetworkInfo());
		sb.append("}");

		appendTrace(sb);
		appendStateLog(sb);

		appendPhaseDetails(sb, availabilityState);

		appendCellHistogram(sb);

		appendDropCounters(sb);

		appendIms(sb);

		sb.append("}");
	}

	private void appendSummary(final StringBuilder sb)
	{
		if (null != servingCell)
		{
			servingCell.appendTo(sb);
		}
		if (null != lastCell)
		{
			lastCell.appendTo(sb);
		}

		if (redialFlag == 1)
		{
			sb.append("TR{");
			sb.append(this.redialDelay);
			sb.append("}");
		}

		// Serializing has a side effect: it persists the post-call start and the last number hash.
		PrefsKeys.setLastNrHashTimestamp(postCall.getStartTime());
		PrefsKeys.setLastNrHash(getLastMsisdn());

		Logger.logInfo("MS_CALL", "Last MSISDN stored in LocalPreferences: "
				+ ((getLastMsisdn() == null) ? "NULL" : getLastMsisdn()));

		sb.append("CT{");
		sb.append(computeTraceCode());
		sb.append("}");

		if (debugDump != null)
		{
			sb.append("sDebugRLdump{");
			sb.append(debugDump);
			sb.append("}");
		}
	}

	private void appendPhaseDetails(final StringBuilder sb, final AvailabilityState availabilityState)
	{
		// Pre, In, vfu, ra, tsOFF and du are written only in POSTCALL, with tsOFF -1 and du 0 when
		// there is no in-call; Post is written only in CLOSED when a post-call exists.
		if (callState == CallPhase.POSTCALL)
		{
			if (preCall != null)
			{
				sb.append("Pre{");
				preCall.appendTo(sb);
				sb.append("}");
			}

			if (inCall != null)
			{
				sb.append("In{");
				inCall.appendTo(sb);
				sb.append("}");
			}

			if (fallbackType != null)
			{
				sb.append("vfu{");
				sb.append(fallbackType);
				sb.append("}");
			}

			sb.append("ra{");
			sb.append(availabilityState.getCode());
			sb.append("}");
			sb.append("tsOFF{");
			sb.append(DateUtil.formatTimestamp(getInCallStart()));
			sb.append("}");
			sb.append("du{");
			sb.append(inCall == null ? 0 : inCall.getDuration());
			sb.append("}");
		}

		if (callState == CallPhase.CLOSED && postCall != null)
		{
			sb.append("Post{");
			postCall.appendTo(sb);
			sb.append("}");
		}
	}

	/**
	 * Convert partial CallRecord timestamps to absolute time value
	 *
	 * @return absolute time value
	 */
	long toAbsoluteTime(long elapsedTime)
	{
		// Shifts a reading from the same counter as elapsedAtStart onto startTime's scale; for
		// example start 50000, reference 2000 and reading 2500 give 50500.
		return startTime + (elapsedTime - elapsedAtStart);
	}

	public long getInCallStart()
	{
		if (inCall == null)
		{
			return -1;
		}

		return inCall.getStartTime();
	}

	@SuppressWarnings("unused")
	public int getDurationSeconds()
	{
		// Rounds to whole seconds, for example an end of 72600 and a start of 10000 give 62.6,
		// rounded to 63.
		return Math.round((getCallEnd() - getCallStart()) / 1000.0f);
	}

	@SuppressWarnings("unused")
	public int getServingCellCount()
	{
		if (servingCell != null)
		{
			return servingCell.getDuration();
		}

		return 0;
	}

	public boolean hasPreCall()
	{
		return (preCall != null);
	}

	@SuppressWarnings("unused")
	public boolean isDirectInCall()
	{
		return (preCall == null && inCall != null);
	}

	@SuppressWarnings("unused")
	public int getCallCode()
	{
		if (inCall != null)
		{
			return inCall.getSessionId();
		}

		if (preCall != null)
		{
			return preCall.getSessionId();
		}

		return -1;
	}

	/**
	 * Measures from the setup time to this record's startTime, for example 125400 - 120000 = 5400
	 * ms, which rounds to 5.
	 */
	private int elapsedSecondsSince(long callStartTime)
	{
		return Math.round((getBaseTime() - callStartTime) / 1000.0f);
	}

	private int matchMsisdn(String newMsisdnHash)
	{
		String lastMsisdn = getLastMsisdn();

		// A missing last number counts as no comparison (0), not as a mismatch.
		if (lastMsisdn == null || newMsisdnHash == null)
		{
			return 0;
		}

		return compareNumbers(lastMsisdn, newMsisdnHash);
	}

	/**
	 * Equal lengths need an exact match. Otherwise the shorter length minLen must be at least 3,
	 * and the last minLen-2 characters of both are compared: for example "12345" against "9912345"
	 * gives minLen 5, and comparing "345" with "345" gives 1.
	 */
	private int compareNumbers(String lastMsisdn, String currentMsisdn)
	{
		int currentLen = currentMsisdn.length();
		int lastLen = lastMsisdn.length();

		int diff = Math.abs(currentLen - lastLen);

		if (diff == 0)
		{
			return currentMsisdn.equals(lastMsisdn) ? 1 : 2;
		}

		int maxLen = currentLen >= lastLen ? currentLen : lastLen;
		int minLen = maxLen == currentLen ? lastLen : currentLen;

		// Compare the trailing digits
		if (minLen < 3)
		{
			return 0; // not enough digits
		}

		boolean match = false;
		int cutOffset = minLen - 2;

		if (maxLen == currentLen)
		{
			match = currentMsisdn.substring(currentLen - cutOffset).equals(lastMsisdn.substring(lastLen - cutOffset));
		}
		else
		{
			match = lastMsisdn.substring(lastLen - cutOffset).equals(currentMsisdn.substring(currentLen - cutOffset));
		}

		return match ? 1 : 2;
	}

	/**
	 * Writes from's start values into to's end values; a null to is skipped, but from must be
	 * non-null.
	 */
	private void copyTimes(CallRecord to, CallRecord from)
	{
		if (to != null)
		{
			to.setEndTime(from.getStartTime());
			to.setEndRxBytes(from.getStartRxBytes());
			to.setEndTxBytes(from.getStartTxBytes());
			to.setEndSignal(from.getStartSignal());
			to.setEndExtras(from.getStartExtras());
		}

	}
	private String buildNetworkInfo()
	{
		final StringBuilder sb = new StringBuilder();

		// Each tag is written only when its value is non-null, with roaming written as 1 or 0.
		if (roaming != null)
		{
			sb.append("RoS{");
			sb.append(roaming ? "1" : "0");
			sb.append("}");
		}

		if (networkOperator != null)
		{
			sb.append("NwO{");
			sb.append(networkOperator);
			sb.append("}");
		}

		if (networkCountry != null)
		{
			sb.append("NwCC{");
			sb.append(networkCountry);
			sb.append("}");
		}

		if (simOperator != null)
		{
			sb.append("SimO{");
			sb.append(simOperator);
			sb.append("}");
		}

		if (simCountry != null)
		{
			sb.append("SimCC{");
			sb.append(simCountry);
			sb.append("}");
		}

		return sb.toString();
	}

	private void appendStateLog(final StringBuilder sb)
	{
		// TreeMap iteration writes the entries in ascending timestamp order.
		if (null != sb && null != stateLog && !stateLog.isEmpty())
		{
			for (Map.Entry<Long, String> entry : stateLog.entrySet())
			{
				sb.append("vost{");
				sb.append("t{");
				sb.append(DateUtil.formatTimestamp(entry.getKey()));
				sb.append("}");
				sb.append("i{");
				sb.append(entry.getValue());
				sb.append("}");
				sb.append("}");
			}
		}
	}

	private void appendCellHistogram(final StringBuilder sb)
	{
		// Groups the observations by CellKey and writes the key type value plus, for each
		// non-empty group, its first cell identity and the group's size as cnt.
		Aggregator<CellIdentityInfo> aggr = new Aggregator<>(new KeyExtractor<CellIdentityInfo>()
		{
			@Override
			public AggregationKey extractKey(CellIdentityInfo entry)
			{
				return new CellKey(entry);
			}

			@Override
			public KeyType getKeyType()
			{
				return KeyType.CELL_NETWORK_TYPE;
			}
		});

		aggr.addAll(observations);
		final JsonBuilder json = new JsonBuilder().putObject("cellNetworkTypeHistogram", new JsonBuilder()
				.putInt("type", aggr.getKeyExtractor().getKeyType().getValue())
				.putObject("cells", buildHistogram(aggr.getGroups()))
			);

		sb.append(json.toString());
	}

	private JsonBuilder buildHistogram(HashMap<AggregationKey, List<CellIdentityInfo>> cells)
	{
		JsonBuilder json = new JsonBuilder();
		for (AggregationKey k : cells.keySet())
		{
			if (cells.get(k).size() > 0)
			{
				json.putObject("entry", new JsonBuilder()
						.putWritable("cellIdentity", cells.get(k).get(0))
						.putInt("cnt", cells.get(k).size())
				);
			}
		}
		return json;
	}

	private void appendTrace(final StringBuilder sb)
	{
		// Writes format version 1, the ticket type's ordinal, the task id and the task start time.
		if (callTicket != null)
		{
			sb.append("cTr{");
			sb.append("v{");
			sb.append(1);
			sb.append("}");
			sb.append("type{");
			sb.append(callTicket.type.ordinal());
			sb.append("}");
			sb.append("id{");
			sb.append(callTicket.taskId);
			sb.append("}");
			sb.append("ts{");
			sb.append(DateUtil.formatTimestamp(callTicket.taskInitTime));
			sb.append("}");
			sb.append("}");
		}
	}

	private void appendDropCounters(final StringBuilder sb)
	{
		sb.append("cdc{");
		sb.append(callDropCount);
		sb.append("}");
		sb.append("cdpc{");
		sb.append(callDropPreCount);
		sb.append("}");
	}

	public void setCallDropCount(int callDropCount)
	{
		this.callDropCount = callDropCount;
	}

	public void setCallDropPreCount(int callDropPreCount)
	{
		this.callDropPreCount = callDropPreCount;
	}

	private void appendIms(final StringBuilder sb)
	{
		// imsInfo starts as an empty builder, so the ims key is written even if setImsInfo is
		// never called.
		JsonBuilder json = new JsonBuilder();
		json.putObject("ims", imsInfo);

		sb.append(json.toString());
	}

	public void setImsInfo(JsonBuilder ims)
	{
		this.imsInfo = ims;
	}

}

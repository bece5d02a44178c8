package com.tm.monitoring.telephony.calllog;

import android.content.Context;
import android.util.Base64;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.timeutil.DateUtil;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsKeys;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RilLogTrace {
	/**
	 * The command string is Base64-decoded with flag 2 (NO_WRAP) when the class loads.
	 */
	final static String dumpCommand = new String(Base64.decode(new byte[] {98, 71, 57, 110, 89, 50, 70, 48, 73, 67, 49, 50, 73, 72, 82, 112, 98, 87, 85, 103, 76, 87, 81, 103, 76, 87, 73, 103, 99, 109, 70, 107, 97, 87, 56, 61},2));
	
	private final int	TYPE_RAT_CHANGED	= 0;
	private final int	TYPE_CONNECTED		= 1;
	private final int	TYPE_DISCONNECTED	= 2;
	private final int	TYPE_CALL_FAIL		= 3;
	
	private Pattern		datePattern			= Pattern.compile("^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+", Pattern.MULTILINE);
	private final AvailabilityChecker status;
	
	private HashMap<Integer, HashMap<Long, String>> recordsByType;
	
	private HashMap<Long, String>		ratChanges			= new HashMap<Long, String>();
	private HashMap<Long, String>		connectTimes		= new HashMap<Long, String>();
	private HashMap<Long, String>		disconnectCauses	= new HashMap<Long, String>();
	private HashMap<Long, String>		callFailCauses		= new HashMap<Long, String>();
	
	private long lastAppendTimestamp;
	
	
	public RilLogTrace() {
		// The last append time is restored from preferences, so entries reported before a restart
		// are filtered out. The current time is passed to getLastRilLogAppend.
		long lastRilLogAppendTime = PrefsKeys.getLastRilLogAppend(SystemStats.getCurrentTimeMillis());
		Logger.logMessage(getClass(), "RilLogTrace instantiated with timestamp: "+DateUtil.formatDateTime(lastRilLogAppendTime));
		this.lastAppendTimestamp = lastRilLogAppendTime;
		// The map indexes the four per-type maps by TYPE_* constant. getSnapshot relies on these
		// constants in its switch.
		recordsByType = new HashMap<>(4);
		recordsByType.put(TYPE_RAT_CHANGED, ratChanges);
		recordsByType.put(TYPE_CONNECTED, connectTimes);
		recordsByType.put(TYPE_DISCONNECTED, disconnectCauses);
		recordsByType.put(TYPE_CALL_FAIL, callFailCauses);
		status = new AvailabilityChecker(Monitor.getContext());
	}
	
	public String fetchLog() {
		// When data is available only through updates, the cached JSON is parsed and returned. A
		// live log read only fills the maps and returns null.
		if (status.getState() == AvailabilityChecker.AvailabilityState.AVAILABLE_VIA_UPDATES) {
			return readCachedLog();
		} else {
			if (status.getState() == AvailabilityChecker.AvailabilityState.AVAILABLE) {
				readLogcat();
			}
		}
		return null;
	}
	
	private void processLogs(ArrayList<ArrayList<String>> logRecords) {
		if (logRecords == null)
			return;
		// The four lists must be in the order rat, connect, disconnect, fail. Both readers build
		// them in that order, and any other size is ignored.
		if (logRecords.size() != 4)
			return;
		processRatChanges(logRecords.get(0));
		processConnectTimes(logRecords.get(1));
		processDisconnects(logRecords.get(2));
		processFailCauses(logRecords.get(3));
	}
	
	private void readLogcat() {
		ArrayList<String> ratChanges = new ArrayList<String>();
		ArrayList<String> callDisconnect = new ArrayList<String>();
		ArrayList<String> callConnect = new ArrayList<String>();
		ArrayList<String> callFail = new ArrayList<String>();
		
		BufferedInputStream stdoutStream = null;
		ByteArrayOutputStream fullStream = null;
		try {
			Process logcatProc = Runtime.getRuntime().exec(dumpCommand);
			stdoutStream = new BufferedInputStream(logcatProc.getInputStream());
			byte[] tmp_buf = new byte[100];
			fullStream = new ByteArrayOutputStream();
			while (true) {
				// The whole stdout is buffered in memory until read returns 0 or -1. Large output
				// can throw OutOfMemoryError, which is caught below.
				int len = stdoutStream.read(tmp_buf);
				if (len <= 0)
					break;
				fullStream.write(tmp_buf, 0, len);
			}
			
			String hugeLogString = fullStream.toString();
			
			extractLines("< LAST_CALL_FAIL_CAUSE", hugeLogString, callFail);
			extractLines("onDisconnect:", hugeLogString, callDisconnect);
			extractLines("connectTime=", hugeLogString, callConnect);
			extractLines(",ALERTING,", hugeLogString, ratChanges);
			
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is wrapped in an Exception because Monitor.logError takes an
			// Exception.
			Exception ex = new Exception(e.getMessage(), e.getCause());
			Monitor.logError(ex);
		} catch (Exception e) {
			Monitor.logError(e);
		} finally {
			DataCodec.closeQuietly(stdoutStream);
			DataCodec.closeQuietly(fullStream);
		}
		
		// Whatever was extracted before a failure is still processed. Lists that were never filled
		// stay empty.
		ArrayList<ArrayList<String>> logRecords = new ArrayList<ArrayList<String>>(4);
		logRecords.add(ratChanges);
		logRecords.add(callConnect);
		logRecords.add(callDisconnect);
		logRecords.add(callFail);
		processLogs(logRecords);
	}
	
	private String readCachedLog() {
		Context context = Monitor.getContext();
		
		if (context == null){
			return null;
		}
		
		try {
			String secretLog = SecureSettingsReader.readSecret(context);
			
			if (secretLog == null)
				return null;
			
			JSONObject secret = new JSONObject(secretLog);
			
			ArrayList<String> connectTime = toStringList(secret.getJSONArray("connect-time"));
			ArrayList<String> callFailCause = toStringList(secret.getJSONArray("call-fail-cause"));
			ArrayList<String> disconnectCause = toStringList(secret.getJSONArray("disconnect-cause"));
			// The "alerting-time" entries feed the rat change list, which keeps the same slot as
			// the ",ALERTING," lines in readLogcat. getJSONArray throws if a key is absent, and
			// the whole read is then abandoned.
			ArrayList<String> ratChange = toStringList(secret.getJSONArray("alerting-time"));
			
			ArrayList<ArrayList<String>> logRecords = new ArrayList<ArrayList<String>>(4);
			logRecords.add(ratChange);
			logRecords.add(connectTime);
			logRecords.add(disconnectCause);
			logRecords.add(callFailCause);
			processLogs(logRecords);
			
			return secretLog;
			
		} catch (Exception e) {
			Monitor.logError(e);
		}
		
		return null;
	}
	
	/**
	 * Elements that cannot be read as strings are skipped silently. A null array returns null.
	 */
	private static ArrayList<String> toStringList(JSONArray ja) {
		if (ja == null)
			return null;
		
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < ja.length(); i++) {
			try {
				result.add(ja.getString(i));
			} catch (JSONException e) {
				
			}
		}
		
		return result;
	}
	
	private static void extractLines(String queryString, String utfString, List<String> results) {
		if (results == null)
			return;
		
		if (queryString == null)
			return;
		if (utfString == null)
			return;
		
		int fromPos = 0;
		try {
			while (true) {
				fromPos = utfString.indexOf(queryString, fromPos);
				if (fromPos <= -1)
					break;
				
				int startLinePos = utfString.lastIndexOf("\n", fromPos);
				int endLinePos = utfString.indexOf("\n", fromPos);
				// A match on the first line has no preceding newline, and one on the last line has
				// no following newline. Both are skipped, so only lines bounded by newlines on
				// both sides are collected.
				if ((startLinePos > -1) && (endLinePos > -1) && (startLinePos < endLinePos))
					results.add(utfString.substring(startLinePos + 1, endLinePos));
				
				// The search resumes one character past the match, so a line that contains the
				// query several times is added once per occurrence.
				fromPos++;
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}
	
	/**
	 * This method builds a report from the current maps without clearing them. Rat and connect
	 * entries carry only timestamps, while disconnect and fail entries also carry their cause
	 * text.
	 */
	public IdListReport getSnapshot(long startTimeMS, long endTimeMS) {
		ArrayList<Long> ratChangeReport = new ArrayList<Long>();
		ArrayList<Long> connectTimesReport = new ArrayList<Long>();
		HashMap<Long,String> disconnectCausesReport = new HashMap<Long,String>();
		HashMap<Long,String> callFailCausesReport = new HashMap<Long,String>();
		
		for (Integer key : recordsByType.keySet()) {
			HashMap<Long,String> record = recordsByType.get(key);
			Set<Long> filtered = filterByTime(record, startTimeMS, endTimeMS);
			switch (key) {
			case TYPE_RAT_CHANGED:
				ratChangeReport.addAll(filtered);
				break;
			case TYPE_CONNECTED:
				connectTimesReport.addAll(filtered);
				break;
			case TYPE_DISCONNECTED:
				for (Long item : filtered)
					disconnectCausesReport.put(item, record.get(item));
				break;
			case TYPE_CALL_FAIL:
				for (Long item : filtered)
					callFailCausesReport.put(item, record.get(item));
				break;
			}
		}
		
		return new IdListReport(ratChangeReport, connectTimesReport, disconnectCausesReport, callFailCausesReport);
	}
	
	private Set<Long> filterByTime(HashMap<Long, String> hm, long startTimeMS, long endTimeMS) {
		Set<Long> filtered = new HashSet<Long>();
		
		for (Long item : hm.keySet()) {
			// The window is widened by 2 s before the start and 5 s after the end, so log entries
			// stamped slightly off the interval still count. For start=10000 and end=20000, keys
			// from 8000 to 25000 inclusive match.
			if ((startTimeMS - 2000L <= item) && (item <= endTimeMS + 5000L)) {
				filtered.add(item);
			}
		}
		
		return filtered;
	}
	
	public void appendTo(StringBuilder out, long lastDumpTime) {
		out.append("RLT{");
		out.append(serializeRecords());
		out.append("}");
		// The persisted timestamp becomes the lower bound that the process methods use after the
		// next restart.
		this.lastAppendTimestamp = lastDumpTime;
		PrefsKeys.setLastRilLogAppend(lastAppendTimestamp);
		Logger.logMessage(getClass(), "Update TimeStampLastRilLogAppend: "+DateUtil.formatDateTime(lastDumpTime));
	}
	
	private String serializeRecords() {
		StringBuilder strB = new StringBuilder();
		
		/***** ratChanges ******/
		if (ratChanges != null) {
			for (Long item : ratChanges.keySet()) {
				strB.append("rat{");
				strB.append(DateUtil.formatTimestamp(item));
				strB.append("}");
			}
			// Each map is cleared after it is serialized, so a later snapshot or append sees only
			// records parsed since then.
			ratChanges.clear();
		}
		
		/***** connectTimes ******/
		if (connectTimes != null) {
			for (Long item : connectTimes.keySet()) {
				strB.append("rct{");
				strB.append(DateUtil.formatTimestamp(item));
				strB.append("}");
			}
			connectTimes.clear();
		}
		
		/***** disconnectCauses ******/
		if (disconnectCauses != null) {
			for (Long key : disconnectCauses.keySet()) {
				String item = disconnectCauses.get(key);
				if (item != null) {
					strB.append("rdc{");
					strB.append(DateUtil.formatTimestamp(key));
					strB.append("|");
					// Braces are removed because '{' and '}' delimit records in the serialized
					// output.
					strB.append(item.replace("{", "").replace("}", ""));
					strB.append("}");
				}
			}
			disconnectCauses.clear();
		}
		
		/***** callFailCauses ******/
		if (callFailCauses != null) {
			for (Long key : callFailCauses.keySet()) {
				String item = callFailCauses.get(key);
				if (item != null) {
					strB.append("rfc{");
					strB.append(DateUtil.formatTimestamp(key));
					strB.append("|");
					strB.append(item.replace("{", "").replace("}", ""));
					strB.append("}");
				}
			}
			callFailCauses.clear();
		}
		
		return strB.toString();
	}
	
	private void processRatChanges(ArrayList<String> list) {
		Date tmpDate1 = null;
		Long logMsgTimestamp;
		
		for (String item : list) {
			tmpDate1 = parseDate(item);
			if (tmpDate1 != null) {
				logMsgTimestamp = tmpDate1.getTime();
				// Only entries at or after the last append are kept, so lines that are still in
				// the log buffer after an earlier append are not reported twice.
				if (logMsgTimestamp >= lastAppendTimestamp) {
					// Keys are timestamps, so two lines with the same millisecond collapse into
					// one entry.
					ratChanges.put(logMsgTimestamp, logMsgTimestamp.toString());
					
				}
			}
		}
		
	}
	
	private void processConnectTimes(ArrayList<String> list) {
		Date tmpDate = null;
		Long logMsgTimestamp;
		
		for (String item : list) {
			tmpDate = parseDate(item);
			if (tmpDate != null) {
				logMsgTimestamp = tmpDate.getTime();
				if (logMsgTimestamp >= lastAppendTimestamp) {
					connectTimes.put(logMsgTimestamp, logMsgTimestamp.toString());
					Logger.logMessage(getClass(), "NEW processConnectTime: occurance ts : "+DateUtil.formatDateTime(logMsgTimestamp)+" >= "+DateUtil.formatDateTime(lastAppendTimestamp)+" = ts last append");
				}else{
					Logger.logMessage(getClass(), "NEW processConnectTime: occurance ts : "+DateUtil.formatDateTime(logMsgTimestamp)+" < "+DateUtil.formatDateTime(lastAppendTimestamp)+" = ts last append");
				}
			}
		}
	}
	
	private void processDisconnects(ArrayList<String> list) {
		Date tmpDate = null;
		String formatedDisconnectCause;
		Long logMsgTimestamp;
		
		for (String item : list) {
			tmpDate = parseDate(item);
			if (tmpDate != null) {
				logMsgTimestamp = tmpDate.getTime();
				if (logMsgTimestamp >= lastAppendTimestamp) {
					formatedDisconnectCause = extractDisconnectCause(item);
					if (formatedDisconnectCause != null){
						disconnectCauses.put(logMsgTimestamp, formatedDisconnectCause);
						Logger.logMessage(getClass(), "NEW processCallDisconnect: occurance ts : "+DateUtil.formatDateTime(logMsgTimestamp)+" >= "+DateUtil.formatDateTime(lastAppendTimestamp)+" = ts last append; Result: "+formatedDisconnectCause);						
					}
				}
			}
		}
	}
	
	private void processFailCauses(ArrayList<String> list) {
		Date tmpDate = null;
		String formatedFailCause;
		Long logMsgTimestamp;
		
		for (String item : list) {
			tmpDate = parseDate(item);
			if (tmpDate != null) {
				logMsgTimestamp = tmpDate.getTime();
				if (logMsgTimestamp >= lastAppendTimestamp) {
					formatedFailCause = extractFailCause(item);
					if (formatedFailCause != null)
						callFailCauses.put(logMsgTimestamp, formatedFailCause);
				}
			}
		}
	}
	
	private Date parseDate(String line) {
		try {
			Matcher matcher = datePattern.matcher(line);
			if (matcher.find()) {
				
				Date resultDate = SystemStats.getCurrentDate();
				
				// The year comes from SystemStats.getCurrentDate(), because the log line carries
				// only month, day and time. Month is zero-based in Date, so "03" becomes 2.
				resultDate.setMonth(Integer.valueOf(matcher.group(1)) - 1);
				resultDate.setDate(Integer.valueOf(matcher.group(2)));
				resultDate.setHours(Integer.valueOf(matcher.group(3)));
				resultDate.setMinutes(Integer.valueOf(matcher.group(4)));
				resultDate.setSeconds(Integer.valueOf(matcher.group(5)));
				Long msecs = Long.valueOf(matcher.group(6));
				// Milliseconds are added on top of whatever sub-second part the current date
				// already held; they are not set. For "03-14 10:22:05.123" the result is the
				// current date's year, 14 March 10:22:05, plus 123 ms plus that leftover part.
				resultDate.setTime(resultDate.getTime() + msecs);
				return resultDate;
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return null;
	}
	
	private String extractDisconnectCause(String line) {
		try {
			// The cause is everything after "onDisconnect:" and any spaces, up to the end of the
			// line.
			Pattern pattern = Pattern.compile("onDisconnect\\:\\s*(.+)", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				return matcher.group(1);
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return null;
	}
	
	private String extractFailCause(String line) {
		try {
			// The optional braces around the cause are matched, but the greedy group can still
			// keep a trailing '}'. serializeRecords removes braces before output.
			Pattern pattern = Pattern.compile("\\<\\s*LAST_CALL_FAIL_CAUSE\\s*\\{*(.+)\\}*", Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				return matcher.group(1);
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
		return null;
	}
	
	
	public void start() {
		status.refresh();
	}
	
	public AvailabilityChecker.AvailabilityState getState() {
		return status.getState();
	}
	
}

/*
 * Counts exceptions by the first stack frame that belongs to a monitored package and reports the
 * counts as JSON. record() builds a key from that frame's file, class, method and line plus the
 * exception class. For each key it keeps the first exception text seen, an occurrence count and
 * the last-seen time. dump() writes all entries under one object and then clears the map. Writes
 * to the map and dump() both synchronize on one static lock.
 */
package com.tm.monitoring;

import android.util.Base64;

import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class ErrorCollector implements Reportable {

	/**
	 * A frame counts as monitored when its class name contains one of these strings anywhere, not
	 * only at the start.
	 */
	private static final String[]	prefixes		= { "com.tm.", "com.ixvoza.netperform." };
	private static final Object		lock			= new Object();

	private final HashMap<String, Map.Entry<String, ErrorCount>>	errors			= new HashMap<String, Map.Entry<String, ErrorCount>>(10);
	/**
	 * Selects the JSON name in dump(). It is true unless this object's runtime simple class name
	 * is exactly "TMErrors".
	 */
	private boolean							obfuscatedNames	= true;

	ErrorCollector() {
		this.obfuscatedNames = !getClass().getSimpleName().equals("TMErrors");
	}

	public void record(Exception aException) {
		try {
			// The size is read once, before the loop. At 10 stored keys, new keys are refused and
			// existing keys also stop counting.
			int size = errors.size();
			StackTraceElement[] eStack = aException.getStackTrace();
			if (eStack == null) return;

			for (StackTraceElement s : eStack) {
				String className = s.getClassName();
				if (className != null && isMonitoredClass(className)) {
					String key = s.getFileName() + "#" + className + "#" + s.getMethodName() + "#" + aException.getClass().getName() + "#" + s.getLineNumber();
					String exception = aException.toString();
					ErrorCount count;
					Map.Entry<String, ErrorCount> entry = errors.get(key);
					if (entry != null) {
						count = entry.getValue();
					} else {
						count = new ErrorCount();
					}
					
					if (size < 10) {
						count.increment();

						if (entry != null) {
							entry.setValue(count);
						} else {
							// The message stored with a key is fixed when the key is first seen;
							// later occurrences only update the count and time.
							entry = new AbstractMap.SimpleEntry<String, ErrorCount>(exception, count);
						}

						synchronized (lock) {
							errors.put(key, entry);
						}
					}
					// Only the topmost monitored frame is used; returning here ends the search
					// whether or not anything was stored.
					return;
				}
			}
		} catch(Exception exc) {
			Logger.logThrowable("TMErrors", exc, "Could not collect error: ");
		}
	}

	private boolean isMonitoredClass(String className) {
		for (int i = 0; i < prefixes.length; i++) {
			if (className.contains(prefixes[i])) {
				return true;
			}
		}
		return false;
	}

	public void dump(StringBuilder sBuilder) {
		synchronized (lock) {
			if (errors.size() > 0) {
				JsonBuilder json = new JsonBuilder();
				writeTo(json);

				String jName = (obfuscatedNames ? "exception_obfuscated" : "exception");
				JsonBuilder ex = new JsonBuilder();
				ex.putObject(jName, json);
				sBuilder.append(ex.toString());

				// Clearing after writing reports each error once, and counting restarts from zero
				// for the next dump.
				errors.clear();
			}
		}
	}

	@Override
	public void writeTo(JsonBuilder aJson) {
		final int version = 4;
		aJson.putInt("v", version);

		// dump() calls this while holding the lock. Location and message are Base64 encoded
		// without line wraps, and ErrorCount adds the cnt and dt fields.
		for (Map.Entry<String, Map.Entry<String, ErrorCount>> error : errors.entrySet()) {
			JsonBuilder json = new JsonBuilder();
			json.putString("loc", Base64.encodeToString(error.getKey().getBytes(), Base64.NO_WRAP));

			Map.Entry<String, ErrorCount> val = error.getValue();
			json.putString("msg", Base64.encodeToString(val.getKey().getBytes(), Base64.NO_WRAP));
			val.getValue().writeTo(json);
			
			aJson.putObject("e", json);
		}
	}

	private class ErrorCount implements Reportable {

		int count = 0;
		/**
		 * Starts at creation time; increment() moves it forward, so dt is the time of the latest
		 * occurrence.
		 */
		long time = SystemStats.getCurrentTimeMillis();

		public void increment() {
			count++;
			time = SystemStats.getCurrentTimeMillis();
		}

		@Override
		public void writeTo(JsonBuilder aJson) {
			aJson.putInt("cnt", count).putTimestamp("dt", time);
		}

	}

}

/*
 * Records an uncaught exception as one brace-delimited text record, then hands the exception on to
 * the handler given at construction. The exception's class name and message are Base64 encoded.
 * Its printed stack trace is gzip-compressed through DataCodec and then Base64 encoded. These are
 * joined with app, library, configuration and clock fields and stored under the "Exception_UC" key
 * through the Monitor instance.
 */
package com.tm.monitoring;

import android.util.Base64;

import com.tm.config.NetPerformConfig;
import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.timeutil.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Receives every non-null exception after the record is built; when it is null, handling ends
	 * here.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	CrashReporter(Thread.UncaughtExceptionHandler aHandler) {
		this.defaultHandler = aHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable is ignored entirely, so the previous handler is not called either.
		if (ex == null) return;

		try {
			String name = null;
			Class<? extends Throwable> clazz = ex.getClass();
			if (clazz != null) {
				name = ex.getClass().getName();
			}
			String clName = "";
			if (name != null && name.length() > 0) {
				// NO_WRAP keeps the Base64 text on one line. A missing or empty name leaves the
				// field empty rather than absent.
				clName = Base64.encodeToString(name.getBytes(), Base64.NO_WRAP);
			}

			String msgStr = ex.getMessage();
			String msg = "";
			if (msgStr != null && msgStr.length() > 0) {
				msg = Base64.encodeToString(msgStr.getBytes(), Base64.NO_WRAP);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos, true);
			// The trace is captured into memory instead of being printed. Only a non-empty capture
			// is compressed, and a null compression result leaves the trace field empty.
			ex.printStackTrace(ps);
			byte[] stack = null;
			if (baos.size() > 0) {
				stack = DataCodec.gzipCompress(baos.toByteArray());
			}

			String stackStr = "";
			if (stack != null) {
				stackStr = Base64.encodeToString(stack, Base64.NO_WRAP);
			}

			StringBuilder sb = new StringBuilder();
			// Every field is written as key{value} inside the outer exuc{...}, and ver{1} marks
			// the record layout.
			sb.append("exuc{");
			sb.append("ver{1}");
			sb.append("na{").append(Monitor.getAppLabel()).append("}");
			sb.append("np{").append(Monitor.getPackageName()).append("}");
			sb.append("mfv{").append(Monitor.getVersionName()).append("}");
			sb.append("mfvc{").append(Monitor.getVersionCode()).append("}");

			NetPerformConfig config = Monitor.getConfiguration();
			// Without a configuration, the SDK version, build, library name and config id fields
			// are left out entirely rather than written empty.
			if (config != null) {
				sb.append("v{").append(config.getSdkVersion()).append("}");
				sb.append("vc{").append(config.getBuildNumber()).append("}");

				String libName = config.getLibraryName();
				if (libName != null && libName.length() > 0) {
					sb.append("vn{").append(libName).append("}");
				}
				sb.append("libv{").append(config.getSdkVersion()).append("}");
				sb.append("libvc{").append(config.getBuildNumber()).append("}");
				sb.append("cfgid{").append(config.getConfigId()).append("}");
			}
			sb.append("dt{").append(DateUtil.formatTimestamp(SystemStats.getCurrentTimeMillis())).append("}");
			// ut and wt are whole seconds from millisecond clocks, so 3,725,400 ms is written as
			// 3725.
			sb.append("ut{").append(SystemStats.getElapsedRealtime() / 1000L).append("}");
			sb.append("wt{").append(SystemStats.getUptimeMillis() / 1000L).append("}");
			sb.append("caut{").append(Monitor.getElapsedSeconds()).append("}");
			sb.append("name{").append(clName).append("}");
			sb.append("msg{").append(msg).append("}");
			sb.append("trace{").append(stackStr).append("}");
			sb.append("}");

			Monitor.instance.storeMetadata("Exception_UC", sb.toString());
		} catch (Exception e) {
		}
		// This runs whether or not recording succeeded, because the catch above swallows any
		// failure while building or storing the record.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

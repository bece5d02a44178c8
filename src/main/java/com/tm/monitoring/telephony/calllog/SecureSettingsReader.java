package com.tm.monitoring.telephony.calllog;

import android.content.Context;
import android.provider.Settings;

import com.tm.monitoring.Monitor;

/**
 * Reads the copy of the radio log that a privileged helper keeps in the secure settings, where
 * this app cannot read the radio log itself. The copy is a JSON object with the arrays
 * "connect-time", "call-fail-cause", "disconnect-cause" and "alerting-time"; the helper names
 * itself under a second key.
 */
public final class SecureSettingsReader {
	/**
	 * Both keys name Settings.Secure entries that the helper writes; this class only reads them.
	 */
	static final String KEY_RADIO_LOG = "ro_radio_log";
	static final String KEY_RADIO_LOG_SOURCE = "ro_radio_log_source";

	private SecureSettingsReader() {
	}

	/**
	 * @return the radio log copy, or null when there is none
	 */
	public static String readSecret(Context context) {
		return read(context, KEY_RADIO_LOG);
	}

	/**
	 * @return the name the helper gives itself, or null when there is none
	 */
	public static String buildIdentity(Context context) {
		return read(context, KEY_RADIO_LOG_SOURCE);
	}

	private static String read(Context context, String key) {
		// No context gives null, the same as no entry.
		if (context == null) {
			return null;
		}
		try {
			return Settings.Secure.getString(context.getContentResolver(), key);
		} catch (Exception e) {
			// Any failure of the read is logged and treated as no entry.
			Monitor.logError(e);
		}
		return null;
	}
}

/*
 * Wraps one SharedPreferences instance, opened on first use under the name from Monitor's
 * configuration in private mode and cached for all later calls. On that first open it records the
 * current time under the init key if the file lacks it. Each put creates a fresh PrefsEditor and
 * applies it.
 */
package com.tm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;

/**
 * Helper class to store or load various parameter into generic preferences
 * storage.
 */
abstract class SharedPrefs {

	/**
	 * Cached by the first getPrefs call and reused by every accessor here and in PrefsKeys.
	 */
	private static SharedPreferences prefs;

	static SharedPreferences getPrefs() {
		if (prefs == null) {
			final String prefName = Monitor.getConfiguration().getLocalPrefsName();
			prefs = Monitor.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
			/*
			 * First start, write info about first start times.
			 */
			if (prefs != null && !prefs.contains(PrefsKeys.KEY_PREF_FILE_INIT_TS)) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(PrefsKeys.KEY_PREF_FILE_INIT_TS, SystemStats.getCurrentTimeMillis());
				editor.apply();
			}
		}
		return prefs;
	}

	public static int getInt(final String key, final int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static void putInt(final String key, final int i) {
		new PrefsEditor().putInt(key, i).apply();
	}

	public static long getLong(final String key, final long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static void putLong(final String key, final long l) {
		new PrefsEditor().putLong(key, l).apply();
	}

	public static String getString(final String key) {
		return getPrefs().getString(key, null);
	}

	public static String getStringOrDefault(final String key, final String defaultValue) {
		return getPrefs().getString(key, defaultValue);
	}


	public static void putString(final String key, final String s) {
		new PrefsEditor().putString(key, s).apply();
	}

	/**
	 * Decodes the stored text, or defaultValue if nothing is stored, without line wrapping. If the
	 * text is not valid Base64, the error is logged and defaultValue is returned undecoded.
	 */
	public static String getBase64String(final String key, final String defaultValue) {
		String base64String = getStringOrDefault(key, defaultValue);
		String value = defaultValue;
		try {
			value = new String(Base64.decode(base64String.getBytes(), Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			Monitor.logError(e);
		}
		return value;
	}

	/**
	 * The parameter is the text to store, not a default. Its bytes are Base64-encoded on one line,
	 * e.g. "ab" becomes "YWI=", and written with putString; any failure is logged and nothing is
	 * stored.
	 */
	public static void putBase64String(final String key, final String defaultValue) {
		try {
			byte[] encryptedBytes = defaultValue.getBytes();
			String toEncrypt = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
			putString(key, toEncrypt);
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	public static boolean getBoolean(final String key, final boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void putBoolean(final String key, final boolean b) {
		new PrefsEditor().putBoolean(key, b).apply();
	}

    /**
     * getLong calls getPrefs first, so a new file gets its stamp before this read; 0 is returned
     * only if the key is still absent.
     */
    public static long getInitTimestamp() {
        return getLong(PrefsKeys.KEY_PREF_FILE_INIT_TS, 0L);
    }
}

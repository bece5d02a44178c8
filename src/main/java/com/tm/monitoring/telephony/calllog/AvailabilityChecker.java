package com.tm.monitoring.telephony.calllog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Tells how the radio log can be read: directly, when the app holds READ_LOGS, or through the copy
 * a privileged helper keeps in the secure settings.
 */
public class AvailabilityChecker {

	/**
	 * The codes are what call reports write for the state.
	 */
	public enum AvailabilityState {
		/**
		 * Reports store these codes, so they must not change.
		 */
		UNKNOWN(-1),
		NOT_AVAILABLE(0),
		AVAILABLE(1),
		AVAILABLE_VIA_UPDATES(2);

		private final int code;

		AvailabilityState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final Context context;
	/**
	 * UNKNOWN until the first refresh.
	 */
	private AvailabilityState state = AvailabilityState.UNKNOWN;

	public AvailabilityChecker(Context context) {
		this.context = context;
	}

	/**
	 * Checks again; the helper's copy is preferred when both ways are open.
	 */
	public void refresh() {
		// Without a context nothing can be checked, so the result is NOT_AVAILABLE rather than
		// UNKNOWN.
		if (context == null) {
			state = AvailabilityState.NOT_AVAILABLE;
		} else if (SecureSettingsReader.readSecret(context) != null) {
			// Only whether the copy exists counts here; its content is not read.
			state = AvailabilityState.AVAILABLE_VIA_UPDATES;
		} else if (context.checkPermission(Manifest.permission.READ_LOGS, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED) {
			// Checked for this process's own pid and uid, as PermissionCompat does.
			state = AvailabilityState.AVAILABLE;
		} else {
			state = AvailabilityState.NOT_AVAILABLE;
		}
	}

	public AvailabilityState getState() {
		// Not refreshed on read: the state stays UNKNOWN until refresh is called.
		return state;
	}
}

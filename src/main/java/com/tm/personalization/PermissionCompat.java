package com.tm.personalization;

import android.content.Context;
import android.os.Process;

/**
 * Permission check for this process that works on every API level.
 */
class PermissionCompat {

	private PermissionCompat() {
	}

	/**
	 * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} or
	 * {@link android.content.pm.PackageManager#PERMISSION_DENIED}
	 */
	static int checkSelfPermission(Context context, String permission) {
		// Context.checkPermission with this process's pid and uid exists on every API level,
		// unlike checkSelfPermission, which came with API 23.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}

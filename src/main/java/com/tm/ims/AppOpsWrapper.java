package com.tm.ims;

import android.app.AppOpsManager;
import android.content.Context;

import com.tm.system.api.SettingsSource;

public class AppOpsWrapper implements SettingsSource {

	private Context context;
	private AppOpsManager appOpsManager;

	AppOpsWrapper(Context context) {
		this.context = context;
	}

	private AppOpsManager getAppOpsManager() {
		// AppOpsManager is only requested from SDK 19. Below that the wrapper stays null and every
		// check returns MODE_DEFAULT.
		if (appOpsManager == null && ServiceRegistry.getSdkVersion() >= 19) {
			this.appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		}
		return appOpsManager;
	}

	/**
	 * Checks whether the given application is allowed to perform the operation.
	 *
	 * @param op the operation to check, one of the OPSTR_* constants
	 * @param uid the uid of the application attempting to perform the operation
	 * @param packageName the name of the application attempting to perform the operation
	 * @return the mode reported by {@link android.app.AppOpsManager#checkOpNoThrow}, or
	 * {@link AppOpsManager#MODE_DEFAULT} if no AppOpsManager is available
	 */
	@Override
	public int checkOpNoThrow(String op, int uid, String packageName) {
		// checkOpNoThrow reports a denied operation as a mode instead of throwing.
		return getAppOpsManager() != null ? appOpsManager.checkOpNoThrow(op, uid, packageName)
				: AppOpsManager.MODE_DEFAULT;
	}
}

/*
 * Reports the device SDK level from Build.VERSION.SDK_INT for ServiceRegistry's version checks.
 */
package com.tm.ims;

import android.os.Build;

import com.tm.system.api.CounterSource;

public class BuildVersionProvider implements CounterSource {
	@Override
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}

/*
 * Looks up a Display by id through a lazily fetched DisplayManager, returning null when the
 * service is missing.
 */
package com.tm.ims;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.tm.system.api.DisplayByIdSource;

/**
 * Wrapper class for injecting dependencies into {@link DisplayManager}.
 */
public class DisplayManagerWrapper implements DisplayByIdSource {

	private Context context;
	private DisplayManager displayManager;

	DisplayManagerWrapper(Context context) {
		this.context = context;
	}

	private DisplayManager getDisplayManager() {
		// Below SDK 17 the manager is never fetched, so getDisplay returns null for every id.
		if (displayManager == null && ServiceRegistry.getSdkVersion() >= 17) {
			this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		}
		return displayManager;
	}

	@Override
	public Display getDisplay(int displayId) {
		return getDisplayManager() != null ? displayManager.getDisplay(displayId) : null;
	}
}

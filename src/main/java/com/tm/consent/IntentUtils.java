/*
 * Stores a Parcelable inside a Bundle placed under the same name in an Intent, and reads it back
 * through the same two levels.
 */
package com.tm.consent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class IntentUtils {

	public static Intent putParcelable(Intent intent, String name, Parcelable parcelable) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(name, parcelable);
		return intent.putExtra(name, bundle);
	}

	public static <T extends Parcelable> T getParcelable(Intent intent, String name) {
		T obj = null;
		try {
			Bundle bundle = intent.getBundleExtra(name);
			// A missing bundle throws here; the exception goes to the no-op logger and null is
			// returned.
			obj = bundle.getParcelable(name);
		} catch (Exception ex) {
			Logger.logWarning("IntentUtils", ex.getMessage());
		}
		return obj;
	}
}

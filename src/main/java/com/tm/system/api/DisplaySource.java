/*
 * Supplies the default Display; DisplayWrapper returns null without a WindowManager.
 */
package com.tm.system.api;

import android.view.Display;

public interface DisplaySource {
    Display getDefaultDisplay();
}

/*
 * Declares lookup of a Display by its platform display id.
 */
package com.tm.system.api;

import android.view.Display;

public interface DisplayByIdSource {
    Display getDisplay(int displayId);
}

/*
 * Exposes the default display through a lazily fetched WindowManager, returning null when the
 * context yields no window service.
 */
package com.tm.ims;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.tm.system.api.DisplaySource;

public class DisplayWrapper implements DisplaySource {

    private Context context;
    private WindowManager windowManager;

    DisplayWrapper(Context context) {
        this.context = context;
    }

    /**
     * Caches the service after the first successful lookup; a null lookup result is retried on the
     * next call.
     */
    private WindowManager getWindowManager() {
        if (this.windowManager == null) {
            WindowManager result = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            this.windowManager = result;
        }
        return this.windowManager;
    }

    @Override
    public Display getDefaultDisplay() {
        return getWindowManager() != null
                ? this.windowManager.getDefaultDisplay()
                : null;
    }
}

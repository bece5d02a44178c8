/*
 * On the computation scheduler, checks whether "su -v" runs and exits with status 0, and stores
 * that as the device root state.
 */
package com.tm.consent;

import com.tm.async.Schedulers;
import com.tm.prefs.PrefsKeys;

import java.io.IOException;

public class RootDetector {

    public static void runRootCheck() {
        Schedulers.getComputationScheduler().execute(RootDetector::reportRoot);
    }

    private static void reportRoot() {
        PrefsKeys.setDeviceRootState(hasSuBinary());
    }

    private static boolean hasSuBinary() {
        boolean retVal = false;
        Process proc = null;
        try {
            Runtime r = Runtime.getRuntime();
            proc = r.exec(new String[] { "su", "-v" });
            // A missing binary makes exec throw IOException; that, an interruption or a nonzero
            // exit all give false.
            if (proc.waitFor() == 0) {
                retVal = true;
            }
        } catch (IOException | InterruptedException e) {
            //Swallow these we will just assume no root
        }
        return retVal;
    }
}

/*
 * Callback that receives a test id, an int result code and a result Bundle.
 */
package com.tm.speedtest;

import android.os.Bundle;

public interface ResultBundleListener {

    void onResultBundle(int testId, int resultCode, Bundle resultBundle);

}

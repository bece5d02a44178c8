package com.ixvoza.example;

import android.app.Application;
import android.util.Log;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.SimpleNetPerformStateListener;

/**
 * The example host: an app that embeds the SDK with the project's config asset, initializes it and
 * starts the measurement when it is created.
 */
public class ExampleApplication extends Application {

    public static final String CONFIG_ASSET = "netperform.cfg";
    private static final String TAG = "ExampleApp";

    /** Whether the SDK reported that it started. */
    public static volatile boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure is logged so the app still starts; tests waiting on started then time out.
        try {
            NetPerformContext netPerform = new NetPerformContext(this, CONFIG_ASSET);
            netPerform.init();
            NetPerformContext.start(new SimpleNetPerformStateListener() {
                @Override
                public void onStarted() {
                    // started is volatile, so tests polling it from their own thread see this
                    // write.
                    started = true;
                    Log.i(TAG, "NetPerform started, user id " + NetPerformContext.getUserID());
                }

                @Override
                public void onError(Error error) {
                    Log.e(TAG, "NetPerform error: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "NetPerform not started", e);
        }
    }
}

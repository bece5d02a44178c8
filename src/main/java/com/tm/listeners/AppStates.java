/*
 * Turns screen-on and screen-off broadcasts into callbacks on AppStateListener objects. The
 * receiver is registered for both actions when the first listener is added and unregistered when
 * none remain. Each broadcast goes to the event scheduler, which runs handleIntent: screen on
 * calls onAttached and screen off calls onDetached on every listener, each with the default
 * display's state read at that moment, or STATE_UNKNOWN when it cannot be read.
 */
package com.tm.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;

import com.tm.monitoring.Monitor;
import com.tm.async.Schedulers;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.DisplayByIdSource;

import java.util.List;

public class AppStates extends ReceiverNotifier<AppStateListener> {

    private DisplayByIdSource displayService;

    public AppStates(Context context) {
        super(context);
        // Below SDK 17 displayService stays null, and currentScreenState then returns
        // STATE_UNKNOWN.
        if (ServiceRegistry.getSdkVersion() >= 17) {
            displayService = ServiceRegistry.getDisplayManagerApi();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {

            // Broadcasts without an action are dropped here, so handleIntent can call equals on
            // the action without its own null check.
            if (intent == null || intent.getAction() == null) return;

            // The intent is handled later on the event scheduler; the surrounding try covers only
            // the handoff, not the work done in handleIntent.
            Schedulers.getEventScheduler().execute(() -> handleIntent(intent));

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    private void handleIntent(final Intent intent){
        // Is screen active
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            dispatchScreenState(true);

            // Is screen inactive
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            dispatchScreenState(false);
        }
    }

    @Override
    public void onFirstListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(filter);
    }

    @Override
    public void onNoListeners() {

        unregisterReceiver();
    }

    protected void dispatchScreenState(boolean activeScreen) {
        List<AppStateListener> listeners = getListeners();
        // The state is read once per broadcast and shared by every listener; for example,
        // SCREEN_OFF with the display reporting 3 gives onDetached(STATE_DOZE).
        AppStateEvent state = currentScreenState();
        for (AppStateListener listener : listeners) {
            if (activeScreen) {
                listener.onAttached(state);
            } else {
                listener.onDetached(state);
            }
        }
    }

    private AppStateEvent currentScreenState() {
        // Display.getState exists from SDK 20 on, so this check guards the call even when the
        // service was fetched on SDK 17 to 19.
        if (ServiceRegistry.getSdkVersion() >= 20 && displayService != null) {
            Display display = displayService.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                return AppStateEvent.fromCode(display.getState());
            }
        }
        return AppStateEvent.STATE_UNKNOWN;
    }

    /**
     * State of the default display.
     */
    public enum AppStateEvent {
        STATE_UNKNOWN(0),
        STATE_OFF(1),
        STATE_ON(2),
        STATE_DOZE(3),
        STATE_DOZE_SUSPEND(4);

        private final int code;

        AppStateEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps the platform Display state codes 1 to 4; 0 and any other code become STATE_UNKNOWN.
         */
        public static AppStateEvent fromCode(int code) {
            switch (code) {
                case 1:
                    return STATE_OFF;
                case 2:
                    return STATE_ON;
                case 3:
                    return STATE_DOZE;
                case 4:
                    return STATE_DOZE_SUSPEND;
                default:
                    return STATE_UNKNOWN;
            }
        }
    }
}

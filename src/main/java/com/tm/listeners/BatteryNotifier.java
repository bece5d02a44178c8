/*
 * Watches the power state and tells BatteryListener objects when the device is interactive
 * (onBatteryChanged) or device idle (onBatteryIdle). Two paths drive checkBatteryState. The first
 * is a periodic task on the main scheduler, given 5 seconds, that starts with the first listener
 * or when the app attaches while the screen is not interactive. The second is a battery-changed
 * receiver that runs the check at most once per 20 seconds while the monitor state is ACTIVE. The
 * receiver and the app-state hook are set up only on SDK 23 and up. The periodic task cancels
 * itself once the device is interactive.
 */
package com.tm.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.state.MonitorStateController;
import com.tm.state.StateMachine;
import com.tm.ims.ServiceRegistry;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class BatteryNotifier extends ObservableBase<BatteryListener> implements AppStateListener {
    /**
     * Created for every instance, but registered only on SDK 23 and up.
     */
    private final BatteryNotifier.BatteryReceiver batteryReceiver;
    private Context context;
    /**
     * Handle of the periodic check. cancelBatteryCheck cancels it but keeps the reference.
     */
    private Cancelable batteryTask;
    private MonitorStateController batteryStateProvider;
    /**
     * AppStates instance that this notifier subscribes to for attach and detach events.
     */
    private final AppStates radioListener;

    BatteryNotifier(Context context, MonitorStateController stateProvider) {
        this.batteryReceiver = new BatteryNotifier.BatteryReceiver();
        this.context = context;
        this.radioListener = new AppStates(context);
        this.batteryStateProvider = stateProvider;
        // Below SDK 23 only the listener-driven periodic check runs. The broadcast path and the
        // app-state path stay off.
        if (ServiceRegistry.getSdkVersion() >= 23) {
            this.registerBatteryReceiver();
            this.registerRadioListener();
        }
    }

    private void registerRadioListener() {
        this.radioListener.add(this);
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        this.context.registerReceiver(this.batteryReceiver, filter);
    }

    @Override
    public void onFirstListener() {
        this.scheduleBatteryCheck();
    }

    @Override
    public void onNoListeners() {
        this.cancelBatteryCheck();
    }

    @Override
    public void onAttached(AppStates.AppStateEvent appStateEvent) {
        // No polling starts if the device is already interactive. Polling would report
        // onBatteryChanged and stop on its first run anyway.
        if (!ServiceRegistry.getPowerApi().isInteractive()) {
            this.scheduleBatteryCheck();
        }
    }

    @Override
    public void onDetached(AppStates.AppStateEvent appStateEvent) {
        this.cancelBatteryCheck();
    }

    private void scheduleBatteryCheck() {
        if (ServiceRegistry.getPowerApi().isAvailable()) {
            // Cancels any earlier task first, so a second call (for example the first listener,
            // then an attach) leaves one periodic task, not two.
            this.cancelBatteryCheck();
            this.batteryTask = Schedulers.getMainScheduler().schedulePeriodic(this::checkBatteryState, 5L, TimeUnit.SECONDS);
        }
    }

    private void cancelBatteryCheck() {
        if (this.batteryTask != null) {
            this.batteryTask.cancel();
        }
    }

    private void checkBatteryState() {
        // Being interactive ends the polling: listeners get onBatteryChanged once and the task is
        // cancelled. The idle check below still runs in the same pass.
        if (ServiceRegistry.getPowerApi().isInteractive()) {
            this.notifyBatteryChanged();
            this.cancelBatteryCheck();
        }

        if (ServiceRegistry.getPowerApi().isDeviceIdle()) {
            this.notifyBatteryIdle();
        }
    }

    private void notifyBatteryChanged() {
        Iterator<BatteryListener> it = this.getListeners().iterator();

        while (it.hasNext()) {
            BatteryListener listener = it.next();
            listener.onBatteryChanged();
        }
    }

    private void notifyBatteryIdle() {
        Iterator<BatteryListener> it = this.getListeners().iterator();

        while (it.hasNext()) {
            BatteryListener listener = it.next();
            listener.onBatteryIdle();
        }
    }

    final class BatteryReceiver extends BroadcastReceiver {
        /**
         * Elapsed realtime of the last check this receiver ran. It starts at 0, so the first
         * qualifying broadcast always runs a check.
         */
        long lastCheckTime;

        BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Battery broadcasts are ignored unless the monitor state is ACTIVE. A null action
                // is skipped, and any exception is logged.
                if (BatteryNotifier.this.batteryStateProvider.getState() == StateMachine.State.ACTIVE) {
                    if (action != null && action.equals("android.intent.action.BATTERY_CHANGED")) {
                        // Example: after a check at 100000 ms, broadcasts at 112000 and 125000 ms
                        // give gaps of 12000 and 25000. Only the second gap exceeds 20000, so only
                        // that broadcast runs checkBatteryState.
                        this.checkInterval(20000L);
                    }
                }
            } catch (Exception e) {
                Monitor.logError(e);
            }
        }

        // Runs the battery check at most once per interval; the interval is at least 2000 ms.
        private void checkInterval(long timeout) {
            timeout = timeout < 2000L ? 2000L : timeout;
            long now = SystemStats.getElapsedRealtime();
            if (Math.abs(now - this.lastCheckTime) > timeout) {
                this.lastCheckTime = now;
                BatteryNotifier.this.checkBatteryState();
            }
        }
    }
}

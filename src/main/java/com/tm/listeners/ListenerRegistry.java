/*
 * Central hub that owns one observable per event kind and routes each register or unregister call,
 * by listener type, to the matching observable. Broadcast and system notifiers are built first,
 * then phone-state observables are obtained from ListenerFactory with this registry passed in.
 * Callers see only overloaded register and unregister methods, and stopAll clears the observables
 * in one pass.
 */
package com.tm.listeners;

import android.content.Context;

import com.tm.state.MonitorStateController;

public class ListenerRegistry {
    /**
     * Phone-state observables supplied by ListenerFactory; the concrete type of each comes from
     * that factory.
     */
    private Observable<CellListener> cellObservers;
    private Observable<SignalStrengthListener> signalStrengthObservers;
    private Observable<SettingsListener> settingsObservers;
    private Observable<CellLocationListener> cellLocationObservers;
    private Observable<ScanListener> scanObservers;
    private Observable<ChangeListener> changeObservers;
    private Observable<CallEventListener> callEventObservers;
    private Observable<TelephonyListener> telephonyObservers;
    private Observable<DisplayInfoListener> displayInfoObservers;

    /**
     * Notifiers created directly in the constructor; several take the Context, and batteryNotifier
     * also takes the MonitorStateController.
     */
    private WifiNotifier wifiNotifier;
    private SubscriptionNotifier subscriptionNotifier;
    private PeriodicNotifier periodicNotifier;
    private DeviceIdleReceiver deviceIdleMonitor;
    private BatteryIntentNotifier batteryIntentNotifier;
    private AppStates screenStateMonitor;
    private NetworkTypeNotifier networkTypeNotifier;
    private ContextNotifier contextNotifier;
    private RestrictBackgroundReceiver restrictBackgroundReceiver;
    private ForegroundNotifier foregroundNotifier;
    private SubscriptionRelayNotifier subscriptionRelayNotifier;
    private BatteryNotifier batteryNotifier;

    /**
     * Notifiers are created before the factory calls. A CompositeObservable built with this
     * registry registers itself through register(SubscriptionChangeListener), which uses
     * subscriptionRelayNotifier.
     */
    public ListenerRegistry(Context context, MonitorStateController controller) {
        ///// Event notifiers
        wifiNotifier = new WifiNotifier(context);
        subscriptionNotifier = new SubscriptionNotifier();
        periodicNotifier = new PeriodicNotifier();
        deviceIdleMonitor = new DeviceIdleReceiver(context);
        batteryIntentNotifier = new BatteryIntentNotifier(context);
        screenStateMonitor = new AppStates(context);
        networkTypeNotifier = new NetworkTypeNotifier();
        contextNotifier = new ContextNotifier(context);
        restrictBackgroundReceiver = new RestrictBackgroundReceiver(context);
        foregroundNotifier = new ForegroundNotifier();
        subscriptionRelayNotifier = new SubscriptionRelayNotifier();
        batteryNotifier = new BatteryNotifier(context, controller);

        ////// Phone listeners
        cellObservers = ListenerFactory.createCellNotifier(this);
        signalStrengthObservers = ListenerFactory.createSignalStrengthNotifier(this);
        settingsObservers = ListenerFactory.createIntNotifier(this);
        cellLocationObservers = ListenerFactory.createCellLocationNotifier(this);
        scanObservers = ListenerFactory.createUnitNotifier(this);
        changeObservers = ListenerFactory.createServiceStateNotifier(this);
        callEventObservers = ListenerFactory.createImsStateNotifier(this);
        telephonyObservers = ListenerFactory.createCellStateNotifier(this);
        displayInfoObservers = ListenerFactory.createDisplayInfoNotifier(this);
    }

    /**
     * Signal-strength and cell-location registration are package-private, unlike most other pairs
     * here.
     */
    void register(SignalStrengthListener signalListener) {
        signalStrengthObservers.add(signalListener);
    }

    void unregister(SignalStrengthListener signalListener) {
        signalStrengthObservers.remove(signalListener);
    }

    public void register(CellListener cellListener) {
        cellObservers.add(cellListener);
    }

    public void unregister(CellListener cellListener) {
        cellObservers.remove(cellListener);
    }

    /**
     * Wi-Fi, subscriptions, data saver, subscription change, telephony and display-info listeners
     * have register but no unregister here; such a listener stays until its observable is cleared,
     * which for subscription-change listeners stopAll does not do.
     */
    public void register(WifiListener wifiListener) {
        wifiNotifier.add(wifiListener);
    }

    public void register(SubscriptionsListener subscriptionsListener) {
        subscriptionNotifier.add(subscriptionsListener);
    }

    public void register(CallStateListener callStateListener) {
        periodicNotifier.add(callStateListener);
    }

    public void unregister(CallStateListener callStateListener) {
        periodicNotifier.remove(callStateListener);
    }

    public void register(SettingsListener settingsListener) {
        settingsObservers.add(settingsListener);
    }

    public void unregister(SettingsListener settingsListener) {
        settingsObservers.remove(settingsListener);
    }

    void register(CellLocationListener cellLocationListener) {
        cellLocationObservers.add(cellLocationListener);
    }

    void unregister(CellLocationListener cellLocationListener) {
        cellLocationObservers.remove(cellLocationListener);
    }

    /**
     * ConnectivityListener goes to the doze and power-save receiver.
     */
    public void register(ConnectivityListener deviceStateListener) {
        deviceIdleMonitor.add(deviceStateListener);
    }

    public void unregister(ConnectivityListener deviceStateListener) {
        deviceIdleMonitor.remove(deviceStateListener);
    }

    public void register(IntentListener intentListener) {
        batteryIntentNotifier.add(intentListener);
    }

    public void unregister(IntentListener intentListener) {
        batteryIntentNotifier.remove(intentListener);
    }

    /**
     * AppStateListener goes to the screen on/off monitor.
     */
    public void register(AppStateListener screenStateListener) {
        screenStateMonitor.add(screenStateListener);
    }

    public void unregister(AppStateListener screenStateListener) {
        screenStateMonitor.remove(screenStateListener);
    }

    /**
     * DozeListener goes to networkTypeNotifier; its callback is onSignalChanged with a
     * RoamingState.
     */
    public void register(DozeListener dozeListener) {
        networkTypeNotifier.add(dozeListener);
    }

    public void unregister(DozeListener dozeListener) {
        networkTypeNotifier.remove(dozeListener);
    }

    public void register(ScanListener scanListener) {
        scanObservers.add(scanListener);
    }

    public void unregister(ScanListener scanListener) {
        scanObservers.remove(scanListener);
    }

    public void register(BroadcastListener broadcastListener) {
        contextNotifier.add(broadcastListener);
    }

    public void unregister(BroadcastListener broadcastListener) {
        contextNotifier.remove(broadcastListener);
    }

    public void register(DataSaverListener dataSaverListener) {
        restrictBackgroundReceiver.add(dataSaverListener);
    }

    public void register(ChangeListener changeListener) {
        changeObservers.add(changeListener);
    }

    public void unregister(ChangeListener changeListener) {
        changeObservers.remove(changeListener);
    }

    public void register(CallEventListener callListener) {
        callEventObservers.add(callListener);
    }

    public void unregister(CallEventListener callListener) {
        callEventObservers.remove(callListener);
    }

    public void register(ServiceListener serviceListener) {
        foregroundNotifier.add(serviceListener);
    }

    public void unregister(ServiceListener serviceListener) {
        foregroundNotifier.remove(serviceListener);
    }

    /**
     * Subscription-change listeners go to the relay notifier, the same instance handed out by
     * getSubscriptionRelayNotifier.
     */
    public void register(SubscriptionChangeListener subscriptionChangeListener) {
        subscriptionRelayNotifier.add(subscriptionChangeListener);
    }

    /**
     * Gives outside code the same relay notifier that composite observables built with this
     * registry subscribe to.
     */
    public SubscriptionRelayNotifier getSubscriptionRelayNotifier() {
        return subscriptionRelayNotifier;
    }

    public void register(BatteryListener batteryListener) {
        batteryNotifier.add(batteryListener);
    }

    public void unregister(BatteryListener batteryListener) {
        batteryNotifier.remove(batteryListener);
    }

    /**
     * Telephony and display-info listeners have no unregister; they leave only through stopAll.
     */
    public void register(TelephonyListener telephonyListener) {
        telephonyObservers.add(telephonyListener);
    }

    public void register(DisplayInfoListener displayInfoListener) {
        displayInfoObservers.add(displayInfoListener);
    }

    /************* ListenerRegistry MANAGEMENT **************************/

    public void stopAll() {
        // Clears every observable except subscriptionRelayNotifier, so subscription-change
        // listeners stay registered after the call.
        signalStrengthObservers.clear();
        cellObservers.clear();
        wifiNotifier.clear();
        subscriptionNotifier.clear();
        periodicNotifier.clear();
        settingsObservers.clear();
        cellLocationObservers.clear();
        deviceIdleMonitor.clear();
        batteryIntentNotifier.clear();
        screenStateMonitor.clear();
        networkTypeNotifier.clear();
        scanObservers.clear();
        contextNotifier.clear();
        restrictBackgroundReceiver.clear();
        changeObservers.clear();
        callEventObservers.clear();
        foregroundNotifier.clear();
        batteryNotifier.clear();
        telephonyObservers.clear();
        displayInfoObservers.clear();
    }

}

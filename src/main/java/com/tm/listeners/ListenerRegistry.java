package com.tm.listeners;

import android.content.Context;

import com.tm.state.MonitorStateController;

/**
 * Holds one notifier per listener type. Overload resolution on the argument's static type picks
 * the notifier. An object implementing several listener interfaces must be cast to choose one.
 */
public class ListenerRegistry {
    private Observable<CellListener> primaryObservers;
    private Observable<SignalStrengthListener> signalStrengthObservers;
    private Observable<SettingsListener> settingsObservers;
    private Observable<CellLocationListener> cellLocationObservers;
    private Observable<ScanListener> scanObservers;
    private Observable<ChangeListener> changeObservers;
    private Observable<ChangeListener2> changeListener2Observers;
    private Observable<TelephonyListener> telephonyObservers;
    private Observable<DisplayInfoListener> displayInfoObservers;

    private WifiNotifier cellMonitor;
    private SubscriptionNotifier screenMonitor;
    private PeriodicNotifier locationTracker;
    private DeviceIdleReceiver deviceIdleMonitor;
    private BatteryIntentNotifier powerMonitor;
    private AppStates screenStateMonitor;
    private NetworkTypeNotifier batteryMonitor;
    private ContextNotifier wifiMonitor;
    private RestrictBackgroundReceiver connectivityMonitor;
    private ForegroundNotifier cellularMonitor;
    private SubscriptionRelayNotifier activityMonitor;
    private BatteryNotifier signalMonitor;

    /**
     * Notifiers are created before the factory calls. A CompositeObservable built with this
     * registry registers itself through register(SubscriptionChangeListener), which uses
     * activityMonitor.
     */
    public ListenerRegistry(Context context, MonitorStateController controller) {
        ///// Event notifiers
        cellMonitor = new WifiNotifier(context);
        screenMonitor = new SubscriptionNotifier();
        locationTracker = new PeriodicNotifier();
        deviceIdleMonitor = new DeviceIdleReceiver(context);
        powerMonitor = new BatteryIntentNotifier(context);
        screenStateMonitor = new AppStates(context);
        batteryMonitor = new NetworkTypeNotifier();
        wifiMonitor = new ContextNotifier(context);
        connectivityMonitor = new RestrictBackgroundReceiver(context);
        cellularMonitor = new ForegroundNotifier();
        activityMonitor = new SubscriptionRelayNotifier();
        signalMonitor = new BatteryNotifier(context, controller);

        ////// Phone listeners
        primaryObservers = ListenerFactory.createCellNotifier(this);
        signalStrengthObservers = ListenerFactory.createSignalStrengthNotifier(this);
        settingsObservers = ListenerFactory.createIntNotifier(this);
        cellLocationObservers = ListenerFactory.createCellLocationNotifier(this);
        scanObservers = ListenerFactory.createUnitNotifier(this);
        changeObservers = ListenerFactory.createServiceStateNotifier(this);
        changeListener2Observers = ListenerFactory.createCellInfoNotifier(this);
        telephonyObservers = ListenerFactory.createSubscriptionNotifier(this);
        displayInfoObservers = ListenerFactory.createBatteryNotifier(this);
    }

    /**
     * Signal-strength and cell-location registration is package-private.
     */
    void register(SignalStrengthListener signalListener) {
        signalStrengthObservers.add(signalListener);
    }

    void unregister(SignalStrengthListener signalListener) {
        signalStrengthObservers.remove(signalListener);
    }

    public void register(CellListener cellListener) {
        primaryObservers.add(cellListener);
    }

    public void unregister(CellListener cellListener) {
        primaryObservers.remove(cellListener);
    }

    /**
     * This type has no unregister. It is removed only by stopAll.
     */
    public void register(TelephonyListener2 telephonyListener) {
        cellMonitor.add(telephonyListener);
    }

    /**
     * This type has no unregister. It is removed only by stopAll.
     */
    public void register(SubscriptionsListener screenListener) {
        screenMonitor.add(screenListener);
    }

    public void register(CallStateListener locationListener) {
        locationTracker.add(locationListener);
    }

    public void unregister(CallStateListener locationListener) {
        locationTracker.remove(locationListener);
    }

    public void register(SettingsListener subscriptionListener) {
        settingsObservers.add(subscriptionListener);
    }

    public void unregister(SettingsListener subscriptionListener) {
        settingsObservers.remove(subscriptionListener);
    }

    void register(CellLocationListener cellLocationListener) {
        cellLocationObservers.add(cellLocationListener);
    }

    void unregister(CellLocationListener cellLocationListener) {
        cellLocationObservers.remove(cellLocationListener);
    }

    public void register(ConnectivityListener deviceStateListener) {
        deviceIdleMonitor.add(deviceStateListener);
    }

    public void unregister(ConnectivityListener deviceStateListener) {
        deviceIdleMonitor.remove(deviceStateListener);
    }

    public void register(IntentListener intentListener) {
        powerMonitor.add(intentListener);
    }

    public void unregister(IntentListener intentListener) {
        powerMonitor.remove(intentListener);
    }

    public void register(AppStateListener screenStateListener) {
        screenStateMonitor.add(screenStateListener);
    }

    public void unregister(AppStateListener screenStateListener) {
        screenStateMonitor.remove(screenStateListener);
    }

    public void register(DozeListener networkTypeListener) {
        batteryMonitor.add(networkTypeListener);
    }

    public void unregister(DozeListener networkTypeListener) {
        batteryMonitor.remove(networkTypeListener);
    }

    public void register(ScanListener wifiListener) {
        scanObservers.add(wifiListener);
    }

    public void unregister(ScanListener wifiListener) {
        scanObservers.remove(wifiListener);
    }

    public void register(BroadcastListener contextListener) {
        wifiMonitor.add(contextListener);
    }

    public void unregister(BroadcastListener contextListener) {
        wifiMonitor.remove(contextListener);
    }

    /**
     * This type has no unregister. It is removed only by stopAll.
     */
    public void register(DataSaverListener dataSaverListener) {
        connectivityMonitor.add(dataSaverListener);
    }

    public void register(ChangeListener serviceListen) {
        changeObservers.add(serviceListen);
    }

    public void unregister(ChangeListener serviceListen) {
        changeObservers.remove(serviceListen);
    }

    public void register(ChangeListener2 callListener) {
        changeListener2Observers.add(callListener);
    }

    public void unregister(ChangeListener2 callListener) {
        changeListener2Observers.remove(callListener);
    }

    public void register(ServiceListener phoneTypeListener) {
        cellularMonitor.add(phoneTypeListener);
    }

    public void unregister(ServiceListener phoneTypeListener) {
        cellularMonitor.remove(phoneTypeListener);
    }

    /**
     * These listeners are not cleared by stopAll, so subscription-change registrations survive it.
     */
    public void register(SubscriptionChangeListener subListen) {
        activityMonitor.add(subListen);
    }

    public SubscriptionRelayNotifier getActivityMonitor() {
        return activityMonitor;
    }

    public void register(BatteryListener signalListener) {
        signalMonitor.add(signalListener);
    }

    public void unregister(BatteryListener signalListener) {
        signalMonitor.remove(signalListener);
    }

    /**
     * This type has no unregister. It is removed only by stopAll.
     */
    public void register(TelephonyListener telephonyListener) {
        telephonyObservers.add(telephonyListener);
    }

    public void register(DisplayInfoListener cellInfoListener) {
        displayInfoObservers.add(cellInfoListener);
    }

    /************* ListenerRegistry MANAGEMENT **************************/

    public void stopAll() {
        signalStrengthObservers.clear();
        primaryObservers.clear();
        cellMonitor.clear();
        screenMonitor.clear();
        locationTracker.clear();
        settingsObservers.clear();
        cellLocationObservers.clear();
        deviceIdleMonitor.clear();
        powerMonitor.clear();
        screenStateMonitor.clear();
        batteryMonitor.clear();
        scanObservers.clear();
        wifiMonitor.clear();
        connectivityMonitor.clear();
        changeObservers.clear();
        changeListener2Observers.clear();
        cellularMonitor.clear();
        signalMonitor.clear();
        telephonyObservers.clear();
        displayInfoObservers.clear();
    }

}

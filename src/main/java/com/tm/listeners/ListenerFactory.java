/*
 * Creates each telephony notifier in one of two forms. One is a CompositeObservable given the
 * notifier constructor and the registry; the other is a single notifier bound to
 * ServiceRegistry.getTelephonyApi(). Every create method makes the same useNewApi check and
 * differs only in its notifier and listener types. Adding a notifier means adding one more method
 * of this shape, and the notifier needs a constructor that takes a TelephonySource.
 */
package com.tm.listeners;

import com.tm.ims.ServiceRegistry;

class ListenerFactory {
    private static boolean useNewApi() {
        // True only on SDK 23 and up on a multi-SIM device. It is evaluated on every call, so
        // separate factory calls can return different forms.
        return ServiceRegistry.getSdkVersion() > 22 && ServiceRegistry.getTelephonyApi().isMultiSim();
    }

    static Observable<CellListener> createCellNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            // CellNotifier::new serves as a function from a TelephonySource to a notifier. The
            // composite decides which sources it is applied to.
            return new CompositeObservable<>(CellNotifier::new, registry);
        }
        // Single form: one notifier bound to the default telephony api.
        return new CellNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<SignalStrengthListener> createSignalStrengthNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(SignalStrengthNotifier::new, registry);
        }
        return new SignalStrengthNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<SettingsListener> createIntNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(IntNotifier::new, registry);
        }
        return new IntNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<CellLocationListener> createCellLocationNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(CellLocationNotifier::new, registry);
        }
        return new CellLocationNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<ScanListener> createUnitNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(UnitNotifier::new, registry);
        }
        return new UnitNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<ChangeListener> createServiceStateNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(ServiceStateNotifier::new, registry);
        }
        return new ServiceStateNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<CallEventListener> createImsStateNotifier(ListenerRegistry registry){
        if (useNewApi()) {
            return new CompositeObservable<>(ImsStateNotifier::new, registry);
        }
        return new ImsStateNotifier(ServiceRegistry.getTelephonyApi());
    }

    static Observable<TelephonyListener> createCellStateNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(CellStateNotifier::new, registry);
        }
        return new CellStateNotifier(ServiceRegistry.getTelephonyApi());
    }

    /**
     * Public, unlike the other create methods, so it can be called from outside the package.
     */
    public static Observable<DisplayInfoListener> createDisplayInfoNotifier(ListenerRegistry registry) {
        if (useNewApi()) {
            return new CompositeObservable<>(DisplayInfoNotifier::new, registry);
        }
        return new DisplayInfoNotifier(ServiceRegistry.getTelephonyApi());
    }
}

package com.tm.listeners;

import android.telephony.CellIdentity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.ims.ImsReasonInfo;

import com.tm.monitoring.Monitor;
import com.tm.system.api.TelephonySource;

import java.util.List;

/**
 * Base of the telephony notifiers: one phone state listener per telephony source. Subclasses
 * request their event flags in onStart (first listener) and cancel them in onStop (no listener
 * left); each platform callback is handed to the matching on...Event hook, which does nothing
 * unless a subclass overrides it.
 */
public abstract class NotifierBase<Listener> extends ListenerBase<Listener> {
    protected final TelephonySource telephony;

    /**
     * The PhoneStateListener.LISTEN_* flags currently requested from the telephony source.
     */
    private int events = PhoneStateListener.LISTEN_NONE;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            onServiceStateEvent(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            onSignalStrengthEvent(signalStrength);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            onCellLocationEvent(location);
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            NotifierBase.this.onCellInfoChanged(cellInfo);
        }

        @Override
        public void onDataActivity(int direction) {
            onDataActivityEvent(direction);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            onDataConnectionEvent(state, networkType);
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            onCallStateEvent(state, phoneNumber);
        }

        @Override
        public void onCallDisconnectCauseChanged(int disconnectCause, int preciseDisconnectCause) {
            onCallDisconnectEvent(disconnectCause, preciseDisconnectCause);
        }

        @Override
        public void onImsCallDisconnectCauseChanged(ImsReasonInfo imsReasonInfo) {
            onImsCallDisconnectEvent(imsReasonInfo);
        }

        @Override
        public void onRegistrationFailed(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
            onRegistrationFailedEvent(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode);
        }

        @Override
        public void onPreciseDataConnectionStateChanged(PreciseDataConnectionState dataConnectionState) {
            onPreciseDataConnectionEvent(dataConnectionState);
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            onDisplayInfoEvent(telephonyDisplayInfo);
        }
    };

    NotifierBase(TelephonySource telephonySource) {
        this.telephony = telephonySource;
    }

    /**
     * Adds the flags to those requested. The source is only asked again when the set changes.
     * Flags that may be refused should be requested in a call of their own.
     */
    protected synchronized void requestUpdates(int flags) {
        updateEvents(this.events | flags);
    }

    /**
     * Removes the flags; with none left the listener is unregistered (LISTEN_NONE).
     */
    protected synchronized void cancelUpdates(int flags) {
        updateEvents(this.events & ~flags);
    }

    private void updateEvents(int newEvents) {
        if (newEvents == this.events) {
            return;
        }
        if (this.telephony == null) {
            this.events = newEvents;
            return;
        }
        try {
            this.telephony.listen(this.phoneStateListener, newEvents);
            this.events = newEvents;
        } catch (Exception e) {
            // A refused request (e.g. a flag needing a permission the app lacks) leaves the
            // earlier registration and its flags in place.
            Monitor.logError(e);
        }
    }

    /**
     * Feeds a cell info list that did not come from the phone state listener, e.g. from a cell
     * info request, through the same path as a LISTEN_CELL_INFO callback.
     */
    public void notifyCellInfo(List<CellInfo> cellInfo) {
        onCellInfoChanged(cellInfo);
    }

    public void onServiceStateEvent(ServiceState serviceState) {
    }

    public void onSignalStrengthEvent(SignalStrength signalStrength) {
    }

    public void onCellLocationEvent(CellLocation cellLocation) {
    }

    public void onCellInfoChanged(List<CellInfo> list) {
    }

    /**
     * Data activity direction (LISTEN_DATA_ACTIVITY).
     */
    public void onDataActivityEvent(int direction) {
    }

    /**
     * Data connection state and network type (LISTEN_DATA_CONNECTION_STATE).
     */
    public void onDataConnectionEvent(int state, int networkType) {
    }

    public void onCallStateEvent(int state, String phoneNumber) {
    }

    public void onCallDisconnectEvent(int disconnectCause, int preciseDisconnectCause) {
    }

    public void onImsCallDisconnectEvent(ImsReasonInfo imsReasonInfo) {
    }

    public void onRegistrationFailedEvent(CellIdentity cellIdentity, String chosenPlmn, int domain, int causeCode, int additionalCauseCode) {
    }

    public void onPreciseDataConnectionEvent(PreciseDataConnectionState dataConnectionState) {
    }

    public void onDisplayInfoEvent(TelephonyDisplayInfo telephonyDisplayInfo) {
    }
}

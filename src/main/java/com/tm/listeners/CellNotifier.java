/*
 * Builds CellEvent values for one telephony source and turns each into CellListener calls
 * according to its source tag. Input comes from three places: the platform cell info callback, and
 * signal strength and cell location events from the listener registry, which are filtered to this
 * source's subscription id. onStart subscribes to the registry and attaches the cell info scanner,
 * and onStop undoes both and cancels the cell info flag. When fine location permission is missing,
 * the cell info request waits as a BatteryListener and is retried on device idle.
 */
package com.tm.listeners;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;

import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.connectivity.SystemStats;
import com.tm.listeners.cell.CellInfoScanner;
import com.tm.monitoring.Monitor;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.signal.cell.CellSignalMonitor;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns signal and location events for one telephony source into CellListener calls. It uses the
 * cell info list on a multi-SIM device, and cached signal data otherwise.
 */
public class CellNotifier extends NotifierBase<CellListener> implements SignalStrengthListener, BatteryListener, CellLocationListener {
    /**
     * Attached in onStart and detached in onStop. This class makes no other use of it.
     */
    private final CellInfoScanner cellInfoCache = new CellInfoScanner();
    /**
     * Used only on a single-SIM device: it is fed the signal reading and the current cell info
     * list before getCurrent is read for the event.
     */
    private final CellSignalMonitor signalStrengthCache = new CellSignalMonitor();

    CellNotifier(TelephonySource telephonySource) {
        super(telephonySource);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> list) {
        super.onCellInfoChanged(list);
        // Only registered cells are passed on. A null list, or a list with no registered cell,
        // sends nothing.
        if (list == null) {
            return;
        }
        List<CellInfo> results = new ArrayList<>();
        for (CellInfo cellInfo : list) {
            if (cellInfo.isRegistered()) {
                results.add(cellInfo);
            }
        }
        if (!results.isEmpty()) {
            notifyCellInfoList(CellEvent.CellEventSource.CELL_INFO, results);
        }
    }

    private void notifyCellInfo(CellEvent.CellEventSource source) {
        if (this.telephony == null) {
            return;
        }
        notifyCellInfoList(source, this.telephony.getAllCellInfo());
    }

    /**
     * The timestamp starts as the current wall time. On SDK 17 and up each cell overwrites it with
     * its own converted timestamp; below 17 all cells share the start time.
     */
    private void notifyCellInfoList(CellEvent.CellEventSource cellEventSource, List<CellInfo> list) {
        long start = SystemStats.getCurrentTimeMillis();
        for (CellInfo cellInfo : list) {
            if (ServiceRegistry.getSdkVersion() >= 17) {
                start = DateUtil.toWallClockMillis(cellInfo.getTimeStamp());
            }
            notifyCellEvent(new CellEvent(start, cellInfo, cellEventSource));
        }
    }

    @Override
    public void onSignalStrengthChanged(CellSignalInfo cellSignalInfo, int subscription) {
        // Readings for a different subscription id are dropped.
        if (this.telephony.getSubscriptionId() != subscription) {
            return;
        }
        // On a multi-SIM device the event only triggers a fresh read of the cell info list,
        // and the passed reading is not used.
        if (this.telephony.isMultiSim()) {
            notifyCellInfo(CellEvent.CellEventSource.SIGNAL_STRENGTH);
        } else {
            // Order matters here: both the reading and the current cell info list are fed in
            // before getCurrent is read for the event.
            this.signalStrengthCache.handleSignalInfo(cellSignalInfo);
            this.signalStrengthCache.onCellInfoUpdated(this.telephony.getAllCellInfo());
            notifyCellEvent(new CellEvent(SystemStats.getCurrentTimeMillis(), this.signalStrengthCache.getCurrent(), Monitor.getCellInfoFor(this.telephony), CellEvent.CellEventSource.SIGNAL_STRENGTH));
        }
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo location, int subscription) {
        if (this.telephony.getSubscriptionId() != subscription) {
            return;
        }
        if (this.telephony.isMultiSim()) {
            notifyCellInfo(CellEvent.CellEventSource.CELL_LOCATION);
        } else {
            // Single-SIM location events carry CellSignalInfo.fromDefault() rather than the cached
            // signal reading.
            notifyCellEvent(new CellEvent(SystemStats.getCurrentTimeMillis(), CellSignalInfo.fromDefault(), location, CellEvent.CellEventSource.CELL_LOCATION));
        }
    }

    @Override
    public void onStart() {
        if (this.telephony == null) {
            return;
        }
        // Cell info updates are requested only on SDK 18 and up on a multi-SIM device; onStop
        // cancels the flag on SDK 18 and up.
        if (ServiceRegistry.getSdkVersion() >= 18 && this.telephony.isMultiSim()) {
            requestCellInfo();
        }
        // The casts select the register overload for each listener role this class implements.
        Monitor.getInstance().getListenerRegistry().register((SignalStrengthListener) this);
        Monitor.getInstance().getListenerRegistry().register((CellLocationListener) this);
        cellInfoCache.attach(this);
    }

    private void requestCellInfo() {
        if (Monitor.getPermissionChecker().hasFineLocationPermission()) {
            requestUpdates(PhoneStateListener.LISTEN_CELL_INFO);
        } else {
            Monitor.getInstance().getListenerRegistry().register((BatteryListener) this);
        }
    }

    @Override
    public void onStop() {
        if (ServiceRegistry.getSdkVersion() >= 18) {
            cancelUpdates(PhoneStateListener.LISTEN_CELL_INFO);
        }
        Monitor.getInstance().getListenerRegistry().unregister((SignalStrengthListener) this);
        Monitor.getInstance().getListenerRegistry().unregister((CellLocationListener) this);
        // The battery hook is removed here even if requestCellInfo never added it.
        Monitor.getInstance().getListenerRegistry().unregister((BatteryListener) this);
        cellInfoCache.detach();
    }

    /**
     * One event can call both callbacks if it matches both sources. Each call carries this
     * source's subscription id.
     */
    protected void notifyCellEvent(CellEvent cellEvent) {
        for (CellListener listener : getListeners()) {
            if (cellEvent.isSource(CellEvent.CellEventSource.SIGNAL_STRENGTH)) {
                listener.onSignalStrengthChanged(cellEvent.getSignalStrength(), this.telephony.getSubscriptionId());
            }
            if (cellEvent.isSource(CellEvent.CellEventSource.CELL_LOCATION)) {
                listener.onCellLocationChanged(cellEvent.getLocation(), this.telephony.getSubscriptionId());
            }
        }
    }

    @Override
    public void onBatteryChanged() {
    }

    @Override
    public void onBatteryIdle() {
        // Retry path: removes the battery hook, then checks the permission again. requestCellInfo
        // adds the hook back if the permission is still missing.
        Monitor.getInstance().getListenerRegistry().unregister((BatteryListener) this);
        requestCellInfo();
    }
}

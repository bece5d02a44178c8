/*
 * Logs connectivity callbacks and radio events as bracketed text entries and writes them in
 * batches to Monitor metadata under "NwOb". Callbacks for available, losing, lost and unavailable
 * networks, registration failures and precise data state changes each go through recordEvent,
 * which builds the entry, appends it to a capped buffer and attempts a flush. The latest
 * data-service cell location and signal info, received through the cell listener, are attached to
 * every later entry. register and unregister both do nothing below Android N.
 */
package com.tm.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build.VERSION_CODES;
import android.telephony.PreciseDataConnectionState;

import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;
import com.tm.diagnostics.Encoder;
import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.listeners.CellListener;
import com.tm.listeners.ListenerRegistry;
import com.tm.listeners.TelephonyListener;
import com.tm.monitoring.Monitor;
import com.tm.qos.ServiceStateInfo;
import com.tm.radio.CellEvent;
import com.tm.radio.CellLocationInfo;
import com.tm.cell.CellIdentityInfo;
import com.tm.signal.cell.CellSignalInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkCallbackRecorder extends ConnectivityManager.NetworkCallback implements TelephonyListener, CellListener {
    /**
     * Minimum gap in ms (10 minutes) between two metadata writes.
     */
    private static final long FLUSH_INTERVAL = 600000;
    /**
     * Entries beyond this are replaced by one LIMIT_REACHED marker until the next flush empties
     * the buffer.
     */
    private static final int MAX_EVENTS = 50;

    private List<String> eventLog = new ArrayList<>();
    /**
     * With 0 as the start, the first recorded event is written at once as long as the clock reads
     * 600000 ms or more.
     */
    private long lastFlushTime = 0;
    /**
     * Both hold the most recent DATA-service update and are read by buildEventString; while null,
     * their fields are left out of entries.
     */
    private CellSignalInfo signalInfo = null;
    private CellLocationInfo cellLocation = null;

    public void register() {
        if (ServiceRegistry.getSdkVersion() >= VERSION_CODES.N) {
            Monitor monitor = Monitor.getInstance();
            ListenerRegistry listenerRegistry = monitor.getListenerRegistry();
            listenerRegistry.register((CellListener) this);
            listenerRegistry.register((TelephonyListener) this);
            // Registered as a NetworkCallback, so onAvailable and the other overrides below start
            // firing only after this call.
            ServiceRegistry.getConnectivityApi().registerNetworkCallback(this);
            recordEvent(EventType.START);
        }
    }

    public void unregister() {
        if (ServiceRegistry.getSdkVersion() >= VERSION_CODES.N) {
            Monitor monitor = Monitor.getInstance();
            ListenerRegistry listenerRegistry = monitor.getListenerRegistry();
            listenerRegistry.unregister(this);
            ServiceRegistry.getConnectivityApi().unregisterNetworkCallback(this);
            recordEvent(EventType.STOP);
        }
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        recordEvent(EventType.ON_AVAILABLE, network);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        StringBuilder sb = new StringBuilder(128);
        // E.g. maxMsToLive 30000 yields the extra "max{30000}".
        sb.append("max{").append(maxMsToLive).append("}");
        recordEvent(EventType.ON_LOSING, network, sb.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        recordEvent(EventType.ON_LOST, network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        recordEvent(EventType.ON_UNAVAILABLE);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    private void recordEvent(EventType eventType) {
        recordEvent(eventType, (Network) null);
    }

    private void recordEvent(EventType eventType, Network network) {
        recordEvent(eventType, network, "");
    }

    private void recordEvent(EventType eventType, Network network, String extra) {
        // Locks on the instance so the size check, append and flush act as one step when callbacks
        // arrive on different threads.
        synchronized (this) {
            String event = buildEventString(eventType, network, extra);
            // Sizes 0 to 49 accept the entry; at exactly 50 the marker becomes entry 51 and the
            // new event is dropped; from 51 on, events are dropped silently.
            if (eventLog.size() < MAX_EVENTS) {
                eventLog.add(event);
            } else if (eventLog.size() == MAX_EVENTS) {
                eventLog.add(buildEventString(EventType.LIMIT_REACHED, null, ""));
            }
            // Every event attempts a flush, but it only writes when FLUSH_INTERVAL has passed
            // since the previous write.
            flushEventLog(eventLog);
        }
    }

    private String buildEventString(EventType eventType, Network network, String extra) {
        // NetworkInfo is looked up only for a concrete network; START, STOP and the telephony
        // events pass null, which is handed to Encoder.encode as is.
        NetworkInfo nwi = null;
        if (network != null) {
            nwi = ServiceRegistry.getConnectivityApi().getNetworkInfo(network);
        }

        // Entry shape: e{ev{code}ts{time}nwi{...}, then optional ex{...}, the cell fields c, cOp
        // and cTs, the signal report and ross{...}, closed by }.
        StringBuilder eventString = new StringBuilder(128);
        eventString.append("e{");
        try {
            eventString.append("ev{").append(eventType.getCode()).append("}");
            eventString.append("ts{").append(DateUtil.formatTimestamp(SystemStats.getCurrentTimeMillis())).append("}");
            eventString.append("nwi{").append(Encoder.encode(nwi).toString()).append("}");
            if (extra != null && extra.length() > 0) {
                eventString.append("ex{").append(extra).append("}");
            }
            if (cellLocation != null) {
                eventString.append("c{").append(cellLocation.toString()).append("}");
                eventString.append("cOp{").append(cellLocation.getOperator().getMccMnc()).append("}");
                eventString.append("cTs{").append(DateUtil.formatTimestamp(cellLocation.getCreatedTime())).append("}");
            }
            if (signalInfo != null) {
                eventString.append(signalInfo.toReport());
            }
            Monitor monitor = Monitor.getInstance();
            ServiceStateInfo ssi = monitor.getServiceStateInfo();
            if (ssi != null) {
                JsonBuilder jb = new JsonBuilder();
                ssi.writeTo(jb);
                eventString.append("ross{").append(jb.toString()).append("}");
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        } finally {
            // Appending in finally closes the entry even when a step throws, so a failed lookup
            // leaves a truncated but closed entry.
            eventString.append("}");
        }
        return eventString.toString();
    }

    /**
     * Writes every buffered event under the "NwOb" metadata key, then clears the list.
     * lastFlushTime is updated only when events are written, so the 600000 ms (10 minute) gap is
     * measured from the previous write.
     */
    private void flushEventLog(List<String> events) {
        long now = SystemStats.getCurrentTimeMillis();
        // Events arriving within 10 minutes of the last write stay buffered; they are written only
        // when a later event comes after the gap, since recordEvent is the only caller.
        if (Math.abs(now - lastFlushTime) >= FLUSH_INTERVAL && !events.isEmpty()) {
            StringBuilder log = new StringBuilder(1024);
            for (String s : events) {
                log.append(s);
            }
            Monitor monitor = Monitor.getInstance();
            monitor.storeMetadata("NwOb", log.toString());
            events.clear();
            lastFlushTime = now;
        }
    }

    @Override
    public void onCellLocationChanged(CellLocationInfo ci, int cellEvent) {
        // Only updates that include the DATA service type replace the stored location; others are
        // ignored.
        if (ci.getServiceTypes().contains(CellEvent.CellEventType.DATA)) {
            cellLocation = ci;
        }
    }

    @Override
    public void onSignalStrengthChanged(CellSignalInfo csi, int cellEvent) {
        if (csi.getTypes().contains(CellEvent.CellEventType.DATA)) {
            signalInfo = csi;
        }
    }

    @Override
    public void onRegistrationFailed(CellIdentityInfo cellIdentity, String s, int i, int failCode, int causeCode, int subId) {
        // The extra is the JSON text from JsonBuilder; failCode is written under "causeCode" and
        // causeCode under "addCauseCode".
        JsonBuilder jb = new JsonBuilder()
            .putWritable("cellIdentity", cellIdentity)
            .putInt("causeCode", failCode)
            .putInt("addCauseCode", causeCode)
            .putInt("subscriptionId", subId);
        recordEvent(EventType.REGISTRATION_FAILED, null, jb.toString());
    }

    @Override
    public void onPreciseDataState(PreciseDataConnectionState pdcs, int subId) {
        JsonBuilder jb = new JsonBuilder()
            .putInt("state", pdcs.getState())
            .putInt("causeCode", pdcs.getLastCauseCode())
            .putInt("networkType", pdcs.getNetworkType())
            .putInt("subscriptionId", subId);
        recordEvent(EventType.PRECISE_DATA_CONNECTION_STATE, null, jb.toString());
    }

    /**
     * Each constant carries the number written into the ev{} field of an entry.
     */
    private enum EventType {
        START(0), STOP(1), ON_AVAILABLE(2), ON_LOSING(3), ON_LOST(4), ON_UNAVAILABLE(5), ON_CAPABILITIES_CHANGED(6), ON_LINK_PROPS_CHANGED(7),
        LIMIT_REACHED(8), REGISTRATION_FAILED(9), PRECISE_DATA_CONNECTION_STATE(10);

        int code;

        EventType(int i) {
            this.code = i;
        }

        int getCode() {
            return code;
        }
    }
    
}

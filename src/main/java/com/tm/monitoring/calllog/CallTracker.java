/*
 * Follows the device's call state through pre-call, in-call and post-call phases of a
 * CallSessionRecord and feeds it cell, signal, service and data-activity updates. When a call goes
 * idle the record moves into callHistory, keyed by elapsed realtime, and processHistory is
 * scheduled after one and after sixty seconds. On the first pass it matches the record against the
 * call log and RIL trace, updates redial state and reports the call start; on the second it closes
 * the post-call phase, reports the full record and drops it. Enriched records collect in
 * finishedCalls until drainFinishedCalls takes them. Cell polling runs on a single rescheduled
 * task whose delay doubles up to 3000 ms.
 */
package com.tm.monitoring.calllog;

import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Base64;

import com.tm.async.Cancelable;
import com.tm.async.Schedulers;
import com.tm.autotest.AutoTestManager;
import com.tm.autotest.CallEvent;
import com.tm.autotest.CallGenerator;
import com.tm.autotest.CallTicket;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.diagnostics.ReportEncoder;
import com.tm.message.JsonBuilder;
import com.tm.listeners.CallStateListener;
import com.tm.listeners.CellListener;
import com.tm.listeners.ChangeListener;
import com.tm.listeners.CallEventListener;
import com.tm.listeners.ListenerRegistry;
import com.tm.listeners.SettingsListener;
import com.tm.monitoring.EventBuilder;
import com.tm.monitoring.TaggedMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.monitoring.TmEvent;
import com.tm.monitoring.telephony.calllog.IdListReport;
import com.tm.monitoring.telephony.calllog.RilLogTrace;
import com.tm.personalization.PermissionModule;
import com.tm.qos.ServiceStateInfo;
import com.tm.radio.CellLocationInfo;
import com.tm.cell.CellIdentityInfo;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.TelephonySource;
import com.tm.consent.Logger;
import com.tm.wifi.WifiCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Tracks call phases and cellular status changes
 * <p>
 * Tracks call state and cell status changes to store
 * call related events in pre-allocated structures for
 * reporting or later retrieval.
 */
public class CallTracker
        implements ChangeListener, CallStateListener, CallEventListener, CellListener, SettingsListener, TaggedMessage {

    /**
     * Source of call log entries, matched against recorded calls.
     */
    private final CallLogTracker sampler;
    private final WifiCollector phoneInfo;
    private final TelemetryMonitor callListener;

    /**
     * RIL log trace; it is restarted by periodicUpdate and flushRecords and read when a call is
     * populated or dumped.
     */
    private final RilLogTrace recorder;

    /**
     * Guards callHistory in processHistory, updateCellInfo and the idle transition, and
     * finishedCalls in drainFinishedCalls.
     */
    private final Object callsLock = new Object();
    /**
     * Held while the latest signal info is replaced and added to the in-call phase.
     */
    private final Object cellLock = new Object();
    /**
     * Held while the snapshot of a cell location change is built.
     */
    private final Object sampleLock = new Object();

    private final Monitor monitor;

    /**
     * The call being tracked now; it is replaced with a fresh record once a call goes idle and has
     * been archived.
     */
    private CallSessionRecord currentCall = new CallSessionRecord();
    /**
     * Keyed by the SystemStats.getElapsedRealtime() value taken when the call went idle;
     * processHistory measures a record's age from this key.
     */
    private TreeMap<Long, CallSessionRecord> callHistory = new TreeMap<>();
    /**
     * Records ready to be handed out, filled by archiveSamples and by the one-second pass of
     * processHistory.
     */
    private List<CallSessionRecord> finishedCalls = new ArrayList<>();
    /**
     * The only pending cell refresh; scheduleDelayed cancels it before scheduling the next.
     */
    private Cancelable pendingTask;

    /**
     * Last service state, used as start and end signal of phases.
     */
    private int signalLevel;
    private int callState;
    /**
     * Most recent signal info, embedded in snapshots and extras; null until the first signal
     * update.
     */
    private CellSignalInfo location = null;

    /**
     * Redial state carried between calls: previous number hash, previous call end and the value
     * passed on as the previous call's duration. It is loaded from PrefsKeys here and replaced in
     * populateRecord.
     */
    private String networkId = null;
    private long lastCallTime = -1;
    private int lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    private ImsMonitor imsHandler;


    /**
     * Starts in the idle state, restores the redial state from PrefsKeys and registers four
     * listener interfaces. CallStateListener is registered only while a pre-call or in-call phase
     * runs. periodicUpdate runs on the event scheduler rather than in the constructor.
     */
    public CallTracker(Monitor monitor,
                       TelephonySource telephonyApi,
                       TelemetryMonitor callListener,
                       WifiCollector phoneInfo) {

        this.monitor = monitor;

        this.callState = TelephonyManager.CALL_STATE_IDLE;
        // getStateOrDefault(0) gives the initial signal level, so a phase started before any
        // service update still has a value.
        this.signalLevel = telephonyApi.getServiceState().getStateOrDefault(0);
        this.callListener = callListener;
        this.phoneInfo = phoneInfo;

        this.lastCallTime = PrefsKeys.getLastNrHashTimestamp();
        this.networkId = PrefsKeys.getLastNrHash();
        this.lastNetworkType = PrefsKeys.getLastCallDuration();


        ListenerRegistry listenerRegistry = monitor.getListenerRegistry();
        listenerRegistry.register((CellListener) this);
        listenerRegistry.register((CallEventListener) this);
        listenerRegistry.register((SettingsListener) this);
        listenerRegistry.register((ChangeListener) this);

        recorder = new RilLogTrace();
        sampler = new CallLogTracker();

        initImsHandler();

        Schedulers.getEventScheduler().execute(this::periodicUpdate);

        // Registers this tracker as a tagged message, identified by getTag and getVersion.
        monitor.addMessage(this);
    }

    /**
     * Archives the sampled call log and starts the RIL log recorder.
     */
    private void periodicUpdate() {
        archiveSamples();
        recorder.start();
    }

    /**
     * Refreshes the cell information of the current and recorded calls and
     * reschedules itself with a doubled interval, capped at 3000 milliseconds.
     */
    private void pollCellAndReschedule(long interval) {
        // getAllCellInfo is only used from JELLY_BEAN_MR2 on; older releases fall back to the
        // location of the serving cell.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            List<CellInfo> cellInfos = ServiceRegistry.getTelephonyApi().getAllCellInfo();
            updateCellInfos(cellInfos);
        } else {
            updateCellInfo(CellIdentityInfo.fromCellLocation(
                    ServiceRegistry.getTelephonyApi().getServingCellLocation().getCellLocation()));
        }
        // Increase interval until next refresh to a certain limit
        scheduleDelayed(Math.min(interval * 2, 3000));
    }

    /**
     * Stores the call log as a finished record only when it has more than one entry, using the
     * newest entry as serving cell, and asks the listener for a usage check.
     */
    private void archiveSamples() {
        sampler.loadCallLog(true);
        TreeMap<Long, CallLogEntry> data = sampler.getEntries();
        if (data != null && data.size() > 1) {
            CallLogEntry lastCell = data.lastEntry().getValue();
            CallSessionRecord nextRecord = new CallSessionRecord();
            nextRecord.setHistory(data);
            nextRecord.setServingCell(lastCell);
            if (finishedCalls != null) {
                finishedCalls.add(nextRecord);
            }
            callListener.requestUsageCheck();
        }
    }

    /**
     * Process recorded data
     * <p>
     * Calls recorded at least one second ago are completed with call log and RIL data,
     * calls recorded at least 60 seconds ago are closed, reported and removed.
     */
    public void processHistory() {
        // Each history key is checked against two ages, in elapsed milliseconds. Example: a call
        // that went idle at key 50,000 is populated on a pass at 51,200 (age 1,200), and on a pass
        // at 110,000 (age 60,000) it is closed, reported and removed.
        if (callHistory == null) {
            return;
        }
        synchronized (callsLock) {
            List<Long> dismissalList = new ArrayList<>();
            long currentTimestamp = SystemStats.getElapsedRealtime();
            for (Long pollStamp : callHistory.keySet()) {
                if (pollStamp == null) {
                    continue;
                }
                // A record with neither serving cell nor last cell has not been populated yet, so
                // this block runs once per call; populateRecord sets both.
                if (Math.abs(currentTimestamp - pollStamp) >= 1000) {
                    CallSessionRecord historyItem = callHistory.get(pollStamp);
                    if (historyItem == null) {
                        continue;
                    }
                    if (historyItem.getServingCell() == null && historyItem.getLastCell() == null) {
                        long phaseStart = historyItem.getBaseTime();
                        // A record without base time cannot be placed in the call log, so it is
                        // left for a later pass.
                        if (phaseStart == -1) {
                            continue;
                        }
                        long phaseEnd = historyItem.getCallEnd();
                        // The history key is the elapsed time of the idle transition, converted to
                        // the record's absolute time base and used as the call-log onset.
                        long logTimeOnset = historyItem.toAbsoluteTime(pollStamp);
                        populateRecord(historyItem, phaseStart, logTimeOnset, phaseEnd);
                        if (finishedCalls != null) {
                            finishedCalls.add(historyItem);
                        }
                        if (callListener != null) {
                            callListener.requestUsageCheck();
                        }
                        reportCallStart(logTimeOnset, historyItem);
                    }
                }
                if (Math.abs(currentTimestamp - pollStamp) >= 60000) {
                    CallSessionRecord historyItem = callHistory.get(pollStamp);
                    if (historyItem != null) {
                        finishCall(historyItem);
                        // Stops the cell polling that kept refreshing the history records.
                        cancelTask();
                        reportCallDetails(historyItem);
                        dismissalList.add(pollStamp);
                    }
                }
            }
            // Keys are removed only after the loop, since removing them from the TreeMap while
            // iterating its keySet would throw ConcurrentModificationException.
            for (Long key : dismissalList) {
                if (callHistory.containsKey(key)) {
                    callHistory.remove(key);
                }
            }
        }
    }

    /**
     * Completes the post-call phase with current mobile traffic counters, the last signal level
     * and POST extras, then marks the record CLOSED.
     */
    private void finishCall(CallSessionRecord call) {
        long endTime = SystemStats.getElapsedRealtime();
        long logTimeEnd = call.toAbsoluteTime(endTime);
        call.getPostCall().setEndTime(logTimeEnd);
        call.getPostCall().setEndRxBytes(TrafficStats.getMobileRxBytes());
        call.getPostCall().setEndTxBytes(TrafficStats.getMobileTxBytes());
        call.getPostCall().setEndSignal(signalLevel);

        call.getPostCall().setEndExtras(EventBuilder.buildReport(EventBuilder.EnvironmentMode.POST,
                SystemStats.getCurrentTimeMillis(), location, Monitor.getLastLocation()));

        call.setCallState(CallPhase.CLOSED);
    }

    /**
     * Schedules delayed subroutine.
     * <p>
     * Cancels the pending refresh and schedules a new one after the given delay.
     *
     * @param seed delay in milliseconds
     */
    private void scheduleDelayed(final long seed) {
        // Cancelling first keeps at most one refresh pending, whichever caller restarts the cycle.
        cancelTask();
        pendingTask = Schedulers.getEventScheduler().schedule(() -> refreshDelayed(seed), seed,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Refresh delayed subroutine.
     *
     * @param delay interval that has just elapsed, in milliseconds
     */
    private void refreshDelayed(final long delay) {
        pollCellAndReschedule(delay);
    }

    private void cancelTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    /**
     * Esses cell infos podem ser mais de um, logo nao da pra ter um so. Aqui eu atualizo o celloInfo atual e o celloInfo
     * nas call records ja gravadas.
     */
    private void updateCellInfos(List<CellInfo> cellInfos) {
        for (CellInfo cellInfo : cellInfos) {
            CellIdentityInfo mCellinfo =  CellIdentityInfo.fromCellInfo(cellInfo);
            updateCellInfo(mCellinfo);
        }
    }

    /**
     * The same cell identity goes to the current call and to every record in history.
     */
    private void updateCellInfo(CellIdentityInfo cellInfo) {
        if (currentCall != null) {
            currentCall.addObservation(cellInfo);
        }
        if (callHistory != null) {
            synchronized (callsLock) {
                for (CallSessionRecord history : callHistory.values()) {
                    history.addObservation(cellInfo);
                }
            }
        }
    }

    /**
     * Loads the call log and picks the entry closest to the window from call start to call end,
     * tagging it with the onset. It attaches the entire log, the RIL log as Base64 without line
     * breaks and the RIL ids between start and onset.
     */
    private void populateRecord(CallSessionRecord historyItem,
                                long logTimeStart,
                                long logTimeOnset,
                                long logTimeEnd) {
        sampler.loadCallLog(true);
        CallLogEntry matchEvent = sampler.findClosestEntry(logTimeStart, logTimeEnd);
        if (matchEvent != null) {
            matchEvent.setMatchedSubscription(logTimeOnset);
        }
        historyItem.setServingCell(matchEvent);
        historyItem.setHistory(sampler.getEntries());
        String log = recorder.fetchLog();
        if (log != null) {
            String encodedLog = Base64.encodeToString(log.getBytes(), Base64.NO_WRAP);
            historyItem.setDebugDump(encodedLog);
        }
        IdListReport rilTimes = recorder.getSnapshot(logTimeStart, logTimeOnset);
        historyItem.setLastCell(rilTimes);

        // checkRedial must see the previous call's values before they are replaced with this
        // call's number hash and end time. lastNetworkType is passed to notifyRedialing before it
        // is overwritten, so the event carries the previous call's value.
        historyItem.checkRedial(this.networkId, this.lastCallTime);
        this.networkId = historyItem.getLastMsisdn();
        this.lastCallTime = historyItem.getCallEnd();
        notifyRedialing(this.lastNetworkType, historyItem.getRedialDelay());
        this.lastNetworkType = historyItem.getServingCellCount();
        // Only this value is written back to PrefsKeys here.
        PrefsKeys.setLastCallDuration(this.lastNetworkType);
        notifyRilTimes(rilTimes);
    }

    /**
     * Notifies the listener about a change of the device's
     * call state.
     *
     * @param state new call state
     */
    @Override
    public void onCallStateChanged(int state) {
        // On OFFHOOK during an in-call phase this tracker stops taking call state updates until a
        // new pre-call or in-call phase registers it again.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (currentCall != null) {
                if (currentCall.getCallState() == CallPhase.INCALL) {
                    monitor.getListenerRegistry().unregister((CallStateListener) this);
                }
            }
        }
    }

    /**
     * Call state feed with phone ID.
     *
     * @param state       new call state
     * @param phoneNumber number known, else null
     * @param phoneId      slot ID
     */
    @Override
    public void onCallStateChanged(int state, String phoneNumber, int phoneId) {
        // beginImsSession runs on every update. A record still in UNKNOWN is replaced with a new
        // one, and only then is the number reduced to a hash.
        try {
            beginImsSession();
            if (currentCall.getCallState() == CallPhase.UNKNOWN) {
                currentCall = new CallSessionRecord();

                if (phoneNumber != null && phoneNumber.length() > 0) {
                    // keep only a hash of the last six digits
                    int maxLength = Math.max(0, phoneNumber.length() - 6);
                    String callEnd = phoneNumber.substring(maxLength);

                    phoneNumber = Long.toHexString(ReportEncoder.hashToLong(callEnd));
                }
            }


            // IDLE or RINGING to OFFHOOK starts the in-call phase, IDLE to RINGING starts the
            // pre-call phase, and OFFHOOK to RINGING only adds a connect time. OFFHOOK or RINGING
            // to IDLE ends the call; other pairs change nothing apart from reportState.
            if ((this.callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager
                    .CALL_STATE_OFFHOOK) ||
                    (this.callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager
                            .CALL_STATE_OFFHOOK)) {

                notifyCallState(state); // messages when in call

                if (this.callState == TelephonyManager.CALL_STATE_IDLE) {
                    // When coming straight from idle, the post-call phases of earlier calls get a
                    // connect time before this.callState changes.
                    updatePostCallDurations();
                }

                this.callState = state;

                // A repeated OFFHOOK does not replace an in-call phase that already exists.
                if (currentCall.getInCall() == null) {
                    startPhase(CallPhase.INCALL, phoneNumber, phoneId);
                }
            } else if ((this.callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager
                    .CALL_STATE_RINGING)) {
                this.callState = state;

                if (currentCall.getPreCall() == null) {
                    startPhase(CallPhase.PRECALL, phoneNumber, phoneId);
                }

                updatePostCallDurations();
            } else if ((this.callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_RINGING)) {
                this.callState = state;

                long currentTimestamp = SystemStats.getElapsedRealtime();
                // The connect time is kept in the current record's absolute time base, as with
                // every other timestamp.
                long logTimeOnset = currentCall.toAbsoluteTime(currentTimestamp);

                if (currentCall.getCallState() == CallPhase.INCALL) {
                    currentCall.getInCall().addConnectTime(logTimeOnset);
                }
                updatePostCallDurations();
            } else if ((this.callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE)
                    || (this.callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager
                    .CALL_STATE_IDLE)) {

                notifyCallState(state);

                this.callState = state;

                if (currentCall.getPostCall() == null) {
                    startPhase(CallPhase.POSTCALL, phoneNumber, phoneId);
                }

                long currentTimestamp = SystemStats.getElapsedRealtime();
                // Two calls ending within the same value of getElapsedRealtime() would share a key,
                // and the later one would replace the earlier.
                synchronized (callsLock) {
                    // The record must be in history before currentCall is replaced, or the
                    // scheduled passes would not find it.
                    this.callHistory.put(currentTimestamp, currentCall);
                }

                // The IMS data is attached before the record is reported and before endImsSession
                // resets the handler.
                currentCall.setImsInfo(createImsRecord());
                reportCallDetails(currentCall);
                endImsSession();

                // The one-second pass populates the record and the sixty-second pass closes and
                // removes it; these ages match the thresholds in processHistory.
                Schedulers.getEventScheduler().schedule(this::processHistory, 1, TimeUnit.SECONDS);

                currentCall = new CallSessionRecord();

                Schedulers.getEventScheduler().schedule(this::processHistory, 60, TimeUnit.SECONDS);
            }

            reportState(state);
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    @Override
    public void onImsCallFailed(ImsReasonInfo failureReason, int phoneId) {
        // IMS failure reasons are recorded only from Android R on, where imsHandler exists.
        if (ServiceRegistry.getSdkVersion() >= android.os.Build.VERSION_CODES.R) {
            if (imsHandler != null) {
                long timestamp = SystemStats.getCurrentTimeMillis();
                imsHandler.recordDisconnect(timestamp, failureReason, phoneId);
            }
        }
    }

    /**
     * Picks the refresh mode the permission module supplies for idle or for ringing and off-hook;
     * without a mode nothing is scheduled.
     */
    private void reportState(int newState) {
        try {
            PermissionModule permissionModule = Monitor.getPermissionModule();
            switch (newState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (permissionModule.hasPostCallMode()) {
                        monitor.scheduleRefresh(permissionModule.getPostCallMode());
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (permissionModule.hasInCallMode()) {
                        monitor.scheduleRefresh(permissionModule.getInCallMode());
                    }
                    break;
            }
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * Adds the current time, in each record's own time base, as connect time to every history
     * record still in POSTCALL.
     */
    private void updatePostCallDurations() {
        for (Long callTimestamp : callHistory.keySet()) {
            CallSessionRecord history = callHistory.get(callTimestamp);
            if (history != null) {
                if (history.getCallState() == CallPhase.POSTCALL) {
                    long currentTimestamp = SystemStats.getElapsedRealtime();
                    long logTimeOnset = history.toAbsoluteTime(currentTimestamp);
                    if (history.getPostCall() != null) {
                        history.getPostCall().addConnectTime(logTimeOnset);
                    }
                }
            }
        }
    }

    /**
     * Notifies the listener about an update of the device's
     * cellular service status.
     *
     * @param serviceState service status information
     * @param callCode     call identifier
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onServiceStateChanged(ServiceStateInfo serviceState, final int callCode) {
        try {
            if (currentCall == null) {
                return;
            }
            // Updates whose call code differs from the current record's are ignored; the same
            // filter is used by the other feeds below.
            if (currentCall.getCallCode() != callCode) {
                return;
            }

            signalLevel = serviceState.getState();

            // Each post-call record takes a sample in its own time base.
            for (long callTimestamp : callHistory.keySet()) {
                CallSessionRecord history = callHistory.get(callTimestamp);
                if (history.getCallState() == CallPhase.POSTCALL) {
                    long currentTimestamp = SystemStats.getElapsedRealtime();
                    long logTimeOnset = history.toAbsoluteTime(currentTimestamp);
                    history.getPostCall().getDataInfo().addSample(logTimeOnset, serviceState.getState());
                }
            }

            // Every feed ends with processHistory, so history passes also happen between the
            // scheduled ones.
            processHistory();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * Notifies the listener about an update of the device's
     * cell information.
     *
     * @param cellStatus cellular status information
     * @param callCode   call identifier
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCellLocationChanged(CellLocationInfo cellStatus, final int callCode) {
        try {
            if (currentCall == null) {
                return;
            }
            if (currentCall.getCallCode() != callCode) {
                return;
            }

            // A location change refreshes the cell info and restarts polling at 100 ms.
            updateCellInfo(CellIdentityInfo.fromCellLocation(cellStatus.getCellLocation()));
            scheduleDelayed(100);

            boolean isRoaming = NetworkUtil.isSimRoaming();
            CallSnapshot mLastEvent;
            synchronized (sampleLock) {
                long currentTimestamp = SystemStats.getElapsedRealtime();
                long logTimeOnset = currentCall.toAbsoluteTime(currentTimestamp);
                // One snapshot goes to the phase of the current call, and each post-call record
                // gets its own, timed in that record's base.
                mLastEvent = new CallSnapshot(logTimeOnset, isRoaming, cellStatus, this.location);
            }

            if (currentCall.getCallState() != CallPhase.UNKNOWN) {
                if (currentCall.getCallState() == CallPhase.PRECALL) {
                    currentCall.getPreCall().addEvent(mLastEvent);
                }
                if (currentCall.getCallState() == CallPhase.INCALL) {
                    currentCall.getInCall().addEvent(mLastEvent);
                }
            }
            for (long callTimestamp : callHistory.keySet()) {
                CallSessionRecord history = callHistory.get(callTimestamp);
                if (history.getCallState() == CallPhase.POSTCALL) {
                    long currentTimestamp = SystemStats.getElapsedRealtime();
                    long logTimeOnset = history.toAbsoluteTime(currentTimestamp);

                    mLastEvent = new CallSnapshot(logTimeOnset, isRoaming, cellStatus, this.location);
                    history.getPostCall().addEvent(mLastEvent);
                }
            }

            processHistory();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * Signal info feed
     *
     * @param gsmLevel  signal information
     * @param callCode  call identifier
     */
    @Override
    public void onSignalStrengthChanged(CellSignalInfo gsmLevel, final int callCode) {
        try {
            if (currentCall == null) {
                return;
            }
            if (currentCall.getCallCode() != callCode) {
                return;
            }
            // The new signal info becomes the default for later snapshots and extras, and during
            // an in-call phase it is also logged into the phase's signal info.
            synchronized (cellLock) {
                this.location = gsmLevel;
                if (currentCall.getCallState() == CallPhase.INCALL) {
                    currentCall.getInCall().getSignalInfo().addEntry(this.location);
                }
            }

            processHistory();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    /**
     * MRAB (multi-radio access bearer) feed
     * Marks the current call phase and all post-call phases as MRAB active.
     *
     * @param direction data activity direction, not evaluated
     * @param callCode call identifier
     */
    @Override
    public void onDataActivityChanged(final int direction, final int callCode) {
        try {
            if (currentCall == null) {
                return;
            }
            if (currentCall.getCallCode() != callCode) {
                return;
            }

            // Only the running phase of the current call and the post-call phases in history are
            // flagged; the direction is not used.
            if (currentCall.getCallState() == CallPhase.PRECALL) {
                if (currentCall.getPreCall() != null) {
                    currentCall.getPreCall().setMrabActive(true);
                }
            }
            if (currentCall.getCallState() == CallPhase.INCALL) {
                if (currentCall.getInCall() != null) {
                    currentCall.getInCall().setMrabActive(true);
                }
            }
            if (callHistory != null) {
                for (long callTimestamp : callHistory.keySet()) {
                    CallSessionRecord history = callHistory.get(callTimestamp);
                    if (history.getCallState() == CallPhase.POSTCALL) {
                        if (history.getPostCall() != null) {
                            history.getPostCall().setMrabActive(true);
                        }
                    }
                }
            }
            processHistory();
        } catch (Exception ex) {
            Monitor.logError(ex);
        }
    }

    @Override
    public void onCallDropCounts(int callDropCount, int callDropPreCount, final int
            callCode) {
        // Drop counts from other call codes are ignored.
        if (currentCall != null && currentCall.getCallCode() == callCode) {
            currentCall.setCallDropCount(callDropCount);
            currentCall.setCallDropPreCount(callDropPreCount);
        }
    }

    /**
     * Starts the given phase of the current call with a new snapshot,
     * the current traffic counters and the current signal level.
     *
     * @param phase      call phase
     * @param onsetExtra phone number hash, may be null
     * @param phoneId    phone ID
     */
    private void startPhase(CallPhase phase, String onsetExtra, int phoneId) {
        // The snapshot, the mobile Rx and Tx counters, the wifi state and the signal level are all
        // taken before the phase object is built.
        CallSnapshot event = createSample(phoneId);
        long onsetRx = TrafficStats.getMobileRxBytes();
        long onsetTx = TrafficStats.getMobileTxBytes();
        int wifiState = phoneInfo.getWifiState();

        switch (phase) {
            case PRECALL:
                PreCallEvent preCallInfo = new PreCallEvent(onsetRx, onsetTx, event, onsetExtra, signalLevel,
                        wifiState, phoneId);
                currentCall.setPreCall(preCallInfo);
                currentCall.getPreCall().setStartExtras(
                        EventBuilder.buildReport(EventBuilder.EnvironmentMode.PRE, SystemStats
                                        .getCurrentTimeMillis(),
                                location,
                                Monitor.getLastLocation()));
                // Pre-call and in-call phases register for call state updates; the post-call phase
                // unregisters.
                monitor.getListenerRegistry().register((CallStateListener) this);
                break;

            case INCALL:
                InCallEvent inCallInfo = new InCallEvent(onsetRx, onsetTx, event, signalLevel, wifiState, phoneId);
                currentCall.setInCall(inCallInfo);
                currentCall.getInCall().setStartExtras(
                        EventBuilder
                                .buildReport(EventBuilder.EnvironmentMode.PRE, SystemStats.getCurrentTimeMillis(),
                                        location,
                                        Monitor.getLastLocation()));
                // The in-call phase starts its signal log with the latest signal info, which is
                // null if none arrived yet.
                currentCall.getInCall().getSignalInfo().addEntry(location);
                monitor.getListenerRegistry().register((CallStateListener) this);
                break;

            case POSTCALL:
                PostCallEvent postCallInfo = new PostCallEvent(onsetRx, onsetTx, event, signalLevel, wifiState, phoneId);
                currentCall.setPostCall(postCallInfo);
                // All three phases take their start extras in PRE mode; POST is used only when
                // finishCall builds the end extras.
                currentCall.getPostCall().setStartExtras(
                        EventBuilder
                                .buildReport(EventBuilder.EnvironmentMode.PRE, SystemStats.getCurrentTimeMillis
                                                (), location,
                                        Monitor.getLastLocation()));
                monitor.getListenerRegistry().unregister((CallStateListener) this);
                break;
        }

        // The phase is set only after its object exists, since the feeds read getPreCall or
        // getInCall once the state matches.
        currentCall.setCallState(phase);

        if (phase == CallPhase.PRECALL || phase == CallPhase.INCALL) {
            monitor.refreshDualSim();
        }
        // Starts the cell polling cycle at 100 ms.
        scheduleDelayed(100);
    }

    /**
     * Creates a snapshot of the subscription matching the given phone ID,
     * falling back to the default telephony source.
     *
     * @param phoneId phone ID
     * @return new snapshot
     */
    private CallSnapshot createSample(int phoneId) {
        long currentTimestamp = SystemStats.getElapsedRealtime();
        // The timestamp is converted with the current record's time base, so the record must exist
        // before the phase starts.
        long logTimeOnset = currentCall.toAbsoluteTime(currentTimestamp);
        boolean isRoaming = NetworkUtil.isSimRoaming();

        CallSnapshot event = null;
        TelephonySource telephonyApi = ServiceRegistry.getDataNetwork();
        // Uses whichever source (data, then voice) has getSubscriptionId() equal to phoneId,
        // otherwise the default telephony API.
        if (telephonyApi.getSubscriptionId() == phoneId) {
            event = new CallSnapshot(logTimeOnset, isRoaming, Monitor.getCellInfoFor(telephonyApi), this.location);
        } else {
            telephonyApi = ServiceRegistry.getVoiceNetwork();
            if (telephonyApi.getSubscriptionId() == phoneId) {
                event = new CallSnapshot(logTimeOnset, isRoaming, Monitor.getCellInfoFor(telephonyApi), this.location);
            } else {
                event = new CallSnapshot(logTimeOnset, isRoaming, Monitor.getCellInfoFor(ServiceRegistry
                        .getTelephonyApi()), this.location);
            }
        }

        return event;
    }

    /**
     * Stores the call details if enabled
     *
     * @param historyItem call to report
     */
    private void reportCallDetails(CallSessionRecord historyItem) {
        // Nothing is stored unless the permission module allows call reporting; the record is
        // written in full along with the recorder state.
        PermissionModule permissionModule = Monitor.getPermissionModule();
        if (permissionModule.isCalls()) {
            StringBuilder messageFormatter = new StringBuilder();
            historyItem.appendFull(messageFormatter, recorder.getState());
            monitor.storeMetadata(this.getTag(), messageFormatter.toString());
        }
    }

    /**
     * Stores the RIL trace at the onset, followed by the call's summary, under the same tag as the
     * full details.
     */
    private void reportCallStart(long logTimeOnset, CallSessionRecord call) {
        PermissionModule permissionModule = Monitor.getPermissionModule();
        if (permissionModule.isCalls()) {
            StringBuilder messageFormatter = new StringBuilder();
            recorder.appendTo(messageFormatter, logTimeOnset);
            call.appendTo(messageFormatter);
            monitor.storeMetadata(this.getTag(), messageFormatter.toString());
        }
    }

    /**
     * A redial delay of -1 means no redial was detected, and no event is sent. Otherwise the
     * previous value and the delay go out as CALL_DUR and CALL_TIMESPAN.
     */
    private void notifyRedialing(int lastNetworkTypeSec, int redialDelaySec) {
        Logger.logInfo("TAG_ON_REDIALING", "Call duration previous call: " + lastNetworkTypeSec + " " +
                "Timespan to previous call: " + redialDelaySec);
        if (redialDelaySec == -1) {
            Logger.logInfo("TAG_ON_REDIALING", "There was no redialing call. RETURN!");
            return;
        }
        Bundle data = new Bundle();

        data.putInt("CALL_DUR", lastNetworkTypeSec);
        data.putInt("CALL_TIMESPAN", redialDelaySec);

        TmEvent event = new TmEvent(TmEvent.EventType.REDIALING_EVENT, data);
        monitor.dispatchEvent(event);
    }

    /**
     * Clears call history
     */
    public void clearHistory() {
        if (callHistory != null) {
            callHistory.clear();
        }
    }

    /**
     * Copies and clears the list under callsLock, so each record is returned by one drain only;
     * the result is empty, never null.
     */
    public CallSessionRecord[] drainFinishedCalls() {
        synchronized (callsLock) {
            CallSessionRecord[] finishedArray = new CallSessionRecord[0];
            if (finishedCalls != null) {
                finishedArray = new CallSessionRecord[finishedCalls.size()];
                finishedArray = finishedCalls.toArray(finishedArray);
                finishedCalls.clear();
            }
            return finishedArray;
        }
    }

    private void notifyCallState(int elem) {
        // Indexes CallState by the TelephonyManager value: IDLE 0, RINGING 1, OFFHOOK 2. OFFHOOK
        // therefore maps to CALL_STATE_OFFHOOK.
        CallState state = CallState.values()[elem];

        TelemetryMonitor telemetryMonitor = Monitor.getMonitorComponent();
        if (telemetryMonitor != null && telemetryMonitor.getAutoTestManager() != null) {
            CallTicket ticket = CallGenerator.getLastCallInfo();
            CallEvent myEvent = new CallEvent(CallEvent.EventType.CALL_STATE_CHANGED,
                    SystemStats.getCurrentTimeMillis(), state.toString(), ticket);
            telemetryMonitor.getAutoTestManager().reportEvent(myEvent);
        }
    }

    /**
     * Reports the earliest secondary id as RIL connect and the earliest primary id as RIL alert,
     * each only when it is not -1, and only if an auto-test manager exists.
     */
    private void notifyRilTimes(IdListReport report) {
        if (report == null) {
            return;
        }

        TelemetryMonitor telemetryMonitor = Monitor.getMonitorComponent();
        if (telemetryMonitor != null && telemetryMonitor.getAutoTestManager() != null) {
            Long onsetTimestamp = report.minSecondaryId();
            Long ringTimestamp = report.minPrimaryId();

            AutoTestManager manager = telemetryMonitor.getAutoTestManager();
            CallTicket dummyCall = CallGenerator.getLastCallInfo();

            if (onsetTimestamp != -1) {
                CallEvent onsetEvent = new CallEvent(CallEvent.EventType.CALL_RIL_CONNECT, onsetTimestamp, dummyCall);
                manager.reportEvent(onsetEvent);
            }
            if (ringTimestamp != -1) {
                CallEvent ringEvent = new CallEvent(CallEvent.EventType.CALL_RIL_ALERT, ringTimestamp, dummyCall);
                manager.reportEvent(ringEvent);
            }
        }
    }

    /**
     * Writes current sampler state to string-builder
     *
     * @param sb target string-builder
     */
    public void dumpState(StringBuilder sb) {
        // The recorder's log is fetched before it is appended, so the dump includes the latest
        // trace.
        recorder.fetchLog();

        recorder.appendTo(sb, SystemStats.getCurrentTimeMillis());
        sampler.loadCallLog(false);

        sampler.appendTo(sb, null);
    }

    public void flushRecords() {
        recorder.start();
    }

    @Override
    public String getTag() {
        return "CaTv2";
    }

    @Override
    public String getVersion() {
        return "v{14}";
    }

    @Override
    public Dumpable getDumpable() {
        return null;
    }

    /**
     * The IMS handler exists only from Android R on; the IMS helpers below do nothing without it.
     */
    private void initImsHandler() {
        if (ServiceRegistry.getSdkVersion() >= android.os.Build.VERSION_CODES.R) {
            imsHandler = new ImsMonitor();
        }
    }

    private void beginImsSession() {
        if (imsHandler != null) {
            imsHandler.startMonitoring();
        }
    }

    /**
     * Stops and resets the handler, so the next call starts with empty IMS data.
     */
    private void endImsSession() {
        if (imsHandler != null) {
            imsHandler.stopMonitoring();
            imsHandler.reset();
        }
    }

    /**
     * Returns an empty object when there is no IMS handler.
     */
    private JsonBuilder createImsRecord() {
        JsonBuilder imsObj = new JsonBuilder();
        if (imsHandler != null) {
            imsHandler.writeTo(imsObj);
        }
        return imsObj;
    }

    enum CallPhase {
        /**
         * UNKNOWN marks a record with no phase started; onCallStateChanged replaces such a record
         * before it starts a phase.
         */
        UNKNOWN(-1),
        PRECALL(0),
        INCALL(1),
        POSTCALL(2),
        CLOSED(3);
        private final int code;

        CallPhase(int code) {
            this.code = code;
        }
    }

    /**
     * The declaration order must match the TelephonyManager call state values, because
     * notifyCallState uses them as indexes.
     */
    enum CallState {
        CALL_STATE_IDLE,
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK
    }
}

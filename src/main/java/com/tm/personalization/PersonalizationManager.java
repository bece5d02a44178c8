/*
 * Keeps the list of personalization states, persists it to preferences and reports each change
 * through an asynchronous upload. activate and replaceState put a state in the list and save at
 * once, while updateState, disable and handleSpecialCode change a state in place. Each of these
 * paths ends in sendUpdate, whose upload completion runs handleStateChange: it drops switched-off
 * states, saves the list and posts the result to the caller's listener on the main scheduler. load
 * rebuilds the list from the saved Base64 JSON through PersonalizationStateFactory.
 */
package com.tm.personalization;

import android.util.Base64;

import com.tm.async.Schedulers;
import com.tm.consent.DataCodec;
import com.tm.consent.NetPerformBootstrap;
import com.tm.diagnostics.HttpUtil;
import com.tm.diagnostics.NoOpListener;
import com.tm.diagnostics.ReportItem;
import com.tm.diagnostics.UploadConfig;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TelemetryMonitor;
import com.tm.prefs.PrefsKeys;
import com.ixvoza.netperform.NetPerformStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds at most one state per Type when changes go through replaceState, because it first removes
 * states of the same type.
 */
public class PersonalizationManager {
    private final List<PersonalizationState> states = new ArrayList<>();

    public PersonalizationManager() {
    }

    /**
     * Returns the first state of the given type, or null when none is held.
     */
    public PersonalizationState findState(PersonalizationState.Type type) {
        for (PersonalizationState state : states) {
            if (state.type == type) {
                return state;
            }
        }

        return null;
    }

    /**
     * Does nothing, and calls back nothing, when a state of this type is already held.
     */
    public void activate(PersonalizationState state, NetPerformStateListener listener) {
        if (!hasState(state.type)) {
            replaceState(state, listener);
        }
    }

    public void replaceState(PersonalizationState state, NetPerformStateListener listener) {
        // The list is saved before the upload and saved again when the upload completes.
        removeStates(state.type);
        states.add(state);

        save();
        sendUpdate(state, listener);
    }

    /**
     * Matches by equals, which compares type and timestamp, so only a state with the same
     * activation time counts. The passed object, not the stored match, is marked UPDATED and sent,
     * and the list is saved only when the upload completes. Returns false for null, for an unknown
     * type, or when no timestamp matches.
     */
    public boolean updateState(PersonalizationState state, NetPerformStateListener listener) {
        if (state == null || !hasState(state.type) || states.isEmpty()) {
            return false;
        }
        for (PersonalizationState s : states) {
            if (s.equals(state)) {
                state.state = PersonalizationState.State.UPDATED;
                sendUpdate(state, listener);
                return true;
            }
        }
        return false;
    }

    public void disable(PersonalizationState.Type type, boolean reset, NetPerformStateListener
            listener) {
        // The state stays in the list until the upload completes; handleStateChange then removes
        // it, clearing the random ids first when reset is true.
        applyState(type, PersonalizationState.State.OFF_MANUAL, reset, listener);
    }

    private void applyState(
            PersonalizationState.Type type,
            PersonalizationState.State toState,
            boolean resetPruids,
            NetPerformStateListener listener
    ) {
        // With no state of this type nothing is changed or sent, so the listener is never called.
        PersonalizationState mode = findState(type);

        if (mode != null) {
            mode.state = toState;
            mode.resultFlag = resetPruids;

            sendUpdate(mode, listener);
        }
    }

    private void removeStates(PersonalizationState.Type type) {
        for (Iterator<PersonalizationState> iterator = states.iterator(); iterator.hasNext(); ) {
            PersonalizationState state = iterator.next();

            if (state.type == type) {
                iterator.remove();
            }
        }
    }

    private void save() {
        try {
            JSONArray json = new JSONArray();

            for (PersonalizationState state : states) {
                json.put(state.toJson());
            }

            // The JSON text becomes bytes in the platform default charset, and load turns them
            // back into text the same way.
            final byte[] bytes = json.toString().getBytes();
            DataCodec.crc64Update(bytes, 0, bytes.length, -8526607216885045059L);

            PrefsKeys.setAnonModes(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public void load() {
        try {
            final String rawJson = PrefsKeys.getAnonModes();

            if (rawJson == null || rawJson.length() == 0) {
                return;
            }

            final byte[] bytes = Base64.decode(rawJson.getBytes(), Base64.NO_WRAP);
            DataCodec.crc64Update(bytes, 0, bytes.length, -8526607216885045059L);
            final JSONArray json = new JSONArray(new String(bytes));

            // The list is cleared only after the stored text has been decoded and parsed, so a
            // parse failure keeps the states already in memory.
            states.clear();

            if (json.length() > 0) {
                for (int i = 0; i < json.length(); ++i) {
                    // The factory returns null for entries whose type it does not know, and those
                    // entries are dropped.
                    PersonalizationState personalization = PersonalizationStateFactory.create
                            (json.getJSONObject(i));
                    if (personalization != null) {
                        states.add(personalization);
                    }
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    public boolean hasState(PersonalizationState.Type type) {
        return findState(type) != null;
    }

    /**
     * Writes dAM{ followed by e0, e1 and so on, each with that state's log string, then }. With no
     * states it writes dAM{state{0}}, 0 being the ordinal of OFF_MANUAL.
     */
    public void appendDetails(StringBuilder builder) {
        builder.append("dAM{");
        if (!states.isEmpty()) {
            for (int i = 0; i < states.size(); ++i) {
                builder.append("e");
                builder.append(i);
                builder.append(states.get(i).toLogString());
            }
        } else {
            builder.append("state{");
            builder.append(PersonalizationState.State.OFF_MANUAL.ordinal());
            builder.append("}");
        }
        builder.append("}");
    }

    private void sendUpdate(PersonalizationState state, NetPerformStateListener listener) {
        // The completion callback captures this state and listener, so handleStateChange acts on
        // this state object even if the list has changed in the meantime.
        NoOpListener noopListener = new NoOpListener() {
            @Override
            public void onComplete(ReportItem item) {
                handleStateChange(listener, state);
            }
        };
        // The telemetry monitor's debug info, when a monitor exists, is the text handed to
        // setUploadUrl; without a monitor that text is empty.
        final StringBuilder data = new StringBuilder(50000);
        final TelemetryMonitor monitor = Monitor.getMonitorComponent();

        if (monitor != null) {
            monitor.appendDebugInfo(data);
        }

        final UploadConfig config = new UploadConfig(noopListener)
                .setType(anonymisationFor(state.state))
                .setUploadUrl(data.toString())
                .setSendAsync(true)
                .setPriority(102)
                .setDestination(UploadConfig.Destination.DEFAULT);

        HttpUtil.sendAsync(config);
    }

    private void handleStateChange(
            NetPerformStateListener listener,
            PersonalizationState state
    ) {
        if (state.pendingData != null && state.pendingData.length() > 0) {
            state.pendingData = "";
        }

        // Switched-off states leave the list only here, after the upload completes, and the random
        // ids are cleared first when resultFlag is set.
        if (state.state == PersonalizationState.State.OFF_REMOTE || state.state == PersonalizationState.State.OFF_MANUAL) {
            if (state.resultFlag) {
                PrefsKeys.clearRandomIds();
            }

            removeStates(state.type);
        }

        save();

        if (listener != null) {
            dispatchCallback(listener, state);
        }
    }

    private void dispatchCallback(NetPerformStateListener listener, PersonalizationState response) {
        // The state is read here, before posting, so a later change to the object does not alter
        // which callback runs.
        final PersonalizationState.State completed = response.state;
        Schedulers.getMainScheduler().execute(() -> {
            PersonalizationManager.notifyListener(completed, listener);
        });
    }

    private static void notifyListener(PersonalizationState.State state, NetPerformStateListener listener) {
        switch (state) {
            case ON:
                NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.LIFECYCLE, "Personalization enabled");
                listener.onPersonalizedStarted();
                break;

            case OFF_MANUAL:
            case OFF_REMOTE:
                NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.LIFECYCLE, "Personalization disabled");
                listener.onPersonalizedStopped();
                break;

            case UPDATED:
                NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.LIFECYCLE, "Personalization updated");
                listener.onPersonalizationUpdated();
                break;

            default:
                break;
        }
    }

    /**
     * The mapping is inverse: a state switched ON asks for anonymisation off, both OFF states ask
     * for it on, and UPDATED asks for an update. Any other state falls back to anonymisation off.
     */
    private UploadConfig.UploadType anonymisationFor(PersonalizationState.State serviceState) {
        final UploadConfig.UploadType type;

        switch (serviceState) {
            case ON:
                type = UploadConfig.UploadType.ANONYMISATION_OFF;
                break;

            case OFF_MANUAL:
            case OFF_REMOTE:
                type = UploadConfig.UploadType.ANONYMISATION_ON;
                break;

            case UPDATED:
                type = UploadConfig.UploadType.ANONYMISATION_UPDATE;
                break;

            default:
                type = UploadConfig.UploadType.ANONYMISATION_OFF;
                break;
        }

        return type;
    }

    /**
     * Both codes switch the USER_ONLY state to OFF_REMOTE without a listener, so no callback is
     * made. The second code also sets resultFlag, so the random ids are cleared when the upload
     * completes. Any other value, or the absence of a USER_ONLY state, does nothing.
     */
    public void handleSpecialCode(long type) {
        if (type == 1992022801L) {
            applyState(PersonalizationState.Type.USER_ONLY, PersonalizationState.State.OFF_REMOTE, false, null);
        } else if (type == 1992022802L) {
            applyState(PersonalizationState.Type.USER_ONLY, PersonalizationState.State.OFF_REMOTE, true, null);
        }
    }

    public static boolean isSpecialCode(long type) {
        return type == 1992022801L
                || type == 1992022802L;
    }
}

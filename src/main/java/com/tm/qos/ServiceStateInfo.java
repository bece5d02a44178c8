/*
 * Captures one Android ServiceState and the time it was taken, plus extra fields read from the
 * state's toString text and, for the NR state, by reflection. It writes them as JSON through
 * writeTo. The ServiceState constructor does all the extraction once. With no state held, as after
 * the no-argument constructor, the getters fall back to -1, empty strings or false, and writeTo
 * writes nothing.
 */
package com.tm.qos;

import android.os.Build;
import android.telephony.ServiceState;

import com.tm.connectivity.SystemStats;
import com.tm.consent.KeyValueParser;
import com.tm.monitoring.Monitor;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;

import java.lang.reflect.Method;

public class ServiceStateInfo implements Reportable {
    private ServiceState serviceState;
    private Integer dataRegState;
    private Boolean carrierAggregation = false;
    private String voiceRoamingType = "";
    private String dataRoamingType = "";
    private Integer lteEarfcnRsrpBoost = -1;
    private Boolean bandwidthAggregated;
    long timestamp;
    /**
     * Stays UNKNOWN unless the ServiceState constructor detects otherwise.
     */
    NrState nrState = NrState.UNKNOWN;
    /**
     * Stays -1 unless API 28 or later supplies a channel number.
     */
    private int channelNumber = -1;

    /**
     * The numeric value is what writeTo emits as nrstate.
     */
    public enum NrState {
        UNKNOWN(-2),
        NONE(-1),
        RESTRICTED(1),
        NOT_RESTRICTED(2),
        CONNECTED(3);
        
        private final int value;

        NrState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps -1, 1, 2 and 3 to their constants; every other value, including UNKNOWN's own -2,
         * gives UNKNOWN.
         */
        public static NrState fromValue(int value) {
            if (value == -1) {
                return NONE;
            }
            if (value == 1) {
                return RESTRICTED;
            }
            if (value == 2) {
                return NOT_RESTRICTED;
            }
            if (value != 3) {
                return UNKNOWN;
            }
            return CONNECTED;
        }
    }

    public ServiceStateInfo() {
    }

    public ServiceStateInfo(ServiceState state) {
        this.timestamp = SystemStats.getCurrentTimeMillis();
        this.serviceState = state;
        this.nrState = detectNrState(state);
        if (Build.VERSION.SDK_INT >= 28) {
            this.channelNumber = state.getChannelNumber();
        }
        parseRegistrationState(state.toString());
        this.bandwidthAggregated = hasCellBandwidthAggregation(state);
    }

    /**
     * Holds a state whose code is -1, so sval reports -1 while val is still written as true.
     */
    public static ServiceStateInfo createEmpty() {
        ServiceState s = new ServiceState();
        s.setState(-1);
        return new ServiceStateInfo(s);
    }

    public ServiceState getServiceState() {
        return this.serviceState;
    }

    public boolean hasServiceState() {
        return this.serviceState != null;
    }

    public int getState() {
        return getStateOrDefault(-1);
    }

    /**
     * Returns defaultState only when no ServiceState is held; otherwise it returns the state's own
     * code.
     */
    public int getStateOrDefault(int defaultState) {
        ServiceState state = this.serviceState;
        if (state == null) {
            return defaultState;
        }
        return state.getState();
    }

    public String getOperatorNumeric() {
        ServiceState state = this.serviceState;
        return state == null ? "" : state.getOperatorNumeric();
    }

    public String getOperatorAlphaLong() {
        ServiceState state = this.serviceState;
        return state == null ? "" : state.getOperatorAlphaLong();
    }

    public boolean isManualSelection() {
        ServiceState state = this.serviceState;
        if (state == null) {
            return false;
        }
        return state.getIsManualSelection();
    }

    public boolean isRoaming() {
        ServiceState state = this.serviceState;
        if (state == null) {
            return false;
        }
        return state.getRoaming();
    }

    public NrState getNrState() {
        return this.nrState;
    }

    /**
     * Reads extra fields by key from the ServiceState text. Before API 29 the last four keys carry
     * an m prefix; mDataRegState is read the same way on every version.
     */
    private void parseRegistrationState(String serviceStateString) {
        this.dataRegState = KeyValueParser.parseInteger("mDataRegState", serviceStateString);
        if (Build.VERSION.SDK_INT < 29) {
            this.carrierAggregation = KeyValueParser.parseBoolean("mIsUsingCarrierAggregation", serviceStateString);
            this.voiceRoamingType = KeyValueParser.extractValue("mVoiceRoamingType", serviceStateString);
            this.dataRoamingType = KeyValueParser.extractValue("mDataRoamingType", serviceStateString);
            this.lteEarfcnRsrpBoost = KeyValueParser.parseInteger("mLteEarfcnRsrpBoost", serviceStateString);
            return;
        }
        this.carrierAggregation = KeyValueParser.parseBoolean("isUsingCarrierAggregation", serviceStateString);
        this.voiceRoamingType = KeyValueParser.extractValue("voiceRoamingType", serviceStateString);
        this.dataRoamingType = KeyValueParser.extractValue("dataRoamingType", serviceStateString);
        this.lteEarfcnRsrpBoost = KeyValueParser.parseInteger("LteEarfcnRsrpBoost", serviceStateString);
    }

    /**
     * True only on API 28 or later when more than one cell bandwidth is reported; earlier versions
     * give false, and caBw is still written.
     */
    static boolean hasCellBandwidthAggregation(ServiceState state) {
        return Build.VERSION.SDK_INT >= 28 && state.getCellBandwidths().length > 1;
    }

    @Override
    public void writeTo(JsonBuilder json) {
        // Writes nothing without a ServiceState; with one, val is always true, and each optional
        // field is skipped only when it is null.
        if (this.serviceState != null) {
            json.putInt("sval", getState()).putBoolean("val", hasServiceState()).putTimestamp("ts", this.timestamp).putString("on", getOperatorNumeric()).putString("oa", getOperatorAlphaLong()).putBoolean("ms", isManualSelection()).putBoolean("roa", isRoaming()).putInt("nrstate", this.nrState.getValue());
            Boolean usingCa = this.carrierAggregation;
            if (usingCa != null) {
                json.putBoolean("ca", usingCa.booleanValue());
            }
            Boolean bwAggregated = this.bandwidthAggregated;
            if (bwAggregated != null) {
                json.putBoolean("caBw", bwAggregated.booleanValue());
            }
            String voiceRoaming = this.voiceRoamingType;
            if (voiceRoaming != null) {
                json.putString("vroa", voiceRoaming);
            }
            String dataRoaming = this.dataRoamingType;
            if (dataRoaming != null) {
                json.putString("droa", dataRoaming);
            }
            Integer rsrpBoost = this.lteEarfcnRsrpBoost;
            if (rsrpBoost != null) {
                json.putInt("arfc", rsrpBoost.intValue());
            }
            // chan is always written, as -1 where unavailable.
            json.putInt("chan", this.channelNumber);
            ServiceState state = this.serviceState;
            if (state != null) {
                json.putString("toString", state.toString());
            }
        }
    }

    /**
     * Prefers an NR status obtained by reflection and falls back to markers in the toString text
     * only when none is found. Example: reflection returning 2 gives NOT_RESTRICTED whatever the
     * text says; no method found and text containing nsaState=5 gives CONNECTED; neither gives
     * UNKNOWN.
     */
    private NrState detectNrState(ServiceState ss) {
        int nrStateValue = NrState.UNKNOWN.getValue();
        try {
            // getDeclaredMethods searches only the runtime class itself, not inherited methods;
            // the first method with either name is invoked with no arguments.
            for (Method m : Class.forName(ss.getClass().getName()).getDeclaredMethods()) {
                if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
                    m.setAccessible(true);
                    Object result = m.invoke(ss, new Object[0]);
                    nrStateValue = ((Integer) result).intValue();
                    break;
                }
            }
        } catch (Exception e) {
            // A failed lookup, a failed call or a non-Integer result is logged and leaves the
            // value at UNKNOWN.
            Monitor.logError(e);
        }
        boolean hasNrIndicator = hasNrIndicator(ss.toString());
        // A value found by reflection wins even when the text contains a marker.
        if (nrStateValue != NrState.UNKNOWN.getValue() || !hasNrIndicator) {
            return NrState.fromValue(nrStateValue);
        }
        return NrState.CONNECTED;
    }

    /**
     * True if the text contains nrState=CONNECTED or nsaState=5, or contains both EnDc=true and 5G
     * Allocated=true.
     */
    static boolean hasNrIndicator(String serviceStateString) {
        boolean z = true;
        if (serviceStateString.contains("nrState=CONNECTED")) {
            return true;
        }
        if (serviceStateString.contains("nsaState=5")) {
            return true;
        }
        if (!serviceStateString.contains("EnDc=true") || !serviceStateString.contains("5G Allocated=true")) {
            z = false;
        }
        return z;
    }
}

package com.tm.monitoring.calllog;

import com.tm.consent.CellState;
import com.tm.radio.CellLocationInfo;
import com.tm.signal.cell.CellSignalInfo;
import com.tm.timeutil.DateUtil;

/**
 * The cell, roaming state and signal seen at one moment of a call phase.
 */
public class CallSnapshot {
    private final long timestamp;
    private final boolean roaming;
    private final CellLocationInfo cellInfo;
    private final CellSignalInfo signal;

    /**
     * Cell and signal may be null when they are not known, for example when cell info is
     * disabled.
     */
    public CallSnapshot(long timestamp, boolean roaming, CellLocationInfo cellInfo, CellSignalInfo signal) {
        this.timestamp = timestamp;
        this.roaming = roaming;
        this.cellInfo = cellInfo;
        this.signal = signal;
    }

    /**
     * Appends a lean human readable representation to given string-builder: the time, the cell
     * state in the form CellState writes it and the signal report.
     *
     * @param sb target string-builder
     */
    public void appendTo(StringBuilder sb) {
        sb.append("E{");
        sb.append("t{");
        sb.append(DateUtil.formatTimestamp(this.timestamp));
        sb.append("}");
        if (this.cellInfo != null) {
            CellState state = new CellState();
            state.update(this.cellInfo, this.roaming);
            sb.append("c{");
            sb.append(state);
            sb.append("}");
        }
        if (this.signal != null) {
            sb.append(this.signal.toReport());
        }
        sb.append("}");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CallSnapshot that = (CallSnapshot) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        if (roaming != that.roaming) {
            return false;
        }
        if (cellInfo != null ? !cellInfo.equals(that.cellInfo) : that.cellInfo != null) {
            return false;
        }
        return signal != null ? signal.equals(that.signal) : that.signal == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (roaming ? 1 : 0);
        result = 31 * result + (cellInfo != null ? cellInfo.hashCode() : 0);
        result = 31 * result + (signal != null ? signal.hashCode() : 0);
        return result;
    }
}

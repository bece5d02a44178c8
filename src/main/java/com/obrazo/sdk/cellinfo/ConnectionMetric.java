/*
 * Carries counters of video and page failures, call totals, and connection time split by 2g, 3g,
 * 4g, 5g and WiFi for a passive group and an active group, serialized by Gson under the annotated
 * keys. The fields are public ints, set either directly or through the chaining setters. reset()
 * stores the whole object as one row through DatabaseManager's connection-metric DAO when a
 * database is available. equals and hashCode defer first to BaseMetric and then take in all twenty
 * fields of this class, so two metrics match only when the inherited state and every counter
 * agree.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.DatabaseManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectionMetric extends BaseMetric {
    /**
     * Every counter is a public int that defaults to 0, so an object that was never filled
     * serializes zeros rather than leaving the keys out.
     */
    @SerializedName("videoFailsToStartTotal")
    @Expose
    public int videoFailsToStartTotal;
    @SerializedName("pageFailsToLoadTotal")
    @Expose
    public int pageFailsToLoadTotal;
    @SerializedName("callsTotal")
    @Expose
    public int callsTotal;
    @SerializedName("callsBlocksTotal")
    @Expose
    public int callsBlocksTotal;
    @SerializedName("callsDropsTotal")
    @Expose
    public int callsDropsTotal;
    @SerializedName("callSetUpTimeTotal")
    @Expose
    public int callSetUpTimeTotal;
    /**
     * The passive and active groups each hold one slot per 2g, 3g, 4g, 5g and WiFi, plus a
     * no-connection slot and a total. Nothing here computes the total from the other slots, so
     * whoever sets these values must keep them consistent.
     */
    @SerializedName("connectionTimePassive2g")
    @Expose
    public int connectionTimePassive2g;
    @SerializedName("connectionTimePassive3g")
    @Expose
    public int connectionTimePassive3g;
    @SerializedName("connectionTimePassive4g")
    @Expose
    public int connectionTimePassive4g;
    @SerializedName("connectionTimePassive5g")
    @Expose
    public int connectionTimePassive5g;
    @SerializedName("connectionTimePassiveWifi")
    @Expose
    public int connectionTimePassiveWifi;
    @SerializedName("noConnectionTimePassive")
    @Expose
    public int noConnectionTimePassive;
    @SerializedName("totalTimePassive")
    @Expose
    public int totalTimePassive;
    @SerializedName("connectionTimeActive2g")
    @Expose
    public int connectionTimeActive2g;
    @SerializedName("connectionTimeActive3g")
    @Expose
    public int connectionTimeActive3g;
    @SerializedName("connectionTimeActive4g")
    @Expose
    public int connectionTimeActive4g;
    @SerializedName("connectionTimeActive5g")
    @Expose
    public int connectionTimeActive5g;
    @SerializedName("connectionTimeActiveWifi")
    @Expose
    public int connectionTimeActiveWifi;
    @SerializedName("noConnectionTimeActive")
    @Expose
    public int noConnectionTimeActive;
    @SerializedName("totalTimeActive")
    @Expose
    public int totalTimeActive;

    public int getConnectionTimePassive3g() {
        return connectionTimePassive3g;
    }

    public int getConnectionTimePassive4g() {
        return connectionTimePassive4g;
    }

    public int getConnectionTimePassive5g() {
        return connectionTimePassive5g;
    }

    public int getConnectionTimePassiveWifi() {
        return connectionTimePassiveWifi;
    }

    public int getNoConnectionTimeActive() {
        return noConnectionTimeActive;
    }

    public int getNoConnectionTimePassive() {
        return noConnectionTimePassive;
    }

    public int getPageFailsToLoadTotal() {
        return pageFailsToLoadTotal;
    }

    public int getTotalTimeActive() {
        return totalTimeActive;
    }

    public int getTotalTimePassive() {
        return totalTimePassive;
    }

    public int getVideoFailsToStartTotal() {
        return videoFailsToStartTotal;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it can refuse to equal a
     * plain ConnectionMetric, which keeps the relation symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ConnectionMetric;
    }

    /**
     * Inserts this instance through connectionMetricDAO. Nothing in this method zeroes the
     * counters, so they keep their values after the call.
     */
    @Override
    public void reset() {
        // When DatabaseManager has no database, the method returns silently and the metric is not
        // stored. getDatabase is called again for the insert, so it must still return a database
        // at that point.
        if (DatabaseManager.getDatabase() == null) {
            return;
        }
        DatabaseManager.getDatabase().connectionMetricDAO().insert(this);
    }

    /**
     * Checks identity, type, the other side's canEqual and then BaseMetric's equals, in that
     * order, before comparing the twenty counters and returning false at the first unequal one.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ConnectionMetric)) return false;
        ConnectionMetric other = (ConnectionMetric) o;
        if (!other.canEqual(this)) return false;
        // super.equals receives the original argument, so BaseMetric compares the inherited fields
        // by its own rules before any counter here is looked at.
        if (!super.equals(o)) return false;
        if (this.getVideoFailsToStartTotal() != other.getVideoFailsToStartTotal())
            return false;
        if (this.getPageFailsToLoadTotal() != other.getPageFailsToLoadTotal())
            return false;
        if (this.getCallsTotal() != other.getCallsTotal()) return false;
        if (this.getCallsBlocksTotal() != other.getCallsBlocksTotal()) return false;
        if (this.getCallsDropsTotal() != other.getCallsDropsTotal()) return false;
        if (this.getCallSetUpTimeTotal() != other.getCallSetUpTimeTotal()) return false;
        if (this.getConnectionTimePassive2g() != other.getConnectionTimePassive2g())
            return false;
        if (this.getConnectionTimePassive3g() != other.getConnectionTimePassive3g())
            return false;
        if (this.getConnectionTimePassive4g() != other.getConnectionTimePassive4g())
            return false;
        if (this.getConnectionTimePassive5g() != other.getConnectionTimePassive5g())
            return false;
        if (this.getConnectionTimePassiveWifi() != other.getConnectionTimePassiveWifi())
            return false;
        if (this.getNoConnectionTimePassive() != other.getNoConnectionTimePassive())
            return false;
        if (this.getTotalTimePassive() != other.getTotalTimePassive()) return false;
        if (this.getConnectionTimeActive2g() != other.getConnectionTimeActive2g())
            return false;
        if (this.getConnectionTimeActive3g() != other.getConnectionTimeActive3g())
            return false;
        if (this.getConnectionTimeActive4g() != other.getConnectionTimeActive4g())
            return false;
        if (this.getConnectionTimeActive5g() != other.getConnectionTimeActive5g())
            return false;
        if (this.getConnectionTimeActiveWifi() != other.getConnectionTimeActiveWifi())
            return false;
        if (this.getNoConnectionTimeActive() != other.getNoConnectionTimeActive())
            return false;
        return this.getTotalTimeActive() == other.getTotalTimeActive();
    }

    /**
     * Returns this so setters chain, e.g. m.setConnectionTimePassive2g(5).setTotalTimePassive(9)
     * sets both values on the same object.
     */
    public ConnectionMetric setConnectionTimePassive2g(int connectionTimePassive2g) {
        this.connectionTimePassive2g = connectionTimePassive2g;
        return this;
    }

    public ConnectionMetric setConnectionTimePassive3g(int connectionTimePassive3g) {
        this.connectionTimePassive3g = connectionTimePassive3g;
        return this;
    }

    public ConnectionMetric setConnectionTimePassive4g(int connectionTimePassive4g) {
        this.connectionTimePassive4g = connectionTimePassive4g;
        return this;
    }

    /**
     * Seeds the result from BaseMetric's hashCode, then folds in each int counter in the same
     * order as equals using multiplier 59; int arithmetic wraps on overflow. Example: with a seed
     * of 0 and every counter 0 except videoFailsToStartTotal = 2, the first step gives 0*59+2 = 2,
     * and each later step multiplies by 59 and adds 0.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        result = result * PRIME + this.getVideoFailsToStartTotal();
        result = result * PRIME + this.getPageFailsToLoadTotal();
        result = result * PRIME + this.getCallsTotal();
        result = result * PRIME + this.getCallsBlocksTotal();
        result = result * PRIME + this.getCallsDropsTotal();
        result = result * PRIME + this.getCallSetUpTimeTotal();
        result = result * PRIME + this.getConnectionTimePassive2g();
        result = result * PRIME + this.getConnectionTimePassive3g();
        result = result * PRIME + this.getConnectionTimePassive4g();
        result = result * PRIME + this.getConnectionTimePassive5g();
        result = result * PRIME + this.getConnectionTimePassiveWifi();
        result = result * PRIME + this.getNoConnectionTimePassive();
        result = result * PRIME + this.getTotalTimePassive();
        result = result * PRIME + this.getConnectionTimeActive2g();
        result = result * PRIME + this.getConnectionTimeActive3g();
        result = result * PRIME + this.getConnectionTimeActive4g();
        result = result * PRIME + this.getConnectionTimeActive5g();
        result = result * PRIME + this.getConnectionTimeActiveWifi();
        result = result * PRIME + this.getNoConnectionTimeActive();
        result = result * PRIME + this.getTotalTimeActive();
        return result;
    }

    public ConnectionMetric setConnectionTimePassiveWifi(int connectionTimePassiveWifi) {
        this.connectionTimePassiveWifi = connectionTimePassiveWifi;
        return this;
    }

    public ConnectionMetric setNoConnectionTimePassive(int noConnectionTimePassive) {
        this.noConnectionTimePassive = noConnectionTimePassive;
        return this;
    }

    public ConnectionMetric setTotalTimePassive(int totalTimePassive) {
        this.totalTimePassive = totalTimePassive;
        return this;
    }

    public int getCallSetUpTimeTotal() {
        return callSetUpTimeTotal;
    }

    public int getCallsBlocksTotal() {
        return callsBlocksTotal;
    }

    public int getCallsDropsTotal() {
        return callsDropsTotal;
    }

    public int getCallsTotal() {
        return callsTotal;
    }

    /**
     * BaseMetric's toString text comes first, followed by every counter of this class by name, in
     * the same order as equals.
     */
    public String toString() {
        return "ConnectionMetric(super=" + super.toString() + ", videoFailsToStartTotal=" + this.getVideoFailsToStartTotal() + ", pageFailsToLoadTotal=" + this.getPageFailsToLoadTotal() + ", callsTotal=" + this.getCallsTotal() + ", callsBlocksTotal=" + this.getCallsBlocksTotal() + ", callsDropsTotal=" + this.getCallsDropsTotal() + ", callSetUpTimeTotal=" + this.getCallSetUpTimeTotal() + ", connectionTimePassive2g=" + this.getConnectionTimePassive2g() + ", connectionTimePassive3g=" + this.getConnectionTimePassive3g() + ", connectionTimePassive4g=" + this.getConnectionTimePassive4g() + ", connectionTimePassive5g=" + this.getConnectionTimePassive5g() + ", connectionTimePassiveWifi=" + this.getConnectionTimePassiveWifi() + ", noConnectionTimePassive=" + this.getNoConnectionTimePassive() + ", totalTimePassive=" + this.getTotalTimePassive() + ", connectionTimeActive2g=" + this.getConnectionTimeActive2g() + ", connectionTimeActive3g=" + this.getConnectionTimeActive3g() + ", connectionTimeActive4g=" + this.getConnectionTimeActive4g() + ", connectionTimeActive5g=" + this.getConnectionTimeActive5g() + ", connectionTimeActiveWifi=" + this.getConnectionTimeActiveWifi() + ", noConnectionTimeActive=" + this.getNoConnectionTimeActive() + ", totalTimeActive=" + this.getTotalTimeActive() + ")";
    }

    public int getConnectionTimeActive2g() {
        return connectionTimeActive2g;
    }

    public int getConnectionTimeActive3g() {
        return connectionTimeActive3g;
    }

    public int getConnectionTimeActive4g() {
        return connectionTimeActive4g;
    }

    public int getConnectionTimeActive5g() {
        return connectionTimeActive5g;
    }

    public int getConnectionTimeActiveWifi() {
        return connectionTimeActiveWifi;
    }

    public int getConnectionTimePassive2g() {
        return connectionTimePassive2g;
    }
}

/*
 * Holds one game server's ping summary (latency, ping and failure counts, and a running jitter
 * average) keyed by game name and server URL, plus the local flags isSent and isOffline.
 * updateJitter folds each new pair of latencies into jitter. reset() calls delete for the same
 * game and server and then inserts, while markOffline() inserts an extra offline row under
 * metricId 0. copy() and copyTo() duplicate the measurement values into another instance.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.DatabaseManager;
import com.obrazo.sdk.database.dao.GameInfoDao;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GameInfoMetric extends BaseMetric implements Cloneable {

    @Expose
    @SerializedName("serverName")
    public String serverName;
    @Expose
    @SerializedName("gameName")
    public String gameName;
    @Expose
    @SerializedName("serverUrl")
    public String serverUrl;
    /**
     * The numeric values are boxed Floats that start at 0f, so a new metric fails the latency > 0
     * and pingsCount > 0 tests in reset() and markOffline() until real values are set.
     */
    @Expose
    @SerializedName("latency")
    public Float latency = 0f;
    @Expose
    @SerializedName("pingsCount")
    public Float pingsCount = 0f;
    @Expose
    @SerializedName("failedMeasurementsCount")
    public Float failedMeasurementsCount = 0f;
    @Expose
    @SerializedName("jitter")
    public Float jitter = 0f;
    public boolean isSent = false;
    public boolean isOffline = false;

    public GameInfoMetric() {
        super();
    }

    /**
     * jitter keeps its 0f default here, and the inherited isSending is set to false.
     */
    public GameInfoMetric(String gameName, String serverUrl, String serverName, Float latency, Float pingsCount, Float failedMeasurementsCount) {
        super();

        this.serverName = serverName;
        this.gameName = gameName;
        this.serverUrl = serverUrl;
        this.latency = latency;
        this.pingsCount = pingsCount;
        this.failedMeasurementsCount = failedMeasurementsCount;
        this.isSending = false;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Copies this metric's values into the given one and returns it.
     */
    public GameInfoMetric copyTo(GameInfoMetric gameInfoMetric) {
        // The target is changed in place and returned. metricId and isSent are carried over, while
        // the target's jitter and isOffline keep whatever they held before.
        gameInfoMetric.serverName = this.serverName;
        gameInfoMetric.gameName = this.gameName;
        gameInfoMetric.serverUrl = this.serverUrl;
        gameInfoMetric.latency = this.latency;
        gameInfoMetric.pingsCount = this.pingsCount;
        gameInfoMetric.failedMeasurementsCount = this.failedMeasurementsCount;
        gameInfoMetric.isSent = this.isSent;
        gameInfoMetric.metricId = this.metricId;

        return gameInfoMetric;
    }

    /**
     * Updates jitter from the current and previous latency. When either value is 0, or latencyInt
     * is 999 or more, the sample is skipped and only a null jitter becomes 0f. Otherwise the
     * absolute difference replaces a null or zero jitter directly, or is averaged in with weight
     * pingsCount. pingsCount itself is not changed here.
     */
    public void updateJitter(int latencyInt, int lastLatency) {

        if (lastLatency == 0 || latencyInt == 0 || latencyInt >= 999) {
            if (this.jitter == null) {
                this.jitter = 0f;
            }
        } else {
            float currentJitter = Math.abs(latencyInt - lastLatency);

            // running average over the pings so far, rounded to two decimals
            if (this.jitter != null && this.jitter != 0f) {
                // For example, with pingsCount 2, jitter 1.5 and latencies 44 and 40, the result
                // is (2 × 1.5 + 4) / 3 = 2.333…, and the next line rounds it to 233 / 100f = 2.33.
                currentJitter = ( ((this.pingsCount * this.jitter) + currentJitter) / (this.pingsCount + 1) );
                currentJitter = Math.round((double) currentJitter * 100.0) / 100f;
            }

            jitter = currentJitter;
        }

        String message = "GET PING JITTER " + jitter;
    }

    @Override
    public void reset() {
        // Stores only a metric that has a game name, a server URL, and a positive latency and ping
        // count; otherwise it does nothing. delete runs before insert with the same game name and
        // server URL, so that a repeated reset() for one pair replaces the earlier row instead of
        // adding another, as far as that DAO method removes by those two values.
        if (this.serverUrl != null && this.gameName != null && this.latency > 0 && this.pingsCount > 0) {
            if (DatabaseManager.getDatabase() == null) {
                return;
            }
            GameInfoDao gameInfoDao = DatabaseManager.getDatabase().gameInfoDao();
            gameInfoDao.delete(gameName, serverUrl);
            gameInfoDao.insert(this);
        }
    }

    public GameInfoMetric setSent(boolean sent) {
        isSent = sent;
        return this;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof GameInfoMetric;
    }

    /**
     * Compares the boxed Floats with Float.equals, so 0f and -0f differ and NaN equals NaN; isSent
     * and isOffline also take part.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GameInfoMetric)) return false;
        final GameInfoMetric other = (GameInfoMetric) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$serverName = this.getServerName();
        final Object other$serverName = other.getServerName();
        if (this$serverName == null ? other$serverName != null : !this$serverName.equals(other$serverName))
            return false;
        final Object this$gameName = this.getGameName();
        final Object other$gameName = other.getGameName();
        if (this$gameName == null ? other$gameName != null : !this$gameName.equals(other$gameName))
            return false;
        final Object this$serverUrl = this.getServerUrl();
        final Object other$serverUrl = other.getServerUrl();
        if (this$serverUrl == null ? other$serverUrl != null : !this$serverUrl.equals(other$serverUrl))
            return false;
        final Object this$latency = this.getLatency();
        final Object other$latency = other.getLatency();
        if (this$latency == null ? other$latency != null : !this$latency.equals(other$latency))
            return false;
        final Object this$pingsCount = this.getPingsCount();
        final Object other$pingsCount = other.getPingsCount();
        if (this$pingsCount == null ? other$pingsCount != null : !this$pingsCount.equals(other$pingsCount))
            return false;
        final Object this$failedMeasurementsCount = this.getFailedMeasurementsCount();
        final Object other$failedMeasurementsCount = other.getFailedMeasurementsCount();
        if (this$failedMeasurementsCount == null ? other$failedMeasurementsCount != null : !this$failedMeasurementsCount.equals(other$failedMeasurementsCount))
            return false;
        final Object this$jitter = this.getJitter();
        final Object other$jitter = other.getJitter();
        if (this$jitter == null ? other$jitter != null : !this$jitter.equals(other$jitter))
            return false;
        if (this.isSent() != other.isSent()) return false;
        if (this.isOffline() != other.isOffline()) return false;
        return true;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        final Object $serverName = this.getServerName();
        result = result * PRIME + ($serverName == null ? 43 : $serverName.hashCode());
        final Object $gameName = this.getGameName();
        result = result * PRIME + ($gameName == null ? 43 : $gameName.hashCode());
        final Object $serverUrl = this.getServerUrl();
        result = result * PRIME + ($serverUrl == null ? 43 : $serverUrl.hashCode());
        final Object $latency = this.getLatency();
        result = result * PRIME + ($latency == null ? 43 : $latency.hashCode());
        final Object $pingsCount = this.getPingsCount();
        result = result * PRIME + ($pingsCount == null ? 43 : $pingsCount.hashCode());
        final Object $failedMeasurementsCount = this.getFailedMeasurementsCount();
        result = result * PRIME + ($failedMeasurementsCount == null ? 43 : $failedMeasurementsCount.hashCode());
        final Object $jitter = this.getJitter();
        result = result * PRIME + ($jitter == null ? 43 : $jitter.hashCode());
        result = result * PRIME + (this.isSent() ? 79 : 97);
        result = result * PRIME + (this.isOffline() ? 79 : 97);
        return result;
    }

    /**
     * Builds a new instance through the six-argument constructor and then copies jitter. isSent
     * and isOffline start false in the copy, so equals returns false against an original where
     * either flag is true.
     */
    public GameInfoMetric copy() {

        GameInfoMetric clone = new GameInfoMetric(this.gameName, this.serverUrl, this.serverName, this.latency, this.pingsCount, this.failedMeasurementsCount);
        clone.jitter = this.jitter;

        return clone;
    }

    public Float getFailedMeasurementsCount() {
        return failedMeasurementsCount;
    }

    public String getGameName() {
        return gameName;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public boolean isSent() {
        return isSent;
    }

    public Float getJitter() {
        return jitter;
    }

    public Float getLatency() {
        return latency;
    }

    public Float getPingsCount() {
        return pingsCount;
    }

    /**
     * Unlike reset(), nothing is deleted first: the object is flagged offline, metricId is set to
     * 0 and the object is inserted as an additional row. Both changes happen before the database
     * check, so they remain even when the database is unavailable.
     */
    public void markOffline() {
        if (this.latency > 0 && this.pingsCount > 0) {
            this.isOffline = true;
            this.metricId = 0;
            if (DatabaseManager.getDatabase() == null) {
                return;
            }
            GameInfoDao gameInfoDao = DatabaseManager.getDatabase().gameInfoDao();
            gameInfoDao.insert(this);
        }
    }

    public String getServerName() {
        return serverName;
    }

    public String toString() {
        return "GameInfoMetric(super=" + super.toString() + ", serverName=" + this.getServerName() + ", gameName=" + this.getGameName() + ", serverUrl=" + this.getServerUrl() + ", latency=" + this.getLatency() + ", pingsCount=" + this.getPingsCount() + ", failedMeasurementsCount=" + this.getFailedMeasurementsCount() + ", jitter=" + this.getJitter() + ", isSent=" + this.isSent() + ", isOffline=" + this.isOffline() + ")";
    }

}

/*
 * Holds one video playback measurement on top of the fields it inherits from BaseMetric. It
 * records start-up and rebuffering timings, failure flags, time spent at each resolution from 144p
 * to 2160p, access technology at start and end, and byte counts. Every field declared here carries
 * Gson @SerializedName and @Expose with a JSON key equal to the field name. Callers fill the
 * object through setters that return this, so calls can be chained, and then call reset(), which
 * defaults the three access technology strings to UNKNOWN and passes the object to the database's
 * video metric DAO. equals, hashCode and toString cover the inherited state through super and
 * every field declared here.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.AccessTechnology;
import com.obrazo.sdk.database.DatabaseManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoMetric extends BaseMetric {
    @SerializedName("videoSource")
    @Expose
    public String videoSource;

    @SerializedName("fileUrl")
    @Expose
    public String fileUrl;

    @SerializedName("videoInitialBufferingTime")
    @Expose
    public long videoInitialBufferingTime;

    @SerializedName("videoRebufferingTime")
    @Expose
    public long videoRebufferingTime;

    @SerializedName("videoRebufferingCount")
    @Expose
    public int videoRebufferingCount;

    /**
     * The JSON key keeps the "is" prefix, while the setter drops it (setVideoFailsToStart) and the
     * getter keeps it (getIsVideoFailsToStart).
     */
    @SerializedName("isVideoFailsToStart")
    @Expose
    public boolean isVideoFailsToStart;

    @SerializedName("videoTimeToStart")
    @Expose
    public long videoTimeToStart;

    @SerializedName("inStreamFailure")
    @Expose
    public boolean inStreamFailure;

    @SerializedName("videoLength")
    @Expose
    public int videoLength;

    /**
     * The eight per-resolution times are separate fields and JSON keys; no total across them is
     * kept or checked here, so callers must fill each bucket themselves.
     */
    @SerializedName("videoQualityTime144p")
    @Expose
    public long videoQualityTime144p;

    @SerializedName("videoQualityTime240p")
    @Expose
    public long videoQualityTime240p;

    @SerializedName("videoQualityTime360p")
    @Expose
    public long videoQualityTime360p;

    @SerializedName("videoQualityTime480p")
    @Expose
    public long videoQualityTime480p;

    @SerializedName("videoQualityTime720p")
    @Expose
    public long videoQualityTime720p;

    @SerializedName("videoQualityTime1080p")
    @Expose
    public long videoQualityTime1080p;

    @SerializedName("videoQualityTime1440p")
    @Expose
    public long videoQualityTime1440p;

    @SerializedName("videoQualityTime2160p")
    @Expose
    public long videoQualityTime2160p;

    /**
     * accessTechStart and accessTechEnd are free-form strings; reset() replaces a null with
     * AccessTechnology.UNKNOWN.toString() but keeps any other value, including an empty string.
     */
    @SerializedName("accessTechStart")
    @Expose
    public String accessTechStart;

    @SerializedName("accessTechEnd")
    @Expose
    public String accessTechEnd;

    /**
     * accessTechNumChanges is only stored, compared and hashed here; nothing in this class derives
     * it from accessTechStart or accessTechEnd.
     */
    @SerializedName("accessTechNumChanges")
    @Expose
    public int accessTechNumChanges;

    @SerializedName("bytesSent")
    @Expose
    public long bytesSent;

    @SerializedName("bytesReceived")
    @Expose
    public long bytesReceived;

    /**
     * Setters return this so that values can be set in one chained expression before reset() is
     * called.
     */
    public VideoMetric setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    public long getVideoQualityTime1080p() {
        return videoQualityTime1080p;
    }

    public VideoMetric setVideoSource(String videoSource) {
        this.videoSource = videoSource;
        return this;
    }

    public long getVideoQualityTime1440p() {
        return videoQualityTime1440p;
    }

    public long getVideoQualityTime144p() {
        return videoQualityTime144p;
    }

    public long getVideoQualityTime2160p() {
        return videoQualityTime2160p;
    }

    public long getVideoQualityTime240p() {
        return videoQualityTime240p;
    }

    public long getVideoQualityTime360p() {
        return videoQualityTime360p;
    }

    public long getVideoQualityTime480p() {
        return videoQualityTime480p;
    }

    public long getVideoQualityTime720p() {
        return videoQualityTime720p;
    }

    public int getVideoRebufferingCount() {
        return videoRebufferingCount;
    }

    public long getVideoRebufferingTime() {
        return videoRebufferingTime;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public long getVideoTimeToStart() {
        return videoTimeToStart;
    }

    /**
     * Part of the equals contract: equals asks the other object whether it accepts this one. A
     * subclass that overrides canEqual to require its own type therefore makes a.equals(b) and
     * b.equals(a) give the same answer.
     */
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof VideoMetric;
    }

    // Fills missing access technology values and stores the metric in the database
    @Override
    public void reset() {
        // accessTechnology and setAccessTechnology are inherited from BaseMetric. The three null
        // checks run before the insert, so the object passed to the DAO never has null in these
        // three fields.
        if (accessTechnology == null) {
            setAccessTechnology(AccessTechnology.UNKNOWN.toString());
        }

        if (accessTechStart == null) {
            setAccessTechStart(AccessTechnology.UNKNOWN.toString());
        }

        if (accessTechEnd == null) {
            setAccessTechEnd(AccessTechnology.UNKNOWN.toString());
        }

        // With no database available, the UNKNOWN defaults are still written into this object but
        // nothing is inserted and no error is raised, so the call gives the caller no sign that
        // nothing was stored.
        if (DatabaseManager.getDatabase() == null) {
            return;
        }
        
        // The object itself, with its defaults filled in, is what the DAO receives.
        DatabaseManager.getDatabase().videoMetricDao().insert(this);
    }

    public VideoMetric setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
        return this;
    }

    public VideoMetric setInStreamFailure(boolean inStreamFailure) {
        this.inStreamFailure = inStreamFailure;
        return this;
    }

    public VideoMetric setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
        return this;
    }

    /**
     * Writes the isVideoFailsToStart field, whose name keeps the "is" prefix that this setter's
     * name drops.
     */
    public VideoMetric setVideoFailsToStart(boolean videoFailsToStart) {
        isVideoFailsToStart = videoFailsToStart;
        return this;
    }

    public VideoMetric setVideoInitialBufferingTime(long videoInitialBufferingTime) {
        this.videoInitialBufferingTime = videoInitialBufferingTime;
        return this;
    }

    public VideoMetric setVideoQualityTime1080p(long videoQualityTime1080p) {
        this.videoQualityTime1080p = videoQualityTime1080p;
        return this;
    }

    /**
     * Checks run in a fixed order: same reference, then type, then the other side's canEqual, then
     * the inherited fields via super.equals, then each field declared here. The first mismatch
     * returns false, and primitives are compared by value.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VideoMetric)) return false;
        VideoMetric other = (VideoMetric)o;
        if (!other.canEqual((Object)this)) return false;
        if (!super.equals(o)) return false;
        // Null-safe string comparison: two nulls count as equal, exactly one null counts as
        // unequal, otherwise String.equals decides.
        Object this$videoSource = this.getVideoSource(), other$videoSource = other.getVideoSource();
        if (this$videoSource == null ? other$videoSource != null : !this$videoSource.equals(other$videoSource)) return false;
        Object this$fileUrl = this.getFileUrl(), other$fileUrl = other.getFileUrl();
        if (this$fileUrl == null ? other$fileUrl != null : !this$fileUrl.equals(other$fileUrl)) return false;
        if (this.getVideoInitialBufferingTime() != other.getVideoInitialBufferingTime()) return false;
        if (this.getVideoRebufferingTime() != other.getVideoRebufferingTime()) return false;
        if (this.getVideoRebufferingCount() != other.getVideoRebufferingCount()) return false;
        if (this.getIsVideoFailsToStart() != other.getIsVideoFailsToStart()) return false;
        if (this.getVideoTimeToStart() != other.getVideoTimeToStart()) return false;
        if (this.isInStreamFailure() != other.isInStreamFailure()) return false;
        if (this.getVideoLength() != other.getVideoLength()) return false;
        if (this.getVideoQualityTime144p() != other.getVideoQualityTime144p()) return false;
        if (this.getVideoQualityTime240p() != other.getVideoQualityTime240p()) return false;
        if (this.getVideoQualityTime360p() != other.getVideoQualityTime360p()) return false;
        if (this.getVideoQualityTime480p() != other.getVideoQualityTime480p()) return false;
        if (this.getVideoQualityTime720p() != other.getVideoQualityTime720p()) return false;
        if (this.getVideoQualityTime1080p() != other.getVideoQualityTime1080p()) return false;
        if (this.getVideoQualityTime1440p() != other.getVideoQualityTime1440p()) return false;
        if (this.getVideoQualityTime2160p() != other.getVideoQualityTime2160p()) return false;
        Object this$accessTechStart = this.getAccessTechStart(), other$accessTechStart = other.getAccessTechStart();
        if (this$accessTechStart == null ? other$accessTechStart != null : !this$accessTechStart.equals(other$accessTechStart)) return false;
        Object this$accessTechEnd = this.getAccessTechEnd(), other$accessTechEnd = other.getAccessTechEnd();
        if (this$accessTechEnd == null ? other$accessTechEnd != null : !this$accessTechEnd.equals(other$accessTechEnd)) return false;
        if (this.getAccessTechNumChanges() != other.getAccessTechNumChanges()) return false;
        if (this.getBytesSent() != other.getBytesSent()) return false;
        return this.getBytesReceived() == other.getBytesReceived();
    }

    public VideoMetric setAccessTechNumChanges(int accessTechNumChanges) {
        this.accessTechNumChanges = accessTechNumChanges;
        return this;
    }

    public VideoMetric setVideoQualityTime1440p(long videoQualityTime1440p) {
        this.videoQualityTime1440p = videoQualityTime1440p;
        return this;
    }

    public VideoMetric setVideoLength(int videoLength) {
        this.videoLength = videoLength;
        return this;
    }

    public VideoMetric setVideoQualityTime144p(long videoQualityTime144p) {
        this.videoQualityTime144p = videoQualityTime144p;
        return this;
    }

    public VideoMetric setVideoRebufferingCount(int videoRebufferingCount) {
        this.videoRebufferingCount = videoRebufferingCount;
        return this;
    }

    public VideoMetric setVideoQualityTime2160p(long videoQualityTime2160p) {
        this.videoQualityTime2160p = videoQualityTime2160p;
        return this;
    }

    /**
     * Uses the same fields as equals, so equal objects get equal codes. The hash starts from
     * super.hashCode(), and for each field the running result is multiplied by 59 and the field's
     * code is added, with int overflow wrapping silently.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object $videoSource = this.getVideoSource();
        // A null string contributes the constant 43, matching equals, where two nulls are equal.
        result = result * PRIME + ($videoSource == null ? 43 : $videoSource.hashCode());
        Object $fileUrl = this.getFileUrl();
        result = result * PRIME + ($fileUrl == null ? 43 : $fileUrl.hashCode());
        long $videoInitialBufferingTime = this.getVideoInitialBufferingTime();
        // A long is folded to an int by XORing its high half into its low half. For 5000 the high
        // half is 0, so it contributes 5000; for 4294967297 (2^32 + 1), (x >>> 32) is 1, x ^ 1 is
        // 4294967296, and the int cast keeps the low 32 bits, giving 0.
        result = result * PRIME + (int) ($videoInitialBufferingTime >>> 32 ^ $videoInitialBufferingTime);
        long $videoRebufferingTime = this.getVideoRebufferingTime();
        result = result * PRIME + (int) ($videoRebufferingTime >>> 32 ^ $videoRebufferingTime);
        // int fields are added directly without folding.
        result = result * PRIME + this.getVideoRebufferingCount();
        // A boolean contributes 79 when true and 97 when false, rather than 1 or 0.
        result = result * PRIME + (this.getIsVideoFailsToStart() ? 79 : 97);
        long $videoTimeToStart = this.getVideoTimeToStart();
        result = result * PRIME + (int) ($videoTimeToStart >>> 32 ^ $videoTimeToStart);
        result = result * PRIME + (this.isInStreamFailure() ? 79 : 97);
        result = result * PRIME + this.getVideoLength();
        long $videoQualityTime144p = this.getVideoQualityTime144p();
        result = result * PRIME + (int) ($videoQualityTime144p >>> 32 ^ $videoQualityTime144p);
        long $videoQualityTime240p = this.getVideoQualityTime240p();
        result = result * PRIME + (int) ($videoQualityTime240p >>> 32 ^ $videoQualityTime240p);
        long $videoQualityTime360p = this.getVideoQualityTime360p();
        result = result * PRIME + (int) ($videoQualityTime360p >>> 32 ^ $videoQualityTime360p);
        long $videoQualityTime480p = this.getVideoQualityTime480p();
        result = result * PRIME + (int) ($videoQualityTime480p >>> 32 ^ $videoQualityTime480p);
        long $videoQualityTime720p = this.getVideoQualityTime720p();
        result = result * PRIME + (int) ($videoQualityTime720p >>> 32 ^ $videoQualityTime720p);
        long $videoQualityTime1080p = this.getVideoQualityTime1080p();
        result = result * PRIME + (int) ($videoQualityTime1080p >>> 32 ^ $videoQualityTime1080p);
        long $videoQualityTime1440p = this.getVideoQualityTime1440p();
        result = result * PRIME + (int) ($videoQualityTime1440p >>> 32 ^ $videoQualityTime1440p);
        long $videoQualityTime2160p = this.getVideoQualityTime2160p();
        result = result * PRIME + (int) ($videoQualityTime2160p >>> 32 ^ $videoQualityTime2160p);
        Object $accessTechStart = this.getAccessTechStart();
        result = result * PRIME + ($accessTechStart == null ? 43 : $accessTechStart.hashCode());
        Object $accessTechEnd = this.getAccessTechEnd();
        result = result * PRIME + ($accessTechEnd == null ? 43 : $accessTechEnd.hashCode());
        result = result * PRIME + this.getAccessTechNumChanges();
        long $bytesSent = this.getBytesSent();
        result = result * PRIME + (int) ($bytesSent >>> 32 ^ $bytesSent);
        long $bytesReceived = this.getBytesReceived();
        result = result * PRIME + (int) ($bytesReceived >>> 32 ^ $bytesReceived);
        return result;
    }

    public VideoMetric setVideoQualityTime240p(long videoQualityTime240p) {
        this.videoQualityTime240p = videoQualityTime240p;
        return this;
    }

    public VideoMetric setVideoQualityTime360p(long videoQualityTime360p) {
        this.videoQualityTime360p = videoQualityTime360p;
        return this;
    }

    public VideoMetric setVideoQualityTime480p(long videoQualityTime480p) {
        this.videoQualityTime480p = videoQualityTime480p;
        return this;
    }

    public VideoMetric setVideoQualityTime720p(long videoQualityTime720p) {
        this.videoQualityTime720p = videoQualityTime720p;
        return this;
    }

    public VideoMetric setVideoRebufferingTime(long videoRebufferingTime) {
        this.videoRebufferingTime = videoRebufferingTime;
        return this;
    }

    public VideoMetric setVideoTimeToStart(long videoTimeToStart) {
        this.videoTimeToStart = videoTimeToStart;
        return this;
    }

    public String getAccessTechEnd() {
        return accessTechEnd;
    }

    public int getAccessTechNumChanges() {
        return accessTechNumChanges;
    }

    public String getAccessTechStart() {
        return accessTechStart;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * Includes super.toString() first, then every field declared here in declaration order, with
     * nulls printed as "null".
     */
    @Override
    public String toString() {
        return "VideoMetric(super=" + super.toString() + ", videoSource=" + this.getVideoSource() + ", fileUrl=" + this.getFileUrl() + ", videoInitialBufferingTime=" + this.getVideoInitialBufferingTime() + ", videoRebufferingTime=" + this.getVideoRebufferingTime() + ", videoRebufferingCount=" + this.getVideoRebufferingCount() + ", isVideoFailsToStart=" + this.getIsVideoFailsToStart() + ", videoTimeToStart=" + this.getVideoTimeToStart() + ", inStreamFailure=" + this.isInStreamFailure() + ", videoLength=" + this.getVideoLength() + ", videoQualityTime144p=" + this.getVideoQualityTime144p() + ", videoQualityTime240p=" + this.getVideoQualityTime240p() + ", videoQualityTime360p=" + this.getVideoQualityTime360p() + ", videoQualityTime480p=" + this.getVideoQualityTime480p() + ", videoQualityTime720p=" + this.getVideoQualityTime720p() + ", videoQualityTime1080p=" + this.getVideoQualityTime1080p() + ", videoQualityTime1440p=" + this.getVideoQualityTime1440p() + ", videoQualityTime2160p=" + this.getVideoQualityTime2160p() + ", accessTechStart=" + this.getAccessTechStart() + ", accessTechEnd=" + this.getAccessTechEnd() + ", accessTechNumChanges=" + this.getAccessTechNumChanges() + ", bytesSent=" + this.getBytesSent() + ", bytesReceived=" + this.getBytesReceived() + ")";
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * The two boolean getters are named differently: isInStreamFailure uses the "is" form, while
     * getIsVideoFailsToStart uses "get" plus the field name.
     */
    public boolean isInStreamFailure() {
        return inStreamFailure;
    }

    public boolean getIsVideoFailsToStart() {
        return isVideoFailsToStart;
    }

    public VideoMetric setAccessTechEnd(String accessTechEnd) {
        this.accessTechEnd = accessTechEnd;
        return this;
    }

    public long getVideoInitialBufferingTime() {
        return videoInitialBufferingTime;
    }

    public VideoMetric setAccessTechStart(String accessTechStart) {
        this.accessTechStart = accessTechStart;
        return this;
    }

    public int getVideoLength() {
        return videoLength;
    }
}

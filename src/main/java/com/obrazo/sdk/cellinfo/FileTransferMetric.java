/*
 * Holds the measurements of one file download and upload test on top of the shared fields of
 * BaseMetric: timings, byte counts, outcome flags and the access technology seen at the start and
 * end of each direction. Callers fill it through fluent setters that return this, or through the
 * public fields where no setter exists. reset() then replaces any access-technology string that is
 * still null with AccessTechnology.UNKNOWN and inserts the object through the file-transfer DAO.
 * equals, hashCode and toString each cover all twenty fields declared here, after delegating to
 * BaseMetric.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.AccessTechnology;
import com.obrazo.sdk.database.DatabaseManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Extends BaseMetric, whose shared fields are compared and hashed first through super.equals and
 * super.hashCode, so two transfers with identical values here still differ if their base data
 * does.
 */
public class FileTransferMetric extends BaseMetric {

    @Expose
    @SerializedName("serverIdFileLoad")
    public String serverIdFileLoad;
    /**
     * downLoadFileTime and upLoadFileTime are plain longs with no unit fixed by this class, and
     * they stay 0 when never set.
     */
    @Expose
    @SerializedName("downLoadFileTime")
    public long downLoadFileTime;
    @Expose
    @SerializedName("upLoadFileTime")
    public long upLoadFileTime;
    @Expose
    @SerializedName("isFileDownLoaded")
    public boolean isFileDownLoaded;
    @Expose
    @SerializedName("isFileUpLoaded")
    public boolean isFileUpLoaded;
    /**
     * latency is an int while the other times are long; in hashCode it is added as is rather than
     * folded from 64 bits.
     */
    @Expose
    @SerializedName("latency")
    public int latency;

    @Expose
    @SerializedName("fileSize")
    public long fileSize;

    @Expose
    @SerializedName("downloadFirstByteTime")
    public long downloadFirstByteTime;

    /**
     * reset() replaces a null here with the string form of AccessTechnology.UNKNOWN, so a row
     * stored by reset() holds no null in this field.
     */
    @Expose
    @SerializedName("downloadAccessTechStart")
    public String downloadAccessTechStart;

    @Expose
    @SerializedName("downloadAccessTechEnd")
    public String downloadAccessTechEnd;

    /**
     * Number of access-technology changes during the download; nothing in this class bounds it,
     * and equals and hashCode use it like the other int fields.
     */
    @Expose
    @SerializedName("downloadAccessTechNumChanges")
    public int downloadAccessTechNumChanges;

    @Expose
    @SerializedName("uploadFirstByteTime")
    public long uploadFirstByteTime;

    /**
     * The upload start and end values mirror the download pair above and get the same UNKNOWN
     * default in reset().
     */
    @Expose
    @SerializedName("uploadAccessTechStart")
    public String uploadAccessTechStart;

    @Expose
    @SerializedName("uploadAccessTechEnd")
    public String uploadAccessTechEnd;

    /**
     * uploadAccessTechNumChanges has no fluent setter in this class, unlike its download
     * counterpart, so it is assigned through the public field.
     */
    @Expose
    @SerializedName("uploadAccessTechNumChanges")
    public int uploadAccessTechNumChanges;

    @Expose
    @SerializedName("bytesSent")
    public long bytesSent;

    @Expose
    @SerializedName("bytesReceived")
    public long bytesReceived;

    /**
     * dnsLookupTime, tcpConnectTime, tlsSetupTime and fileSize also have no fluent setter here and
     * are written through the public fields.
     */
    @Expose
    @SerializedName("dnsLookupTime")
    public long dnsLookupTime;

    @Expose
    @SerializedName("tcpConnectTime")
    public long tcpConnectTime;

    @Expose
    @SerializedName("tlsSetupTime")
    public long tlsSetupTime;

    /**
     * Fluent setter that returns this so that calls can be chained, as in new
     * FileTransferMetric().setServerIdFileLoad(id).setLatency(40).
     */
    public FileTransferMetric setServerIdFileLoad(String serverIdFileLoad) {
        this.serverIdFileLoad = serverIdFileLoad;
        return this;
    }

    public boolean isFileUpLoaded() {
        return isFileUpLoaded;
    }

    public FileTransferMetric setUploadAccessTechEnd(String uploadAccessTechEnd) {
        this.uploadAccessTechEnd = uploadAccessTechEnd;
        return this;
    }

    public int getLatency() {
        return latency;
    }

    public FileTransferMetric setUploadAccessTechStart(String uploadAccessTechStart) {
        this.uploadAccessTechStart = uploadAccessTechStart;
        return this;
    }

    /**
     * Nothing is cleared here. Each null access-technology string, including the inherited
     * accessTechnology, is set to AccessTechnology.UNKNOWN's toString, and fields that already
     * hold a value keep it. The object is then inserted as a row.
     */
    @Override
    public void reset() {
        // The defaults are applied before the database check, so they remain on the object even
        // when nothing is stored.
        if (this.accessTechnology == null) {
            this.setAccessTechnology(AccessTechnology.UNKNOWN.toString());
        }

        if (this.uploadAccessTechStart == null) {
            this.setUploadAccessTechStart(AccessTechnology.UNKNOWN.toString());
        }

        if (this.uploadAccessTechEnd == null) {
            this.setUploadAccessTechEnd(AccessTechnology.UNKNOWN.toString());
        }

        if (this.downloadAccessTechStart == null) {
            this.setDownloadAccessTechStart(AccessTechnology.UNKNOWN.toString());
        }

        if (this.downloadAccessTechEnd == null) {
            this.setDownloadAccessTechEnd(AccessTechnology.UNKNOWN.toString());
        }

        // With no database available the method returns without storing anything, and the caller
        // gets no error or return value to tell it so.
        if (DatabaseManager.getDatabase() == null) {
            return;
        }
        
        // Inserts this object, with the defaults just applied, through the DAO that getDatabase()
        // returns.
        DatabaseManager.getDatabase().fileTransferMetricDao().insert(this);
    }

    public FileTransferMetric setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
        return this;
    }

    public FileTransferMetric setFileDownLoaded(boolean fileDownLoaded) {
        isFileDownLoaded = fileDownLoaded;
        return this;
    }

    public FileTransferMetric setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
        return this;
    }

    public FileTransferMetric setFileUpLoaded(boolean fileUpLoaded) {
        isFileUpLoaded = fileUpLoaded;
        return this;
    }

    public FileTransferMetric setDownLoadFileTime(long downLoadFileTime) {
        this.downLoadFileTime = downLoadFileTime;
        return this;
    }

    public FileTransferMetric setDownloadFirstByteTime(long downloadFirstByteTime) {
        this.downloadFirstByteTime = downloadFirstByteTime;
        return this;
    }

    /**
     * Equality is checked in both directions. o must be a FileTransferMetric, and o's canEqual
     * must accept this, so a subclass that narrows canEqual is never equal to a plain instance
     * from either side. After that come BaseMetric's fields and then all twenty fields declared
     * here.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FileTransferMetric)) return false;
        final FileTransferMetric other = (FileTransferMetric) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$serverIdFileLoad = this.getServerIdFileLoad();
        final Object other$serverIdFileLoad = other.getServerIdFileLoad();
        // This is a null-safe string comparison: two nulls are equal, one null against a value is
        // not, and otherwise String.equals decides.
        if (this$serverIdFileLoad == null ? other$serverIdFileLoad != null : !this$serverIdFileLoad.equals(other$serverIdFileLoad))
            return false;
        if (this.getDownLoadFileTime() != other.getDownLoadFileTime()) return false;
        if (this.getUpLoadFileTime() != other.getUpLoadFileTime()) return false;
        if (this.isFileDownLoaded() != other.isFileDownLoaded()) return false;
        if (this.isFileUpLoaded() != other.isFileUpLoaded()) return false;
        if (this.getLatency() != other.getLatency()) return false;
        if (this.getDownloadFirstByteTime() != other.getDownloadFirstByteTime()) return false;
        final Object this$downloadAccessTechStart = this.getDownloadAccessTechStart();
        final Object other$downloadAccessTechStart = other.getDownloadAccessTechStart();
        if (this$downloadAccessTechStart == null ? other$downloadAccessTechStart != null : !this$downloadAccessTechStart.equals(other$downloadAccessTechStart))
            return false;
        final Object this$downloadAccessTechEnd = this.getDownloadAccessTechEnd();
        final Object other$downloadAccessTechEnd = other.getDownloadAccessTechEnd();
        if (this$downloadAccessTechEnd == null ? other$downloadAccessTechEnd != null : !this$downloadAccessTechEnd.equals(other$downloadAccessTechEnd))
            return false;
        if (this.getDownloadAccessTechNumChanges() != other.getDownloadAccessTechNumChanges())
            return false;
        if (this.getUploadFirstByteTime() != other.getUploadFirstByteTime()) return false;
        final Object this$uploadAccessTechStart = this.getUploadAccessTechStart();
        final Object other$uploadAccessTechStart = other.getUploadAccessTechStart();
        if (this$uploadAccessTechStart == null ? other$uploadAccessTechStart != null : !this$uploadAccessTechStart.equals(other$uploadAccessTechStart))
            return false;
        final Object this$uploadAccessTechEnd = this.getUploadAccessTechEnd();
        final Object other$uploadAccessTechEnd = other.getUploadAccessTechEnd();
        if (this$uploadAccessTechEnd == null ? other$uploadAccessTechEnd != null : !this$uploadAccessTechEnd.equals(other$uploadAccessTechEnd))
            return false;
        if (this.getUploadAccessTechNumChanges() != other.getUploadAccessTechNumChanges())
            return false;
        if (this.getBytesSent() != other.getBytesSent()) return false;
        if (this.getBytesReceived() != other.getBytesReceived()) return false;
        if (this.getDnsLookupTime() != other.getDnsLookupTime()) return false;
        if (this.getTcpConnectTime() != other.getTcpConnectTime()) return false;
        if (this.getTlsSetupTime() != other.getTlsSetupTime()) return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        return true;
    }

    public FileTransferMetric setDownloadAccessTechNumChanges(int downloadAccessTechNumChanges) {
        this.downloadAccessTechNumChanges = downloadAccessTechNumChanges;
        return this;
    }

    public FileTransferMetric setUpLoadFileTime(long upLoadFileTime) {
        this.upLoadFileTime = upLoadFileTime;
        return this;
    }

    public FileTransferMetric setLatency(int latency) {
        this.latency = latency;
        return this;
    }

    public FileTransferMetric setUploadFirstByteTime(long uploadFirstByteTime) {
        this.uploadFirstByteTime = uploadFirstByteTime;
        return this;
    }

    /**
     * Starts from BaseMetric's hash and folds in each of the twenty fields with result = result *
     * 59 + h. Every field that equals compares is folded in, so equal objects hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        final Object $serverIdFileLoad = this.getServerIdFileLoad();
        // A null string contributes 43 instead of throwing.
        result = result * PRIME + ($serverIdFileLoad == null ? 43 : $serverIdFileLoad.hashCode());
        final long $downLoadFileTime = this.getDownLoadFileTime();
        // A long is folded to an int by XORing its high and low halves. For example, for
        // 4294967298 (2^32 + 2), v >>> 32 is 1, v ^ 1 is 2^32 + 3, and the int cast keeps 3.
        result = result * PRIME + (int) ($downLoadFileTime ^ ($downLoadFileTime >>> 32));
        final long $upLoadFileTime = this.getUpLoadFileTime();
        result = result * PRIME + (int) ($upLoadFileTime ^ ($upLoadFileTime >>> 32));
        // A boolean adds 79 for true and 97 for false, so the two states hash differently.
        result = result * PRIME + (this.isFileDownLoaded() ? 79 : 97);
        result = result * PRIME + (this.isFileUpLoaded() ? 79 : 97);
        // int fields are added directly; an int overflow wraps silently and only alters the hash
        // value.
        result = result * PRIME + this.getLatency();
        final long $downloadFirstByteTime = this.getDownloadFirstByteTime();
        result = result * PRIME + (int) ($downloadFirstByteTime ^ ($downloadFirstByteTime >>> 32));
        final Object $downloadAccessTechStart = this.getDownloadAccessTechStart();
        result = result * PRIME + ($downloadAccessTechStart == null ? 43 : $downloadAccessTechStart.hashCode());
        final Object $downloadAccessTechEnd = this.getDownloadAccessTechEnd();
        result = result * PRIME + ($downloadAccessTechEnd == null ? 43 : $downloadAccessTechEnd.hashCode());
        result = result * PRIME + this.getDownloadAccessTechNumChanges();
        final long $uploadFirstByteTime = this.getUploadFirstByteTime();
        result = result * PRIME + (int) ($uploadFirstByteTime ^ ($uploadFirstByteTime >>> 32));
        final Object $uploadAccessTechStart = this.getUploadAccessTechStart();
        result = result * PRIME + ($uploadAccessTechStart == null ? 43 : $uploadAccessTechStart.hashCode());
        final Object $uploadAccessTechEnd = this.getUploadAccessTechEnd();
        result = result * PRIME + ($uploadAccessTechEnd == null ? 43 : $uploadAccessTechEnd.hashCode());
        result = result * PRIME + this.getUploadAccessTechNumChanges();
        final long $bytesSent = this.getBytesSent();
        result = result * PRIME + (int) ($bytesSent ^ ($bytesSent >>> 32));
        final long $bytesReceived = this.getBytesReceived();
        result = result * PRIME + (int) ($bytesReceived ^ ($bytesReceived >>> 32));
        final long $dnsLookupTime = this.getDnsLookupTime();
        result = result * PRIME + (int) ($dnsLookupTime ^ ($dnsLookupTime >>> 32));
        final long $tcpConnectTime = this.getTcpConnectTime();
        result = result * PRIME + (int) ($tcpConnectTime ^ ($tcpConnectTime >>> 32));
        final long $tlsSetupTime = this.getTlsSetupTime();
        result = result * PRIME + (int) ($tlsSetupTime ^ ($tlsSetupTime >>> 32));
        final long $fileSize = this.getFileSize();
        result = result * PRIME + (int) ($fileSize ^ ($fileSize >>> 32));
        return result;
    }

    /**
     * Overrides BaseMetric's hook; equals calls it on the other object so that equality holds only
     * when both sides accept each other's type.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof FileTransferMetric;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getDnsLookupTime() {
        return dnsLookupTime;
    }

    public long getDownLoadFileTime() {
        return downLoadFileTime;
    }

    /**
     * Builds a one-line dump of BaseMetric's toString followed by each field as name=value; a null
     * string prints as null.
     */
    public String toString() {
        return "FileTransferMetric(super=" + super.toString() + ", serverIdFileLoad=" + this.getServerIdFileLoad() + ", downLoadFileTime=" + this.getDownLoadFileTime() + ", upLoadFileTime=" + this.getUpLoadFileTime() + ", isFileDownLoaded=" + this.isFileDownLoaded() + ", isFileUpLoaded=" + this.isFileUpLoaded() + ", latency=" + this.getLatency() + ", downloadFirstByteTime=" + this.getDownloadFirstByteTime() + ", downloadAccessTechStart=" + this.getDownloadAccessTechStart() + ", downloadAccessTechEnd=" + this.getDownloadAccessTechEnd() + ", downloadAccessTechNumChanges=" + this.getDownloadAccessTechNumChanges() + ", uploadFirstByteTime=" + this.getUploadFirstByteTime() + ", uploadAccessTechStart=" + this.getUploadAccessTechStart() + ", uploadAccessTechEnd=" + this.getUploadAccessTechEnd() + ", uploadAccessTechNumChanges=" + this.getUploadAccessTechNumChanges() + ", bytesSent=" + this.getBytesSent() + ", bytesReceived=" + this.getBytesReceived() + ", dnsLookupTime=" + this.getDnsLookupTime() + ", tcpConnectTime=" + this.getTcpConnectTime() + ", tlsSetupTime=" + this.getTlsSetupTime() + ", fileSize=" + this.getFileSize() + ")";
    }

    public String getDownloadAccessTechEnd() {
        return downloadAccessTechEnd;
    }

    public int getDownloadAccessTechNumChanges() {
        return downloadAccessTechNumChanges;
    }

    public String getDownloadAccessTechStart() {
        return downloadAccessTechStart;
    }

    public long getTlsSetupTime() {
        return tlsSetupTime;
    }

    public long getDownloadFirstByteTime() {
        return downloadFirstByteTime;
    }

    public FileTransferMetric setDownloadAccessTechEnd(String downloadAccessTechEnd) {
        this.downloadAccessTechEnd = downloadAccessTechEnd;
        return this;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getTcpConnectTime() {
        return tcpConnectTime;
    }

    public long getUpLoadFileTime() {
        return upLoadFileTime;
    }

    public FileTransferMetric setDownloadAccessTechStart(String downloadAccessTechStart) {
        this.downloadAccessTechStart = downloadAccessTechStart;
        return this;
    }

    public String getServerIdFileLoad() {
        return serverIdFileLoad;
    }

    public boolean isFileDownLoaded() {
        return isFileDownLoaded;
    }

    public String getUploadAccessTechEnd() {
        return uploadAccessTechEnd;
    }

    public int getUploadAccessTechNumChanges() {
        return uploadAccessTechNumChanges;
    }

    public String getUploadAccessTechStart() {
        return uploadAccessTechStart;
    }

    public long getUploadFirstByteTime() {
        return uploadFirstByteTime;
    }
}

/*
 * Records one web page load test on top of BaseMetric: URL, size, load and first-byte times, a
 * failure flag, byte counts, and the access technology at start and end with its number of
 * changes. Callers fill it through chained setters or the public fields. reset() then replaces
 * null access-technology values with AccessTechnology.UNKNOWN and inserts the object through the
 * page-load DAO. equals, hashCode and toString cover all ten declared fields after BaseMetric's.
 */
package com.obrazo.sdk.cellinfo;

import com.obrazo.sdk.database.AccessTechnology;
import com.obrazo.sdk.database.DatabaseManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PageLoadMetric extends BaseMetric {

    @Expose
    @SerializedName("pageUrl")
    public String pageUrl;
    /**
     * pageSize has no setter in this class and is written through the public field.
     */
    @Expose
    @SerializedName("pageSize")
    public int pageSize;
    /**
     * pageLoadTime is an int while firstByteTime is a long; hashCode adds the int directly and
     * folds the long to 32 bits by XORing its halves.
     */
    @Expose
    @SerializedName("pageLoadTime")
    public int pageLoadTime;
    @Expose
    @SerializedName("firstByteTime")
    public long firstByteTime;
    @Expose
    @SerializedName("isPageFailsToLoad")
    public boolean isPageFailsToLoad;
    /**
     * reset() fills a null here, and in accessTechEnd, with the string form of
     * AccessTechnology.UNKNOWN before storing.
     */
    @Expose
    @SerializedName("accessTechStart")
    public String accessTechStart;
    @Expose
    @SerializedName("accessTechEnd")
    public String accessTechEnd;
    @Expose
    @SerializedName("accessTechNumChanges")
    public int accessTechNumChanges;

    @Expose
    @SerializedName("bytesSent")
    public long bytesSent;

    @Expose
    @SerializedName("bytesReceived")
    public long bytesReceived;

    public PageLoadMetric setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
        return this;
    }

    /**
     * Nothing is cleared here. The inherited accessTechnology and the start and end values get
     * AccessTechnology.UNKNOWN's string only when they are null, and then the object is inserted.
     */
    @Override
    public void reset() {
        if (this.accessTechnology == null) {
            this.setAccessTechnology(AccessTechnology.UNKNOWN.toString());
        }

        if (this.accessTechStart == null) {
            this.setAccessTechStart(AccessTechnology.UNKNOWN.toString());
        }

        if (this.accessTechEnd == null) {
            this.setAccessTechEnd(AccessTechnology.UNKNOWN.toString());
        }
        // Without a database the defaults stay on the object, but the metric is not stored and the
        // caller is not told.
        if (DatabaseManager.getDatabase() == null) {
            return;
        }
        DatabaseManager.getDatabase().pageLoadMetricDao().insert(this);
    }

    public PageLoadMetric setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
        return this;
    }

    public PageLoadMetric setPageFailsToLoad(boolean pageFailsToLoad) {
        isPageFailsToLoad = pageFailsToLoad;
        return this;
    }

    public PageLoadMetric setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
        return this;
    }

    public PageLoadMetric setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
        return this;
    }

    /**
     * Checks canEqual in both directions and then BaseMetric's fields, followed by all ten fields
     * here. Strings compare null-safely and primitives with !=. The order of fields differs from
     * hashCode's, but both use the same set, so equal objects still hash alike.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PageLoadMetric)) return false;
        final PageLoadMetric other = (PageLoadMetric) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$pageUrl = this.getPageUrl();
        final Object other$pageUrl = other.getPageUrl();
        if (this$pageUrl == null ? other$pageUrl != null : !this$pageUrl.equals(other$pageUrl))
            return false;
        if (this.getBytesReceived() != other.getBytesReceived()) return false;
        if (this.getBytesSent() != other.getBytesSent()) return false;
        if (this.getFirstByteTime() != other.getFirstByteTime()) return false;
        if (this.getPageSize() != other.getPageSize()) return false;
        final Object this$accessTechStart = this.getAccessTechStart();
        final Object other$accessTechStart = other.getAccessTechStart();
        if (this$accessTechStart == null ? other$accessTechStart != null : !this$accessTechStart.equals(other$accessTechStart))
            return false;
        final Object this$accessTechEnd = this.getAccessTechEnd();
        final Object other$accessTechEnd = other.getAccessTechEnd();
        if (this$accessTechEnd == null ? other$accessTechEnd != null : !this$accessTechEnd.equals(other$accessTechEnd))
            return false;
        if (this.getAccessTechNumChanges() != other.getAccessTechNumChanges()) return false;
        if (this.getPageLoadTime() != other.getPageLoadTime()) return false;
        if (this.isPageFailsToLoad() != other.isPageFailsToLoad()) return false;
        return true;
    }

    public PageLoadMetric setAccessTechNumChanges(int accessTechNumChanges) {
        this.accessTechNumChanges = accessTechNumChanges;
        return this;
    }

    public PageLoadMetric setPageLoadTime(int pageLoadTime) {
        this.pageLoadTime = pageLoadTime;
        return this;
    }

    /**
     * Uses the same scheme as the other metrics: start from BaseMetric's hash, then result =
     * result * 59 + h, with 43 for a null string and 79 or 97 for true or false. For example, a
     * running result of 10 becomes 10 × 59 + 97 = 687 for the failure flag when the page loaded.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        final Object $pageUrl = this.getPageUrl();
        result = result * PRIME + ($pageUrl == null ? 43 : $pageUrl.hashCode());
        result = result * PRIME + this.getPageSize();
        result = result * PRIME + this.getPageLoadTime();
        final long $firstByteTime = this.getFirstByteTime();
        result = result * PRIME + (int) ($firstByteTime ^ ($firstByteTime >>> 32));
        result = result * PRIME + (this.isPageFailsToLoad() ? 79 : 97);
        final Object $accessTechStart = this.getAccessTechStart();
        result = result * PRIME + ($accessTechStart == null ? 43 : $accessTechStart.hashCode());
        final Object $accessTechEnd = this.getAccessTechEnd();
        result = result * PRIME + ($accessTechEnd == null ? 43 : $accessTechEnd.hashCode());
        result = result * PRIME + this.getAccessTechNumChanges();
        final long $bytesSent = this.getBytesSent();
        result = result * PRIME + (int) ($bytesSent ^ ($bytesSent >>> 32));
        final long $bytesReceived = this.getBytesReceived();
        result = result * PRIME + (int) ($bytesReceived ^ ($bytesReceived >>> 32));
        return result;
    }

    /**
     * Lets equals refuse objects whose own canEqual does not accept PageLoadMetric, keeping
     * equality symmetric across subclasses.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof PageLoadMetric;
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

    public long getBytesSent() {
        return bytesSent;
    }

    public long getFirstByteTime() {
        return firstByteTime;
    }

    public boolean isPageFailsToLoad() {
        return isPageFailsToLoad;
    }

    public int getPageLoadTime() {
        return pageLoadTime;
    }

    public PageLoadMetric setAccessTechEnd(String accessTechEnd) {
        this.accessTechEnd = accessTechEnd;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public PageLoadMetric setAccessTechStart(String accessTechStart) {
        this.accessTechStart = accessTechStart;
        return this;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * Prints BaseMetric's toString followed by every field as name=value, with null strings shown
     * as null.
     */
    public String toString() {
        return "PageLoadMetric(super=" + super.toString() + ", pageUrl=" + this.getPageUrl() + ", pageSize=" + this.getPageSize() + ", pageLoadTime=" + this.getPageLoadTime() + ", firstByteTime=" + this.getFirstByteTime() + ", isPageFailsToLoad=" + this.isPageFailsToLoad() + ", accessTechStart=" + this.getAccessTechStart() + ", accessTechEnd=" + this.getAccessTechEnd() + ", accessTechNumChanges=" + this.getAccessTechNumChanges() + ", bytesSent=" + this.getBytesSent() + ", bytesReceived=" + this.getBytesReceived() + ")";
    }
}

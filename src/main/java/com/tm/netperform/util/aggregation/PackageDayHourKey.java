/*
 * Aggregation key combining a package name with the day of year and hour of day from DateUtil. The
 * hash is cached at construction, and writeTo emits the package Base64-encoded along with the day
 * and hour.
 */
package com.tm.netperform.util.aggregation;

import android.util.Base64;

import com.tm.message.JsonBuilder;
import com.tm.monitoring.Monitor;
import com.tm.timeutil.DateUtil;

import java.io.UnsupportedEncodingException;

/** Represents a package name + day of year + hour of day. */
public class PackageDayHourKey implements AggregationKey {

    /**
     * Package-private so the subclass can write them.
     */
    final int day;
    final int hour;
    private final String packageName;
    private final int cachedHash;

    public PackageDayHourKey(String packageName, long millisTimestamp) {
        if (packageName == null) {
            // A null name is stored as "unknown", so later methods never see a null packageName.
            packageName = "unknown";
        }

        this.packageName = packageName;
        this.day = DateUtil.getDayOfYear(millisTimestamp);
        this.hour = DateUtil.getHourOfDay(millisTimestamp);

        cachedHash = computeHash();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an UnknownPackageKey never equals a PackageDayHourKey, even
        // with the same "unknown" name, day and hour.
        if (o == null || getClass() != o.getClass()) return false;

        PackageDayHourKey that = (PackageDayHourKey) o;

        if (day != that.day) return false;
        if (hour != that.hour) return false;
        return (packageName != null ? packageName.equals(that.packageName) : that.packageName == null);
    }

    @Override
    public int hashCode() {
        return cachedHash;
    }

    @Override
    public void writeTo(JsonBuilder writer) {
        String base64Pkg;

        try {
            // package name is written Base64-encoded from its UTF-8 bytes
            byte[] pkg = packageName.getBytes("UTF-8");
            // NO_WRAP keeps the output on one line, so "ab" becomes "YWI=".
            base64Pkg = Base64.encodeToString(pkg, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            base64Pkg = "";
            Monitor.logError(e);
        }

        writer.putString("package", base64Pkg);
        writer.putInt("doy", day);
        writer.putInt("hod", hour);
    }

    private int computeHash() {
        int result = (packageName != null ? packageName.hashCode() : 0);
        // Standard 31-multiplier combination: hash = (31 * nameHash + day) * 31 + hour.
        result = 31 * result + day;
        result = 31 * result + hour;
        return result;
    }
}

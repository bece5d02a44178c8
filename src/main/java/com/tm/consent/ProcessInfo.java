/*
 * Wraps process data from four sources in one RunningAppProcessInfo subtype and records in source
 * which constructor built it. The constructors that take a service, process-stats data or traffic
 * data set importance to -1 and use the process name as the single package entry. CREATOR rebuilds
 * instances from a Parcel through the inherited readFromParcel.
 */
package com.tm.consent;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.tm.apps.AppInfos.PackageEntry;

import java.util.Iterator;
import java.util.List;

public class ProcessInfo extends RunningAppProcessInfo {
    /**
     * The raw Creator's createFromParcel and newArray delegate to the typed helpers fromParcel and
     * newArrayOf.
     */
    static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator() {
        public ProcessInfo[] newArrayOf(int size) {
            return new ProcessInfo[size];
        }

        public ProcessInfo fromParcel(Parcel source) {
            return new ProcessInfo(source);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return this.fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return this.newArrayOf(size);
        }
    };
    private SourceType source;

    public ProcessInfo(RunningAppProcessInfo proc) {
        this.source = SourceType.RUNNING_APP_PROC_INFO;
        this.importance = proc.importance;
        this.importanceReasonCode = proc.importanceReasonCode;
        this.importanceReasonComponent = proc.importanceReasonComponent;
        this.lru = proc.lru;
        this.pid = proc.pid;
        // Fields are copied one by one; pkgList refers to the same array as the source object.
        this.pkgList = proc.pkgList;
        this.processName = proc.processName;
        this.uid = proc.uid;
    }

    /**
     * readFromParcel fills only the inherited fields; source is not assigned here and keeps its
     * default null.
     */
    private ProcessInfo(Parcel in) {
        this.readFromParcel(in);
    }

    public ProcessInfo(ActivityManager.RunningServiceInfo info) {
        this.source = SourceType.RUNNING_SERVICE_INFO;
        this.importance = -1;
        this.pid = info.pid;
        this.pkgList = new String[]{info.process};
        this.processName = info.process;
        this.uid = info.uid;
    }

    public ProcessInfo(int pid, String processName, List<PackageEntry> pkgList) {
        this.source = SourceType.PROCESS_STATS;
        this.importance = -1;
        this.pid = pid;
        this.pkgList = new String[]{processName};
        this.processName = processName;
        // If no entry's package name equals processName, uid is never assigned and keeps the int
        // default 0.
        Iterator<PackageEntry> entryIterator = pkgList.iterator();

        // The uid is taken from the first package entry matching the process name
        while(entryIterator.hasNext()) {
            PackageEntry pkgE = entryIterator.next();
            if (pkgE.getPackageName().equals(processName)) {
                this.uid = pkgE.getUid();
                break;
            }
        }

    }

    public ProcessInfo(String processName, int uid) {
        this.source = SourceType.SIG_TRAFFIC;
        this.importance = -1;
        // No pid is known for this source, so -1 is stored.
        this.pid = -1;
        this.pkgList = new String[]{processName};
        this.processName = processName;
        this.uid = uid;
    }

    public enum SourceType {
        RUNNING_APP_PROC_INFO,
        RUNNING_SERVICE_INFO,
        PROCESS_STATS,
        SIG_TRAFFIC
    }
}

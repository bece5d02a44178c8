/*
 * Tracks whether the app has any started activity and tells ServiceListener objects when it moves
 * to the foreground or the background. onFirstListener registers activity lifecycle callbacks on
 * the application, retrying until the service can supply it, then seeds inForeground from the
 * running process list. Started activities are counted by hash code: reaching one started activity
 * sets foreground, and an empty list sets background. A listener added later is told the current
 * state at once.
 */
package com.tm.listeners;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import com.tm.async.Schedulers;
import com.tm.monitoring.Monitor;
import com.tm.ims.ServiceRegistry;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class ForegroundNotifier extends ObservableBase<ServiceListener> implements Application.ActivityLifecycleCallbacks {
    /**
     * Hash codes of started activities. An activity that is changing configuration is not added
     * when it starts or removed when it stops.
     */
    final List<Integer> startedActivities = new ArrayList<>();
    private boolean inForeground = false;

    ForegroundNotifier() {
        // Appends the class name to the tag inherited from ObservableBase.
        this.tag += getClass().getName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onFirstListener() {
        startedActivities.clear();
        registerCallbacks();
    }

    @Override
    public void onNoListeners() {
        // The application can still be null here if registration never succeeded; in that case
        // only the list is cleared.
        if (getApplication() != null) {
            getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        startedActivities.clear();
    }

    @Override
    public synchronized void add(ServiceListener listener) {
        super.add(listener);
        if (this.inForeground) {
            listener.onForeground();
        } else {
            listener.onBackground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            startedActivities.add(activity.hashCode());
        }
        // Checked even when nothing was added, so a configuration-change start while one activity
        // is tracked notifies foreground again.
        if (startedActivities.size() == 1) {
            inForeground = true;
            notifyForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            startedActivities.remove((Integer) activity.hashCode());
        }
        // An empty list after any stop notifies background, including a stop that removed nothing.
        if (startedActivities.isEmpty()) {
            inForeground = false;
            notifyBackground();
        }
    }

    private synchronized void notifyForeground() {
        for (ServiceListener listener : getListeners()) {
            listener.onForeground();
        }
    }

    private synchronized void notifyBackground() {
        for (ServiceListener listener : getListeners()) {
            listener.onBackground();
        }
    }

    // Retries until the application is available from the service.
    private void registerCallbacks() {
        if (getApplication() != null) {
            getApplication().registerActivityLifecycleCallbacks(this);
            checkForegroundState();
        } else {
            // Reschedules itself on the event scheduler 200 ms later, with no limit on retries.
            Schedulers.getEventScheduler().schedule(() -> registerCallbacks(), 200L, TimeUnit.MILLISECONDS);
        }
    }

    private void checkForegroundState() {
        List<ActivityManager.RunningAppProcessInfo> processes = ServiceRegistry.getActivityApi().getRunningAppProcesses();
        String processName = Monitor.getProcessName();
        // The list is null when the system lists no process (as Monitor.getProcessName allows);
        // the previous value then stays.
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(processName)) {
                // Only the first entry with this process name decides. The flag is true only when
                // the importance is exactly 100.
                inForeground = info.importance == 100;
                return;
            }
        }
    }

    Application getApplication() {
        return NetPerformService.getApplicationFromService();
    }
}

/*
 * Runs the tasks of an AutoTestConfig on alarms and tracks their progress. setConfig stops any
 * current sequence and saves the new config. startSequence checks the run conditions, registers
 * this receiver for each task's action name, and arms alarms: only the first task's in queued
 * mode, every task's otherwise. Each alarm broadcast reaches onReceive, which rechecks the
 * conditions, builds a runnable for the task type and hands it to a thread pool; parallel mode
 * then re-arms the same task, while in queued mode onTaskFinished and onTaskAborted arm the next
 * one. config, lastEventTs, the wakelock and the executor are shared by these paths, and
 * stopSequence undoes what startSequence set up.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.tm.call.event.CallStatusEvent;
import com.tm.call.event.ConnectionEvent;
import com.tm.call.event.LogatLogger;
import com.tm.call.event.SpeedTestEvent;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.ims.ServiceRegistry;
import com.tm.location.BoundingArea;
import com.tm.location.GeoChecks;
import com.tm.monitoring.Monitor;
import com.tm.prefs.AutoTestPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.system.api.AlarmScheduler;
import com.tm.system.api.PowerSource;
import com.tm.timeutil.DateUtil;

public class AutoTestController extends BroadcastReceiver implements TaskCallback {
	
    private static final String LOG_TAG = "RO.AutoTestController";
    /**
     * Suffixes for per-type preference keys such as AUTOSPEEDTEST_start_ts. The keys are per task
     * type, so tasks of one type share them.
     */
    private String startTsKeySuffix = "_start_ts";
    private String stopTsKeySuffix = "_stop_ts";
    /**
     * One slot shared by the sequence-level and the per-task wakelock. acquireWakelock releases
     * any held lock first, so at most one is held.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Context context;
    private ThreadPoolExecutor executor;
    /**
     * Kept so shutdownExecutor can read the runnables still waiting and cancel them before the
     * pool goes down.
     */
    private BlockingQueue<Runnable> taskQueue;
    private final LogatLogger eventLog;
    /**
     * Null until setConfig. startSequence, stopSequence and the task lookups return early when it
     * is null.
     */
    AutoTestConfig config;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private final List<TaskCallback> listeners;
    /**
     * Static, so dispatchEvent is serialized across all controller instances.
     */
    private static final Object sequenceLock = new Object();
    private final AutoTestPrefs configStore;
    /**
     * Counts outcomes: ATTEMPT when a task starts, then FAIL for an aborted task or SUCCESS for a
     * finished one.
     */
    private TaskCounter listener;
    /**
     * Elapsed-realtime milliseconds of the latest timer start or stop. 0 means nothing has been
     * timed, which getState reports as NOT_INITIATED.
     */
    private long lastEventTs = 0;

    /**
     * Takes the context from Monitor once. If it is null, registering and unregistering the
     * receiver do nothing.
     */
    AutoTestController() {
        this.eventLog = new LogatLogger();
        this.listeners = new ArrayList<>();
        this.configStore = AutoTestPrefs.INSTANCE;
        this.context = Monitor.getContext();

        initExecutor();
    }

    /**
     * Tasks queue in an unbounded LinkedBlockingQueue, so the pool never grows past the core size
     * (processor count, at most 8).
     */
    private void initExecutor() {
        this.taskQueue = new LinkedBlockingQueue<>();

        this.executor = new ThreadPoolExecutor(
                Math.min(getProcessorCount(), 8),
                8,
                1L,
                KEEP_ALIVE_UNIT,
                this.taskQueue);
    }

    private static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * A null config is ignored and leaves the current sequence running.
     */
    void setConfig(AutoTestConfig config) {
        if(config == null) {
            return;
        }

        // Runs while this.config still points to the old tasks, so their alarms are cancelled and
        // the receiver unregistered before the swap. Passing false keeps the old stored config
        // until save overwrites it.
        stopSequence(false);

        //keep auto start enabled while a sequence is active,
        //otherwise carry it over from the previous config
        if(configStore.isAutoTestSequenceActive()) {
            config.setAutoStart(true);
        } else if(this.config != null && !this.config.getTasks().isEmpty()) {
            config.setAutoStart(this.config.isAutoStart());
        }

        this.config = config;
        this.config.save();
        // Event logging follows the new config's log flag.
        this.eventLog.setEnabled(this.config.isLoggingEnabled());
    }

    /**
     * Returns false without side effects when there is no config, the run conditions fail or the
     * config has no tasks. The receiver is registered before any alarm is set.
     */
    boolean startSequence() {

        if (this.config == null) {
            return false;
        }

        if(!isRunConditionMet(SystemStats.getCurrentTimeMillis())) {
            return false;
        }

        List<AutoTestTask> tasks = config.getTasks();

        if(tasks.isEmpty()) {
            return false;
        }

        registerTaskReceiver(tasks);

        startWakelockIfNeeded(config);

        if(config.isQueuedTaskExecution()) {
            AutoTestTask firstTask = tasks.get(0);

            // Later tasks are armed one at a time by handleNextTask.
            scheduleAlarm(firstTask);
        } else {
            for(AutoTestTask task : tasks) {
                scheduleAlarm(task);
            }
        }

        // Writes both per-type timestamps with the current time and sets lastEventTs, which moves
        // getState from NOT_INITIATED to ONGOING.
        for(AutoTestTask task : tasks) {
            //init event timers
            startTaskTimer(task);
            stopTaskTimer(task);
        }

        return true;
    }

    /**
     * Uses the last known location from Monitor's tracker when there is one. Otherwise both
     * coordinates stay -1, which makes canAutoStart skip the bounding area check.
     */
    private boolean isRunConditionMet(long ts) {

        double lat = -1;
        double lon = -1;

        if (Monitor.getInstance() != null && Monitor.getInstance().getLocationTracker() != null && Monitor.getInstance().getLocationTracker().getLastLocation() != null) {
            Location location = Monitor.getInstance().getLocationTracker().getLastLocation();

            lat = location.getLatitude();
            lon = location.getLongitude();
        }


        return canAutoStart(ts, lat, lon);
    }

    /**
     * Checks, in order, that a config exists, autostart is on, the location lies inside the area
     * and the time lies inside the period. Each failure logs a "sar" event and returns false.
     */
    boolean canAutoStart(long ts, double latitude, double longitude)
    {
        if(config == null) {
            eventLog.logEvent(new ConnectionEvent("sar", "empty config"));
            return false;
        }

        long endTs = config.getEndTimestamp();

        BoundingArea area = null;

        //-1 marks an unknown location
        if (config.hasBoundingArea()
                && latitude != -1
                && longitude != -1) {
            area = config.getBoundingArea();
        }

        if (!config.isAutoStart()) {
            eventLog.logEvent(new ConnectionEvent("sar", "no autostart"));

            return false;
        }

        if (area != null && !GeoChecks.isInside(latitude, longitude, area)) {
            eventLog.logEvent(new ConnectionEvent("sar", "location fail lat: " + latitude + " lon: " + longitude));
            return false;
        }

        // The period is half-open: with start 1,000,000 and end 2,800,000, ts 1,000,000 passes and
        // ts 2,800,000 fails. A start without a positive duration gives an end of -1, so the
        // config runs at any time.
        boolean hasExecutionPeriod = config.getStartTimestamp() > 0 && endTs > 0;

        boolean isInsideExecutionPeriod = false; //assume false per default

        if(hasExecutionPeriod) {
            isInsideExecutionPeriod = config.getStartTimestamp() <= ts && ts < endTs;

            if(!isInsideExecutionPeriod) {
                eventLog.logEvent(new ConnectionEvent("sar", "out of execution period: " + DateUtil.formatDate(new Date(ts))));
            }
        }

        //if there is no execution period defined, we run per default
        //otherwise we need to be inside the allowed execution period
        return !hasExecutionPeriod || isInsideExecutionPeriod;
    }

    /**
     * Returns early when there is no config or no task, leaving the receiver and executor
     * untouched. Reset clears the tasks and the stored config, so it runs only after the alarms,
     * which need the task names, are cancelled.
     */
    void stopSequence(boolean reset) {
        if(this.config == null) {
            return;
        }

        List<AutoTestTask> stopTasks = config.getTasks();

        if(stopTasks.isEmpty()) {
            return;
        }

        for(AutoTestTask task : stopTasks) {
            cancelAlarm(task);
        }

        unregisterTaskReceiver();

        if(reset) {
            resetSequence();
        }

        resetTimers();

        // Releases only when the config's wakelock flag is set. A whitelisted task's own lock
        // stays until finishTask or the next acquire.
        releaseWakelockIfNeeded(config);

        // The executor is replaced, not just shut down, so a later startSequence can submit work
        // again.
        shutdownExecutor();
    }

    /**
     * The delay is the task's executionPeriod in milliseconds, counted from now. In parallel mode
     * onReceive re-arms after each run, so the task repeats at that interval.
     */
    private void scheduleAlarm(AutoTestTask task) {

        long delayMillis = task.executionPeriod;

        SystemStats.scheduleWakeup(createTaskIntent(task), delayMillis);

        Logger.logInfo(LOG_TAG, "alarm  for delayed event set");
    }

    private void cancelAlarm(AutoTestTask task) {
        PendingIntent pendingIntent = createTaskIntent(task);

        AlarmScheduler alarmManager = ServiceRegistry.getAlarmApi();

        if (pendingIntent != null) {
            alarmManager.cancelAlarm(pendingIntent);
        }

        Logger.logInfo(LOG_TAG, "canceled alarm for task: " + task.type.toString());
    }

    /**
     * Request code 1 and the flags are fixed for every task. Intents for different tasks differ by
     * action, so cancelAlarm gets the same PendingIntent back. Tasks that share a name also share
     * a PendingIntent, and the last task's extras win.
     */
    private PendingIntent createTaskIntent(AutoTestTask task) {
        Intent intent = new Intent(task.getTaskName());
        intent.putExtra("TASK_EXTRA", task.taskId);
        return PendingIntent.getBroadcast(Monitor.getContext(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * One receiver covers every task action. From TIRAMISU on it is registered as not exported, so
     * only broadcasts from this app reach it.
     */
    private void registerTaskReceiver(List<AutoTestTask> tasks) {

        IntentFilter intentFilter = new IntentFilter();

        for (AutoTestTask task : tasks) {
            intentFilter.addAction(task.getTaskName());
        }

        if(context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter);
            }
        }
    }

    private void unregisterTaskReceiver()
    {
        // unregisterReceiver throws when the receiver is not registered, such as after an earlier
        // stop; that is logged and ignored.
        try {
            if(context != null) {
                context.unregisterReceiver(this);
            }
        } catch(Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Any throwable is logged, so the remaining runners in shutdownExecutor are still cancelled.
     */
    private void stopRunner(AutoTestRunnable runnable) {

        try {
            runnable.cancel();
        } catch(Throwable t) {
            Monitor.logThrowable(t);
        }
    }

    /**
     * Cancels the runnables still waiting in the queue. shutdownNow then interrupts running
     * workers, and a new pool is created at once.
     */
    private void shutdownExecutor() {
        int size = this.taskQueue.size();
        AutoTestRunnable[] currentRunners = new AutoTestRunnable[size];

        this.taskQueue.toArray(currentRunners);

        synchronized (this) {
            for (int i = 0; i < size; i++) {
                stopRunner(currentRunners[i]);
            }
        }

        this.executor.shutdownNow();
        this.initExecutor();
    }

    /**
     * Handles one task alarm. The action must match a task name of the current config, the intent
     * must carry TASK_EXTRA, and the id must resolve to a task; otherwise the broadcast is
     * dropped.
     */
    @Override
    public void onReceive(Context context, Intent inIntent) {

        try {
            String eventName = inIntent.getAction();
            if(eventName == null || !hasTaskAction(eventName)) {
                return;
            }

            Logger.logInfo(LOG_TAG, "received intent: " + eventName);

            if (!inIntent.hasExtra("TASK_EXTRA")) {
                return;
            }

            // The default 0 is never used, because the extra was checked above.
            long taskId = inIntent.getLongExtra("TASK_EXTRA", 0);

            AutoTestTask currentTask = findTaskById(taskId);

            if(currentTask == null) {
                return;
            }

            //abort the task and reset the sequence if the run conditions are no longer met
            if(!isRunConditionMet(SystemStats.getCurrentTimeMillis())) {
                // onTaskAborted may arm the next task in queued mode, but stopSequence right after
                // cancels every remaining alarm and clears the sequence.
                onTaskAborted(currentTask);
                stopSequence(true);
                return;
            }

            // Acquired before the runner is built. finishTask releases it only for a whitelisted
            // task when the sequence flag is off.
            acquireWakelockForTask(currentTask, config);

            AutoTestRunnable autoTestRunnable = null;

            // executionCheck is set before the runner is built, because canRunTask writes blocking
            // details into it. UNDEFINED keeps any earlier executionCheck and creates no runner.
            switch(currentTask.type) {
                case UNDEFINED:
                    //do nothing
                    break;
                case AUTOSPEEDTEST:
                    currentTask.executionCheck = new SpeedTestEvent(currentTask);
                    autoTestRunnable = createSpeedTestRunner(currentTask);
                    break;
                case DATA_TRANSMISSION_TASK:
                    currentTask.executionCheck = new ConnectionEvent(currentTask);
                    autoTestRunnable = createRunner(currentTask, new DataTransmissionTest(this, currentTask));
                    break;
                case EXTERNAL_ACTION_TASK:
                    currentTask.executionCheck = new ConnectionEvent(currentTask);
                    autoTestRunnable = createRunner(currentTask, new ProgressPoller(this, currentTask));
                    break;
                case CALLEVENT:
                    currentTask.executionCheck = new CallStatusEvent(currentTask);
                    autoTestRunnable = createRunner(currentTask, new CallGenerator(this, currentTask, this.eventLog, Monitor.getMonitorComponent().getServiceStateTracker()));
                    break;
                default:
                    currentTask.executionCheck = new ConnectionEvent(currentTask);
                    //do nothing
                    break;

            }

            // Stored even when null, as for a blocked, aborted or UNDEFINED task. onTaskFinished
            // uses it to finish the run.
            currentTask.runnable = autoTestRunnable;

            if(autoTestRunnable != null) {
                executor.execute(autoTestRunnable);
            }

            // Parallel mode re-arms the same task even when it was blocked or aborted. Queued mode
            // leaves the next alarm to handleNextTask.
            if(!config.isQueuedTaskExecution()) {
                scheduleAlarm(currentTask);
            }

        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * A dedicated HandlerThread gives SpeedTestRunner its own Looper, and the thread is passed to
     * AutoTestRunnable along with the runner. When canRunTask refuses, the task is aborted and
     * null returned.
     */
    private AutoTestRunnable createSpeedTestRunner(AutoTestTask currentTask)
    {
        if (canRunTask(currentTask)) {

            HandlerThread speedTestThread = new HandlerThread("AutoSpeedThread");
            speedTestThread.start();

            SpeedTestRunner speedTestRunner = new SpeedTestRunner(this, currentTask, speedTestThread.getLooper());

            return new AutoTestRunnable(this, currentTask, speedTestRunner, speedTestThread);
        } else {
            onTaskAborted(currentTask);
        }

        return null;
    }

    /**
     * Same gate as createSpeedTestRunner, for tests that need no looper thread.
     */
    private AutoTestRunnable createRunner(AutoTestTask currentTask, AutoTest autoTest)
    {
        if (canRunTask(currentTask)) {

            return new AutoTestRunnable(this, currentTask, autoTest);
        } else {
            onTaskAborted(currentTask);
        }

        return null;
    }

    /**
     * Matches the action only against the current config's task names, so alarms left from a
     * replaced config are ignored.
     */
    private boolean hasTaskAction(String eventName) {

        if(this.config != null) {
            List<AutoTestTask> tasks = this.config.getTasks();

            for (AutoTestTask task : tasks) {
                if (task.getTaskName().equals(eventName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first task with that id, or null when none matches or no config is set.
     */
    AutoTestTask findTaskById(long taskId) {
        if(this.config != null) {
            List<AutoTestTask> tasks = this.config.getTasks();

            for (AutoTestTask task : tasks) {
                if (task.taskId == taskId) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * A task counts as in progress from start until finishTask sets running. This therefore
     * returns the first started but unfinished task.
     */
    private AutoTestTask findPendingTask() {
        if(this.config != null) {
            List<AutoTestTask> tasks = this.config.getTasks();

            for (AutoTestTask task : tasks) {
                if (task.started && !task.running) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * Returns false for a task already started, so a repeated alarm does not begin a second run
     * and instead leads to onTaskAborted in the caller.
     */
    private boolean canRunTask(AutoTestTask currentTask) {

        //if the task is not yet started we determine whether the task should be run immediately or queued
        //in case of a queued execution mode, we check whether another task is currently executing
        //if there is another task currently executing, we flag this task as blocked

        if(!currentTask.started) {
            boolean queuedTaskExecution = this.config != null && this.config.isQueuedTaskExecution();

            if (queuedTaskExecution) {
                AutoTestTask inprocessTask = findPendingTask();

                if(inprocessTask != null) {
                    currentTask.executionCheck.setBlockType(inprocessTask.type);
                    currentTask.executionCheck.setBlockId(inprocessTask.taskId);
                    // The blocked task is not retried here; the caller aborts it, which in queued
                    // mode moves on to the next task.
                    currentTask.status = AutoTestTypes.TaskState.BLOCKED;

                    return false;
                }
            }

            //if no other task is executing or queued execution is disabled, the task can run

            return true;
        }

        return false;
    }

    /**
     * Listeners are notified before started is set. Then executionCheck is refreshed, the type's
     * start time recorded and an ATTEMPT counted.
     */
    @Override
    public void onTaskStarted(AutoTestTask task) {
        if(task == null) {
            return;
        }

        dispatchEvent(TaskEvent.TASK_STARTED, task);

        task.started = true;

        task.executionCheck.updateFrom(task);

        startTaskTimer(task);

        if (listener != null) {
            listener.record(task, TaskCounter.Outcome.ATTEMPT);
        }
    }

    /**
     * In queued mode an aborted task advances the sequence just like a finished one.
     */
    @Override
    public void onTaskAborted(AutoTestTask task) {
        Logger.logInfo(LOG_TAG, "task aborted: " + task);

        finishTask(task, TaskEvent.TASK_ABORTED);

        boolean queuedExecution = this.config.isQueuedTaskExecution();

        if (queuedExecution) {
            handleNextTask(this.config, task);
        }
    }

    @Override
    public void onTaskFinished(AutoTestTask task) {
        Logger.logInfo(LOG_TAG, "task finished: " + task);

        // The run is over: its runnable stops waiting and its timeout no longer aborts the task.
        if (task != null && task.runnable != null) {
            task.runnable.finish();
        }

        finishTask(task, TaskEvent.TASK_FINISHED);

        boolean queuedExecution = this.config.isQueuedTaskExecution();

        if (queuedExecution) {
            handleNextTask(this.config, task);
        }
    }

    /**
     * Shared by finish and abort. Setting running here is what makes findPendingTask stop treating
     * the task as in progress, and the stop time written here also refreshes lastEventTs for
     * getState.
     */
    private void finishTask(AutoTestTask task, TaskEvent event) {
        if(task == null) {
            return;
        }

        dispatchEvent(event, task);

        task.running = true;

        stopTaskTimer(task);

        releaseWakelockForTask(task, config);

        notifyTaskRunner(task);

        notifyTaskListener(task, event);
    }

    /**
     * An abort counts as FAIL, and any other event passed here counts as SUCCESS.
     */
    private void notifyTaskListener(AutoTestTask task, TaskEvent event) {
        if (listener != null) {
            listener.record(task, event == TaskEvent.TASK_ABORTED ?
                    TaskCounter.Outcome.FAIL :
                    TaskCounter.Outcome.SUCCESS);
        }
    }

    /**
     * Refreshes executionCheck from the task before logging it, so executionCheck must already
     * have been set by onReceive.
     */
    private void notifyTaskRunner(AutoTestTask task) {
        if(this.eventLog != null) {
            task.executionCheck.updateFrom(task);

            this.eventLog.logEvent(task.executionCheck);
        }
    }

    @Override
    public void onTaskProgress(AutoTestTask task) {
        dispatchEvent(TaskEvent.TASK_PROGRESS, task);
    }

    /**
     * With restart on, the current task is reset first so it can run again when the order wraps
     * back to it. If there is no next task, the sequence ends and the stored config is cleared.
     */
    private void handleNextTask(AutoTestConfig config, AutoTestTask currentTask) {

        if(config.isRestartSequence()) {
            currentTask.reset();
        }

        AutoTestTask nextTask = nextTask(config.getTasks(), currentTask, config.isRestartSequence());

        if(nextTask == null) {
            stopSequence(true);
        } else {
            scheduleAlarm(nextTask);
        }
    }

    /**
     * With three tasks, index 0 gives task 1, and index 2 gives null, or task 0 when
     * isUnlimitedSequence is set. A task not in the list has index -1 and yields task 0.
     */
    AutoTestTask nextTask(List<AutoTestTask> tasks, AutoTestTask currentTask, boolean isUnlimitedSequence) {
        if(tasks.isEmpty() || currentTask == null) {
            return null;
        }

        int currentIndex = tasks.indexOf(currentTask);

        boolean reachedEnd = currentIndex == tasks.size() - 1;

        if(reachedEnd && isUnlimitedSequence) {
            return tasks.get(0);
        } else {
            if(reachedEnd) {
                return null;
            } else {
                return tasks.get(currentIndex+1);
            }
        }
    }

    LogatLogger getEventLog() {
        return eventLog;
    }

    /**
     * Blanks the stored config, so a later load returns false.
     */
    void resetSequence() {
        if(this.config != null) {
            this.config.reset();
        }

        this.configStore.setAutoTestConfig("");
    }

    /**
     * Listeners are called in list order while the static sequenceLock is held. An event outside
     * the four cases calls nothing.
     */
    private void dispatchEvent(TaskEvent event, AutoTestTask task) {
        synchronized (sequenceLock) {
            if(this.listeners.isEmpty()) {
                return;
            }

            for (TaskCallback l : this.listeners) {

                switch (event) {
                    case TASK_STARTED:
                        l.onTaskStarted(task);
                        break;
                    case TASK_ABORTED:
                        l.onTaskAborted(task);
                        break;
                    case TASK_FINISHED:
                        l.onTaskFinished(task);
                        break;
                    case TASK_PROGRESS:
                        l.onTaskProgress(task);
                        break;
                }
            }
        }
    }

    /**
     * Stores wall-clock milliseconds under a key such as AUTOSPEEDTEST_start_ts, separate from the
     * elapsed-realtime value kept in lastEventTs.
     */
    private void startTaskTimer(AutoTestTask task)
    {
        // lastEventTs is taken from getElapsedRealtime, while getState compares it against
        // getElapsedRealtime too, so both sides use the same source.
        lastEventTs = SystemStats.getElapsedRealtime();
        PrefsEditor prefsEditor = new PrefsEditor();
        prefsEditor.putLong(task.type.toString() + startTsKeySuffix, SystemStats.getCurrentTimeMillis());
        prefsEditor.apply();
    }

    private void stopTaskTimer(AutoTestTask task)
    {
        lastEventTs = SystemStats.getElapsedRealtime();
        PrefsEditor prefsEditor = new PrefsEditor();
        prefsEditor.putLong(task.type.toString() + stopTsKeySuffix, SystemStats.getCurrentTimeMillis());
        prefsEditor.apply();
    }

    /**
     * Zeros lastEventTs and both keys for every TaskType, UNDEFINED included, so getState returns
     * NOT_INITIATED afterwards.
     */
    private void resetTimers() {
        lastEventTs = 0;
        PrefsEditor prefsEditor = new PrefsEditor();

        AutoTestTypes.TaskType[] allTypes = AutoTestTypes.TaskType.values();

        for(AutoTestTypes.TaskType type : allTypes) {
            prefsEditor.putLong(type.toString() + startTsKeySuffix, 0);
            prefsEditor.putLong(type.toString() + stopTsKeySuffix, 0);
            prefsEditor.apply();
        }
    }

    void setListener(TaskCounter countTask) {
        this.listener = countTask;
    }

    private void startWakelockIfNeeded(AutoTestConfig config) {
        if(config.isWakelockAcquired()) {
            acquireWakelock();
        }
    }

    private void releaseWakelockIfNeeded(AutoTestConfig config) {
        if(config.isWakelockAcquired()) {
            releaseWakelock();
        }
    }

    /**
     * A whitelisted task gets a lock even when the sequence flag is off.
     */
    private void acquireWakelockForTask(AutoTestTask task, AutoTestConfig config) {
        if(task.whitelisted || config.isWakelockAcquired()) {
            acquireWakelock();
        }
    }

    /**
     * With the sequence flag on, the lock outlasts the task and is released by stopSequence.
     */
    private void releaseWakelockForTask(AutoTestTask task, AutoTestConfig config) {
        if(task.whitelisted && !config.isWakelockAcquired()) {
            releaseWakelock();
        }
    }

    /**
     * Releases any held lock first, so repeated calls leave one lock. acquire has no timeout, so
     * the lock stays until releaseWakelock. If newWakeLock returns null, no lock is held.
     */
    private void acquireWakelock() {
        try {
            PowerSource powerSource = ServiceRegistry.getPowerApi();

            //release if present
            releaseWakelock();

            //acquire new wakelock
            if (wakeLock == null) {
                this.wakeLock = powerSource.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");

                if(this.wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    private void releaseWakelock() {
        try {
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Monitor.logError(e);
        }
    }

    /**
     * Reports SUSPENDED once the time since the last timer event reaches 1.25 × the estimated
     * total; an estimate of 100,000 ms gives a limit of 125,000 ms. Without a config or before any
     * timer event, it reports NOT_INITIATED.
     */
    ControllerState getState() {
        if (config != null && lastEventTs != 0) {
            long totalDuration = config.getTotalDuration();

            float suspendMultiplier = 1.25f;
            long diffTs = Math.abs(SystemStats.getElapsedRealtime() - lastEventTs);

            if (diffTs >= (long) (totalDuration * suspendMultiplier)) {
                return ControllerState.SUSPENDED;
            } else {
                return ControllerState.ONGOING;
            }
        }

        return ControllerState.NOT_INITIATED;
    }

    public enum ControllerState {
        NOT_INITIATED,
        ONGOING,
        SUSPENDED
    }
}

/*
 * Holds an automatic test sequence: its ordered tasks, run flags, an optional start time and
 * duration, and an optional bounding area. A config is built either through Builder or by parsing
 * a JSON object whose keys share the core.auto.cfg prefix. save writes the same keys back to
 * AutoTestPrefs as Base64 without line wraps, and load reads them again. writeTo emits a separate
 * short-key form for reports. getTotalDuration and getEndTimestamp derive timing figures from the
 * tasks and the period.
 */
package com.tm.autotest;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.connectivity.SystemStats;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.location.BoundingArea;
import com.tm.monitoring.Monitor;
import com.tm.prefs.AutoTestPrefs;

public class AutoTestConfig implements Reportable {
    /**
     * Fixed at 5 by the constructor. writeTo reports it as "v", but serializeToBase64 does not
     * store it.
     */
    private final int configVersion;
    /**
     * -1 marks a config with no id, and both isEmpty and reset rely on that value.
     */
    private long configId;
    private boolean restartSequence = false;
    private boolean queuedExecution = false;
    private boolean acquireWakelock = false;
    /**
     * Queued mode runs the tasks in list order, and getTasks hands out this same list.
     */
    private final List<AutoTestTask> tasks = new ArrayList<>();
    private boolean loggingEnabled = false;
    //milliseconds
    private long startTimestamp = 0;
    //minutes
    private long duration = 0;
    private boolean autoStart;
    /**
     * Wall-clock time of construction, replaced by a parsed value only when that value is
     * positive.
     */
    private long configInitTs;
    /**
     * The constructor and parseJson each set a new BoundingArea. The builder can replace it with
     * any value, so readers check for null before use.
     */
    private BoundingArea boundingArea;

    /**
     * Defaults are no id, the current time as init time, a default bounding area and every boolean
     * flag off.
     */
    AutoTestConfig() {
        this.configVersion = 5;
        this.configId = -1;
        this.configInitTs = SystemStats.getCurrentTimeMillis();
        this.boundingArea = new BoundingArea();
    }

    /**
     * this() sets the defaults first. If parseJson throws part-way, the fields parsed so far keep
     * their new values and the rest keep their defaults. The error is only logged.
     */
    private AutoTestConfig(JSONObject json)
    {
        this();

        try {
            parseJson(json);
        } catch (JSONException e) {
            Monitor.logError(e);
        }
    }

    /**
     * True only when there are no tasks and no id, so a config with an id but no tasks is not
     * empty.
     */
    public boolean isEmpty()
    {
        return tasks.isEmpty() && configId == -1;
    }

    /**
     * Clears only the tasks, the id and the queued flag. Start time, duration, bounding area and
     * the other flags keep their values.
     */
    public void reset()
    {
        if(!tasks.isEmpty())
        {
            tasks.clear();
        }
        configId = -1;
        queuedExecution = false;
    }

    private void addTask(AutoTestTask task)
    {
        tasks.add(task);
    }

    public void save()
    {
        // When encoding fails, serializeToBase64 returns an empty string, and storing it makes a
        // later load return false.
        String configString = serializeToBase64();

        AutoTestPrefs.INSTANCE.setAutoTestConfig(configString);
    }

    public boolean load()
    {
        String configString = AutoTestPrefs.INSTANCE.getAutoTestConfig();

        // An empty stored string short-circuits to false without any decoding.
        return configString.length() > 0 && loadEncoded(configString);
    }

    private boolean loadEncoded(String configString)
    {
        // Any failure is logged and gives false, whether invalid Base64, bad JSON or a task that
        // fails to parse. Fields parsed before the failure keep their new values.
        try {
            String jsonString = new String(Base64.decode(configString, Base64.NO_WRAP));
            JSONObject configJson = new JSONObject(jsonString);

            parseJson(configJson);

            return true;
        } catch (Exception e) {
            Monitor.logError(e);

            return false;
        }
    }

    /**
     * Missing keys fall back to defaults: the id to 0, start and duration to -1, flags to off.
     * Tasks are appended to the existing list without clearing it, so parsing into a config that
     * already holds tasks adds to them.
     */
    private void parseJson(JSONObject json) throws JSONException
    {
        configId = json.optLong("core.auto.cfg.id");
        startTimestamp = json.optLong("core.auto.cfg.start", -1);
        duration = json.optLong("core.auto.cfg.dur", -1);
        autoStart = json.optInt("core.auto.cfg.autostart", 0) > 0;

        // A stored init time of 0 or less keeps the construction time.
        if(json.optLong("core.auto.cfg.intitts", -1) > 0)
        {
            configInitTs = json.optLong("core.auto.cfg.intitts", -1);
        }

        // Each missing bound value becomes -1. Whether such an area counts as valid is decided by
        // BoundingArea.isValid.
        boundingArea = new BoundingArea(
                json.optDouble("core.auto.cfg.bound.latcenter", -1),
                json.optDouble("core.auto.cfg.bound.loncenter", -1),
                json.optDouble("core.auto.cfg.bound.latradius", -1),
                json.optDouble("core.auto.cfg.bound.lonradius", -1)
        );

        // Only a value of 1 turns these flags on, whereas autostart above accepts any positive
        // value. optInt also reads back the "1" and "0" strings that serializeToBase64 writes.
        queuedExecution = json.optInt("core.auto.cfg.seq.queued", 0) == 1;
        acquireWakelock = json.optInt("core.auto.cfg.seq.wl", 0) == 1;
        loggingEnabled = json.optInt("core.auto.cfg.log", 0) == 1;
        restartSequence = json.optInt("core.auto.cfg.seq.restart", 0) == 1;

        JSONObject globalStJson = json.optJSONObject("core.auto.cfg.global.st");
        JSONObject globalCallJson = json.optJSONObject("core.auto.cfg.global.call");
        JSONObject globalDataJson = json.optJSONObject("core.auto.cfg.global.data");
        json.optJSONObject("core.auto.cfg.global.st");

        // getJSONArray and getJSONObject throw JSONException when a value has another type, which
        // ends parsing with the tasks read so far. Each task receives the three global objects,
        // and any of them is null when its key is absent.
        if (json.has("core.auto.cfg.seq.tasks")) {
            JSONArray taskArray = json.getJSONArray("core.auto.cfg.seq.tasks");
            int size = taskArray.length();

            for (int i = 0; i < size; i++) {
                JSONObject taskJson = taskArray.getJSONObject(i);

                addTask(new AutoTestTask(taskJson, globalStJson, globalCallJson, globalDataJson));
            }
        }
    }

    /**
     * Writes the same keys that parseJson reads. The four flags go out as "1"/"0" strings, while
     * autostart goes out as an int. The bound keys are left out without a valid area, and the task
     * array is left out without tasks.
     */
    private String serializeToBase64()
    {
        try {
            JSONObject cfgObj = new JSONObject();

            cfgObj.put("core.auto.cfg.id", configId);
            cfgObj.put("core.auto.cfg.start", startTimestamp);
            cfgObj.put("core.auto.cfg.dur", duration);
            cfgObj.put("core.auto.cfg.autostart", autoStart ? 1 : 0);
            cfgObj.put("core.auto.cfg.intitts", configInitTs);

            if(boundingArea != null && boundingArea.isValid())
            {
                cfgObj.put("core.auto.cfg.bound.latcenter", boundingArea.getCenterLat());
                cfgObj.put("core.auto.cfg.bound.loncenter", boundingArea.getCenterLon());
                cfgObj.put("core.auto.cfg.bound.latradius", boundingArea.getRadiusLat());
                cfgObj.put("core.auto.cfg.bound.lonradius", boundingArea.getRadiusLon());
            }

            cfgObj.put("core.auto.cfg.seq.queued", queuedExecution ? "1" : "0");
            cfgObj.put("core.auto.cfg.seq.wl", acquireWakelock ? "1" : "0");
            cfgObj.put("core.auto.cfg.log", loggingEnabled ? "1" : "0");
            cfgObj.put("core.auto.cfg.seq.restart", restartSequence ? "1" : "0");

            if (!tasks.isEmpty()) {
                JSONArray tasksJson = new JSONArray();

                for (AutoTestTask task : tasks) {
                    JSONObject taskJson = task.toJson();

                    // Tasks whose toJson returns null are dropped from the stored array.
                    if(taskJson != null)
                    {
                        tasksJson.put(taskJson);
                    }
                }

                cfgObj.put("core.auto.cfg.seq.tasks", tasksJson);
            }

            // getBytes uses the platform default charset, matching the new String(...) call in
            // loadEncoded.
            return Base64.encodeToString(cfgObj.toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            Monitor.logError(e);
        }

        return "";
    }

    boolean hasBoundingArea()
    {
        return this.boundingArea != null && this.boundingArea.isValid();
    }

    boolean isQueuedTaskExecution() {
        return queuedExecution;
    }

    boolean isWakelockAcquired() {
        return acquireWakelock;
    }

    public long getConfigId() {
        return configId;
    }

    boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public BoundingArea getBoundingArea()
    {
        return this.boundingArea;
    }

    @Override
    public String toString() {
        return "AutoTestConfig{" +
                "queuedTaskExecution=" + queuedExecution +
                ", acquireFullWakelockForSequence=" + acquireWakelock +
                ", tasks=" + tasks +
                ", loggingEnabled=" + loggingEnabled +
                ", configId='" + configId + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", duration=" + duration +
                ", autoStartTasks=" + autoStart +
                ", boundingArea=" + boundingArea +
                ", configVersion=" + configVersion +
                ", configId=" + configId +
                ", configInitTs=" + configInitTs +
                ", isRestartSequence=" + restartSequence +
                '}';
    }

    /**
     * Wraps the writeTo output as ATCFG{...}.
     */
    public void appendTo(StringBuilder sb) {

        JsonBuilder j = new JsonBuilder();

        writeTo(j);

        sb.append("ATCFG{");
        sb.append(j.toString());
        sb.append("}");
    }

    /**
     * Report form with short keys. Unlike serializeToBase64, it includes the version, and it hands
     * the task list to putWritableArray with element tag "t".
     */
    @Override
    public void writeTo(JsonBuilder j) {

        j.
                putInt("v", configVersion).
                putTimestamp("cits", configInitTs).
                putBoolean("qe", queuedExecution).
                putBoolean("wl", acquireWakelock).
                putBoolean("log", loggingEnabled).
                putBoolean("restart", restartSequence).
                putLong("id", configId).
                putTimestamp("sts", startTimestamp).
                putLong("dur", duration).
                putBoolean("as", autoStart);

                if(hasBoundingArea()) {
                    this.boundingArea.writeTo(j);
                }

        j.putWritableArray("tasks", "t", tasks);

    }

    boolean isAutoStart() {
        return autoStart;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Duration is in minutes. For example, a start of 1,000,000 ms and 30 minutes give 1,000,000 +
     * 30 × 60,000 = 2,800,000. The result is -1 unless both values are positive.
     */
    long getEndTimestamp() {
        if(startTimestamp > 0 && duration > 0)
        {
            return startTimestamp + (duration * 60000L);
        }
        return -1;
    }

    /**
     * Estimate in milliseconds, used by the controller's getState. Each task counts its larger
     * timeout plus its executionPeriod; queued mode sums these, otherwise the largest one wins.
     * For example, tasks of (timeout 30,000, period 60,000) and (10,000, 5,000) give 90,000 +
     * 15,000 = 105,000 when queued and max(90,000, 15,000) = 90,000 otherwise.
     */
    long getTotalDuration() {
        if(tasks.isEmpty()) {
            return 0;
        }

        long estimateMillis = 0;

        for(AutoTestTask task : tasks) {
            //use whichever is larger: the task's timeout or its timeout in seconds
            long taskEstimate = Math.max(task.getTimeoutMillis(), task.timeoutSeconds * 1000L);

            if(queuedExecution) {
                taskEstimate += task.executionPeriod;
                estimateMillis += taskEstimate;
            } else {
                estimateMillis = Math.max(estimateMillis, task.executionPeriod + taskEstimate);
            }
        }

        return estimateMillis;
    }

    boolean isRestartSequence() {
        return restartSequence;
    }

    /**
     * Returns the live list, so callers see and change the config's own tasks.
     */
    List<AutoTestTask> getTasks() {
        return tasks;
    }


    /**
     * The setters write straight into one config instance. build therefore returns that same
     * object each time, and later setter calls still change it.
     */
    public static class Builder {
        AutoTestConfig config;

        /**
         * Entry point for new sequences. Unlike the plain constructor, it turns on queued
         * execution and the sequence wakelock.
         */
        Builder() {
            config = new AutoTestConfig();
            config.queuedExecution = true;
            config.acquireWakelock = true;
        }

        /**
         * Parses through the private constructor, so parse errors are logged, not thrown.
         */
        public Builder(JSONObject json) {
            this.config = new AutoTestConfig(json);
        }

        public Builder setConfigId(long configId)
        {
            config.configId = configId;
            return this;
        }

        public Builder setStartTimestamp(long ts)
        {
            config.startTimestamp = ts;
            return this;
        }

        public Builder setDuration(long durationMinutes)
        {
            config.duration = durationMinutes;
            return this;
        }

        public Builder setBoundingArea(BoundingArea boundingArea)
        {
            config.boundingArea = boundingArea;
            return this;
        }

        public AutoTestConfig build() {
            return config;
        }
    }
}

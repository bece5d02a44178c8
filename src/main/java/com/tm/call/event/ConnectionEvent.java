/*
 * Captures an automated task's state together with device conditions (battery, network connection,
 * uptime and restart counts) and writes them as report JSON. The task constructor records the
 * start time and task identity, then updateFrom stamps the end time and result and refreshes the
 * device state. Calling updateFrom again restamps these values. The raw constructor instead wraps
 * a single key and value that writeTo emits alone. Subclasses call the base writeTo before adding
 * their own fields.
 */
package com.tm.call.event;

import com.tm.autotest.AutoTestTask;
import com.tm.autotest.AutoTestTypes;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.ProfileStats;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.network.MemoryUsageSampler;

public class ConnectionEvent implements Reportable {

    private AutoTestTypes.TaskType type = AutoTestTypes.TaskType.UNDEFINED;
    private long id = 0;
    private long initTs = 0;
    private long endTs = 0;
    private boolean finished = false;
    private AutoTestTypes.TaskState result = AutoTestTypes.TaskState.INIT;
    private AutoTestTypes.ConditionResult connType = AutoTestTypes.ConditionResult.UNDEFINED;
    private AutoTestTypes.TaskType blockType = AutoTestTypes.TaskType.UNDEFINED;
    private long blockId = 0;
    private int battLevel = -1;
    private int battState = -1;
    private int battPlugged = -1;
    /**
     * This initializer runs for both constructors, so raw events also query the network state.
     */
    private boolean radioOn = NetworkUtil.isNetworkConnected();
    private long appUptime = 0;
    private int appRestarts = 0;
    private int deviceRestarts = 0;
    private long tmsUptime = 0;
    private String key = "";
    private String value = "";
    private boolean isRaw = false;

    public ConnectionEvent(AutoTestTask task) {
        this.initTs = SystemStats.getCurrentTimeMillis();
        this.type = task.getType();
        this.id = task.getTaskId();

        // The battery is read here and again through updateFrom, and the later reading is the one
        // kept.
        loadBattery();
        updateFrom(task);
    }

    public ConnectionEvent(String key, String value) {
        this.isRaw = true;
        this.key = key;
        this.value = value;
    }

    private void loadBattery() {
        BatteryStatus battery = Monitor.getInstance().getBatteryStatus();
        battPlugged = battery.getPlugged();
        battLevel = battery.getLevel();
        battState = battery.getStatus();
    }

    public void updateFrom(AutoTestTask task) {
        // With a null task only the device state is refreshed, and the end time and result keep
        // their earlier values.
        if (task!=null) {
            finished = task.isRunning();
            // Each call moves endTs to now, so the last updateFrom before writing sets the
            // reported end.
            endTs = SystemStats.getCurrentTimeMillis();
            result = task.status;
            connType = task.getResultCode();
        }

        loadSystemState();
    }

    private void loadSystemState() {
        loadBattery();

        radioOn = NetworkUtil.isNetworkConnected();

        ProfileStats profileStats = Monitor.getProfileStats();
        // Without profile stats the uptime and restart fields keep their previous values, which
        // are 0 on the first load.
        if (profileStats != null) {
            profileStats.updateUptime();
            appUptime = profileStats.getUptimeInSeconds();
            appRestarts = profileStats.getAppRestartCount();
            deviceRestarts = profileStats.getDeviceRestartCount();
        }

        tmsUptime = Monitor.getElapsedSeconds();
    }

    @Override
    public void writeTo(JsonBuilder jb) {
        // Raw events write only their key and value, with none of the task or device fields.
        if (isRaw) {
            jb.putString(key, value);
            return;
        }

        jb.putInt("type", type.getCode())
                .putLong("id", id)
                .putTimestamp("initTs", initTs)
                .putTimestamp("endTs", endTs)
                .putBoolean("finished", finished)
                .putInt("result", result.getCode())
                .putInt("startCon", connType.getCode())
                .putInt("blockType", blockType.getCode())
                .putLong("blockId", blockId)
                .putBoolean("radioOn", radioOn);

        writeBattery(jb);
        writeUptime(jb);
        writeMemory(jb);
    }

    private void writeUptime(JsonBuilder jb) {
        jb.putLong("appUptime", appUptime);
        jb.putInt("appRestarts", appRestarts);
        jb.putInt("deviceRestarts", deviceRestarts);
        jb.putLong("tmsUptime", tmsUptime);
    }

    private void writeMemory(JsonBuilder jb) {
        // Memory averages are read from the sampler when writing, not captured along with the rest
        // of the state.
        MemoryUsageSampler memoryUsageSampler = Monitor.getInstance().getMemoryUsageSampler();
        jb.putLong("memTpd", memoryUsageSampler.getPdStat().getAvgMemory());
        jb.putLong("memTsd", memoryUsageSampler.getSdStat().getAvgMemory());
        jb.putLong("memTps", memoryUsageSampler.getPssStat().getAvgMemory());
    }

    private void writeBattery(JsonBuilder jb) {
        jb.putInt("battLev", battLevel);
        jb.putInt("battState", battState);
        jb.putInt("battPlugged", battPlugged);
    }

    /**
     * The constructors never set the block type or id, so they stay UNDEFINED and 0 unless these
     * setters are called.
     */
    public void setBlockType(AutoTestTypes.TaskType blockType) {
        this.blockType = blockType;
    }

    public void setBlockId(long blockId) {
        this.blockId = blockId;
    }

    public long getInitTs() {
        return initTs;
    }
}

package com.ixvoza.netperform.push;

import com.ixvoza.example.SdkStandIn;
import com.ixvoza.standin.RemoteTaskDesk;
import com.ixvoza.standin.SpeedTestServer;
import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.tasks.config.TaskConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Remote tasks for the push tests: the stand-in holds the task data of a task id, a push message
 * names the id.
 */
public final class PushedTasks {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() % 1000000L * 100L);

    private PushedTasks() {
    }

    /** A task id no test used before in this run or in an earlier one. */
    public static long newTaskId() {
        return NEXT_ID.incrementAndGet();
    }

    public static RemoteTaskDesk desk() throws Exception {
        return RemoteTaskDesk.of(SdkStandIn.server());
    }

    /** The stand-in serves the tasks as the task data of the id. */
    public static void serve(long taskId, JSONObject... tasks) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject task : tasks) {
            array.put(task);
        }
        desk().putTaskData(taskId, SpeedTestServer.container(new JSONObject().put("tasks", array).toString()));
    }

    /** The "netperform" value of a push message that names the task ids. */
    public static String taskMessage(long... taskIds) throws JSONException {
        JSONArray tasks = new JSONArray();
        for (long taskId : taskIds) {
            tasks.put(new JSONObject().put("id", taskId));
        }
        return new JSONObject().put("tasks", tasks).toString();
    }

    /** Whether the monitor's task tracker holds the task with the identifier now. */
    public static boolean tracked(String identifier) {
        for (TaskConfig task : Monitor.getInstance().getTaskManager().getTasksAt(SystemStats.getCurrentTimeMillis())) {
            if (task.getIdentifier().equals(identifier)) {
                return true;
            }
        }
        return false;
    }
}

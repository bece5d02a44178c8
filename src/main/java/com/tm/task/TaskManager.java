package com.tm.task;

import android.location.Location;

import com.tm.connectivity.SystemStats;
import com.tm.timeutil.DateUtil;
import com.tm.location.BoundingArea;
import com.tm.location.GeoChecks;
import com.tm.monitoring.Monitor;
import com.tm.tasks.TaskScheduler;
import com.tm.tasks.config.AutoTestTaskConfig;
import com.tm.tasks.config.TaskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the day's task configurations and keeps the active mobile-network ("current") and
 * other-network ("next") tasks.
 */
public class TaskManager {

	private final ArrayList<TaskConfig> tasks = new ArrayList<>();
	private TaskConfig currentTask = null;
	private TaskConfig nextTask = null;
	private final TaskScheduler taskListener;
	private long dayStart;

	public TaskManager(TaskScheduler listener) {
		taskListener = listener;
	}

	/**
	 * Clears current task configuration
	 */
	public void clearTasks() {
		tasks.clear();
	}

	/**
	 * Returns list of tasks that are current at the time ts
	 *
	 * @param ts timestamp
	 * @return list of TaskConfig
	 */
	public List<TaskConfig> getTasksAt(long ts) {
		List<TaskConfig> taskList = new ArrayList<>();

		// A task is active when its start is at or before ts and ts is before its end; the end is
		// exclusive.
		if (!tasks.isEmpty()) {
			for (TaskConfig task : tasks)
				if (task != null && task.getStartTs() <= ts && ts < task.getEndTs())
					taskList.add(task);
		}

		return taskList;
	}

	/**
	 * Returns currently running {@link TaskConfig} with mobile network association
	 *
	 * @param ts timestamp
	 * @return TaskConfig task or null if not found
	 */
	public TaskConfig getCurrentTaskAt(long ts) {
		return (currentTask != null && currentTask.getStartTs() <= ts && ts < currentTask.getEndTs()) ? currentTask : null;
	}

	/**
	 * Returns currently running {@link TaskConfig} with non-mobile network association
	 *
	 * @param ts timestamp
	 * @return TaskConfig task or null if not found
	 */
	public TaskConfig getNextTaskAt(long ts) {
		// Stays null until updateTaskStates has selected a next task.
		return (nextTask != null && nextTask.getStartTs() <= ts && ts < nextTask.getEndTs()) ? nextTask : null;
	}

	/**
	 * Loads active tasks and updates the {@link TaskManager}
	 */
	public void loadTasks() {
		long now = SystemStats.getCurrentTimeMillis();

		dayStart = DateUtil.getStartOfDay(now);

		// Fill active tasks of the current day
		List<TaskConfig> taskList = Monitor.getMeasurementStore().getSchedTasks(dayStart, dayStart + 86400000L);
		// An empty result keeps the previously loaded tasks instead of clearing them.
		if (taskList.size() > 0) {
			tasks.clear();
			tasks.addAll(taskList);
		}

		// Update task states with current geo location (if available)
		Location location = Monitor.getLastLocation();
		if (location != null){
			updateTaskStates(now, location.getLatitude(), location.getLongitude());
		} else {
			updateTaskStates(now, null, null);
		}

		// Cleanup runs after the states are updated, using the same day start.
		Monitor.getMeasurementStore().deleteSchedTasksEndedBefore(dayStart);
	}

	/**
	 * Stores a list of tasks
	 *
	 * @param tasks to store
	 */
	public static void storeTasks(List<TaskConfig> tasks) {
		// One failing task ends the loop, so the tasks after it are not stored.
		try {
			for (TaskConfig task : tasks) {
				String type = task.getType().toString();
				String name = task.getName();
				String id = task.getIdentifier();
				long startTs = task.getStartTs();
				long endTs = task.getEndTs();
				String params = task.getJsonData().toString();
				Monitor.getMeasurementStore().saveSchedTask(type, name, id, startTs, endTs, params);
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/**
	 * Updates the active task.
	 * The current task will be which match the mobile network association ("m").
	 * The next task will be which match other networks than mobile, such as "w".
	 * Checks done here are: time is active, geo-fenced tasks have active position.
	 *
	 * @param ts        timestamp
	 * @param latitude  geo location
	 * @param longitude geo location
	 */
	public void updateTaskStates(long ts, Double latitude, Double longitude) {
		TaskConfig currentTask = null;
		TaskConfig nextTask = null;

		// Later matching tasks overwrite earlier ones, so the last match in list order wins.
		for (TaskConfig task : tasks) {
			if (task != null) {
				// Here the end timestamp is inclusive, unlike in getTasksAt; geo-fenced tasks are
				// only considered when a position is known.
				if (task.isGeoFenced() && task.getStartTs() <= ts && ts <= task.getEndTs() && latitude != null && longitude != null) {
					BoundingArea geoFencing = task.getGeoFencingElement().toGeoFence();
					if (GeoChecks.isInside(latitude, longitude, geoFencing)) {
						// Rat type "m" sets only the current task, "w" only the next task, and any
						// other value sets both.
						if ("m".equals(task.getRatType())) {
							currentTask = task;
						} else if ("w".equals(task.getRatType())) {
							nextTask = task;
						} else {
							currentTask = task;
							nextTask = task;
						}
					}
				} else if(!task.isGeoFenced() && task.getStartTs() <= ts && ts <= task.getEndTs()) {
					if ("m".equals(task.getRatType())) {
						currentTask = task;
					} else if ("w".equals(task.getRatType())) {
						nextTask = task;
					} else {
						currentTask = task;
						nextTask = task;
					}
				}

				// Forward time events
				if (task.getType() == TaskConfig.TaskType.EventTask) {
					taskListener.handleTimeEvent(task);
				}
			}
		}

		// Forward AutoTestTasks to executor, once, for the task that the loop selected
		if (currentTask != null && currentTask.getType() == TaskConfig.TaskType.AutoTestTask) {
			taskListener.forwardAutoTest((AutoTestTaskConfig) currentTask);
		}

		// The fields are assigned only after the loop, so lookups see either the old or the new
		// selection, never a partial one.
		this.currentTask = currentTask;
		this.nextTask = nextTask;
	}

	public void saveTask(TaskConfig task) {
		Monitor.getMeasurementStore().saveSchedTaskWithState(task.getType().toString(), task.getName(), task.getIdentifier(), task.getStartTs(), task.getEndTs(), task.getJsonData().toString(), task.getState());
	}

	public void appendTaskLog(StringBuilder b) {
		try {
			long now = SystemStats.getCurrentTimeMillis();
			List<TaskConfig> tasks = getTasksAt(now);
			if (tasks != null) {
				if (!tasks.isEmpty()) {
					b.append("runTasks{");
					b.append("v{2}");
					for (int i = 0; i < tasks.size(); ++i) {
						TaskConfig task = tasks.get(i);
						if (task != null) {
							// Entries are written as e<index>{identifier|state}, with the index
							// taken from the active-task list.
							b.append("e").append(i).append("{").append(task.getIdentifier()).append("|").append(task.getState()).append("}");
						}
					}
					b.append("}");
				}
			}
		} catch (Exception e) {
			Monitor.logError(e);
		}
	}

	public long getDayStart() {
		return dayStart;
	}
}

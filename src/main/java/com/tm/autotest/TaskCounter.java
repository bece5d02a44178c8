/*
 * Keeps per-task counters of attempts, successes and failures in preferences, each under a prefix
 * plus the task id, with a pipe-separated list of every recorded id so clearAll can find and
 * remove each task's keys. record adds the id to that list, stores the task's type code, then
 * bumps the one counter matching the outcome. Counters are read through PrefsKeys and written
 * through the PrefsEditor.
 */
package com.tm.autotest;

import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefsEditor;
import com.tm.prefs.PrefsKeys;

import java.util.ArrayList;
import java.util.List;

public class TaskCounter {
	private String keySetKey = "KEY_CNT_KEYSET";

	private String typePrefix = "CNT_TYPE_";

	private String successPrefix = "CNT_SUCCESS_";

	private PrefsEditor store = new PrefsEditor();

	private String failPrefix = "CNT_FAIL_";

	public enum Outcome {
		ATTEMPT,
		SUCCESS,
		FAIL,
	}

	private String attemptPrefix = "CNT_ATTEMPT_";

	TaskCounter() {
	}

	/**
	 * Write a counter hit for the given task and its outcome.
	 */
	void record(AutoTestTask task, Outcome outcome) {
		if (task == null) {
			return;
		}

		addTaskId(task.taskId);

		String taskId = String.valueOf(task.taskId);

		store.putInt(typePrefix + taskId, task.getType().getCode());

		if (outcome == Outcome.SUCCESS) {
			// A missing counter reads as 0, so the first success stores 1, and a stored 2 becomes
			// 3.
			int success = PrefsKeys.getInt(successPrefix + taskId, 0) + 1;
			store.putInt(successPrefix + taskId, success);
		}
		if (outcome == Outcome.ATTEMPT) {
			int attempt = PrefsKeys.getInt(attemptPrefix + taskId, 0) + 1;
			store.putInt(attemptPrefix + taskId, attempt);
		}
		if (outcome == Outcome.FAIL) {
			int fail = PrefsKeys.getInt(failPrefix + taskId, 0) + 1;

			store.putInt(failPrefix + taskId, fail);
		}

		// The id list was already applied in addTaskId, and this apply writes the type and
		// counter.
		store.apply();
	}

	void clearAll() {
		List<Long> idsList = loadTaskIds();

		if ((idsList == null) || (idsList.isEmpty())) {
			return;
		}

		for (long taskId : idsList) {
			store.remove(typePrefix + taskId);
			store.remove(successPrefix + taskId);
			store.remove(attemptPrefix + taskId);
			store.remove(failPrefix + taskId);
		}

		// The id list is removed only after the per-id keys, which were found through it.
		store.remove(keySetKey);
		store.apply();
	}

	private void addTaskId(long taskId) {
		List<Long> idsList = loadTaskIds();
		// Checking first keeps each id listed once, however often it is recorded.
		if (!idsList.contains(taskId)) {
			idsList.add(taskId);
			saveTaskIds(idsList);
		}
	}

	private List<Long> loadTaskIds() {
		// An empty string means no ids, so "5|12" yields [5, 12], "7" with no pipe yields [7], and
		// an unparsable piece is logged and skipped.
		String ids = PrefsKeys.getStringOrDefault(keySetKey, "");
		List<Long> idsList = new ArrayList<>();
		if (ids.length() > 0) {
			if (ids.contains("|")) {
				for (String s : ids.split("\\|")) {
					try {
						idsList.add(Long.valueOf(s));
					} catch (NumberFormatException e) {
						Monitor.logError(e);
					}
				}
			} else {
				try {
					idsList.add(Long.valueOf(ids));
				} catch (NumberFormatException e) {
					Monitor.logError(e);
				}
			}
		}
		return idsList;
	}

	private void saveTaskIds(List<Long> idsList) {
		// Empty lists are never written, so the stored list is left as it was.
		if ((idsList == null) || (idsList.isEmpty())) {
			return;
		}

		String output = "";
		// Joins [5, 12] into "5|12", the form loadTaskIds splits.
		for (int i = 0; i < idsList.size(); i++) {
			if (i == 0) {
				output = String.valueOf(idsList.get(i));
			} else {
				output = output + "|" + String.valueOf(idsList.get(i));
			}
		}

		store.putString(keySetKey, output);
		store.apply();
	}
}

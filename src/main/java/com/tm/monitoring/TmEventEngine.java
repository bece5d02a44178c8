/*
 * Turns time and redial events into notification events for registered listeners, either at once
 * or through a delayed alarm broadcast. sendEvent posts each event to a Handler as its type code.
 * handleMessage maps the code back to an event type and finds the matching event task active now.
 * Per-task counters kept in preferences decide whether an event passes. scheduleEvent then either
 * notifies listeners immediately or sets an alarm whose broadcast returns through onReceive.
 * Events waiting on alarms are kept in pendingEvents so cancelAlarms can cancel them.
 */
package com.tm.monitoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tm.connectivity.SystemStats;
import com.tm.consent.DataCodec;
import com.tm.consent.IntentUtils;
import com.tm.consent.Logger;
import com.tm.prefs.PrefsEditor;
import com.tm.prefs.PrefsKeys;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.AlarmScheduler;
import com.tm.task.TaskManager;
import com.tm.tasks.config.ActionElement;
import com.tm.tasks.config.TaskConfig;
import com.tm.tasks.config.TaskEventData;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TmEventEngine extends BroadcastReceiver implements Handler.Callback {
	
	/**
	 * Static, so all engines share this lock; it guards the listener list during add, remove and
	 * notify.
	 */
	private static final Object eventLock = new Object();

	private final ArrayList<NetPerformEventListener> listeners = new ArrayList<NetPerformEventListener>();
	
	/**
	 * Events that have an alarm set; only cancelAlarms clears this list.
	 */
	private List<NetPerformEvent> pendingEvents = new ArrayList<NetPerformEvent>();

	private PowerManager.WakeLock wakeLock;
	private Handler handler;
	private Calendar calendar;
	private TaskManager taskStore;

	/**
	 * Registers this receiver for the delayed-event action at once, so alarm broadcasts arrive
	 * from construction on. On API 33 and above the receiver is registered as not exported.
	 */
	TmEventEngine(TaskManager aTaskStore) {
		this.handler = new Handler(this);
		this.taskStore = aTaskStore;
		this.calendar = Calendar.getInstance();
		this.calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(DataCodec.prefixWithId("TM_EVENT_DELAYED"));
		if (Build.VERSION.SDK_INT >= 33) {
			Monitor.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			Monitor.getContext().registerReceiver(this, filter);
		}
	}

	void sendEvent(TmEvent aTmEvent) {
		if (handler == null) return;

		Message msg = new Message();
		// handleMessage reads what as an index into EventType.values(), so the type code must be
		// the enum ordinal for the event to be routed.
		msg.what = aTmEvent.getTypeCode();
		if (aTmEvent.getBundle() != null) {
			msg.setData(aTmEvent.getBundle());
		}

		// A time event is dropped while one with the same code is queued, including a delayed
		// retransmission, so at most one waits at a time.
		if (aTmEvent.getEventType() == TmEvent.EventType.TIME_EVENT && handler.hasMessages(aTmEvent.getTypeCode())) {
			return;
		}

		Logger.logInfo("TMEventEngine", "Send event to engine: " + aTmEvent.getEventType().toString());
		handler.sendMessage(msg);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try { 
			// An out-of-range code throws and is logged by the catch below. Returning false lets
			// the Handler's own handleMessage run, which has no override here.
			final TmEvent.EventType type = TmEvent.EventType.values()[msg.what];
			final Bundle bundle = msg.getData();

			switch(type) {
				case REDIALING_EVENT:
					handleRedialEvent(new TmEvent(type, bundle));
					break;
				case TIME_EVENT:
					handleTimeEvent(new TmEvent(type, bundle));
					break;

				default: break;
			}
		} catch(Exception exc) { Monitor.logError(exc); }
		return false;
	}

	private void handleTimeEvent(TmEvent aTmEvent) {
		Logger.logInfo("TMEventEngine", "handle time event: " + aTmEvent.getEventType().toString());

		// Only an event task that is not yet scheduled and has both a rule and an action is
		// handled.
		TaskConfig task = findTask(TaskConfig.TaskType.EventTask, aTmEvent.getTypeCode());
		if (task != null 
			&& task.hasTaskRule() && task.hasActionElement()
			&& !task.isScheduled()) {

			Logger.logInfo("TMEventEngine", "task received");
			Logger.logInfo("TMEventEngine", "message transmitted");

			TaskEventData rule = task.getTaskRule();
			if (validateTask(task, rule)) {
				Logger.logInfo("TMEventEngine", "Event valid");
				scheduleEvent(task, rule);

				// The repeat is an empty message after the interval in seconds, so 300 becomes
				// 300,000 ms. removeMessages first keeps only one queued.
				if (rule.getRetransmitInterval() > 0) {
					handler.removeMessages(aTmEvent.getTypeCode());
					handler.sendEmptyMessageDelayed(aTmEvent.getTypeCode(), rule.getRetransmitInterval() * 1000L);
					Logger.logInfo("TMEventEngine", "Event retransmission");
				}
			}
		}
	}

	private void handleRedialEvent(TmEvent aTmEvent) {
		Logger.logInfo("TMEventEngine", "handle redial event: " + aTmEvent.getEventType().toString());

		// Missing extras count as 0 for both duration and timespan, which the rule's ranges then
		// judge.
		int callDuration = 0;
		int callTimespan = 0;
		final Bundle data = aTmEvent.getBundle();
		if (data != null) {
			callDuration = data.getInt("CALL_DUR", 0);
			callTimespan = data.getInt("CALL_TIMESPAN", 0);
		}

		TaskConfig task = findTask(TaskConfig.TaskType.EventTask, aTmEvent.getTypeCode());
		if (task != null 
			&& task.hasTaskRule() && task.hasActionElement()
			&& !task.isScheduled()) {

			TaskEventData rule = task.getTaskRule();
			if (matchesRedial(task, rule, callDuration, callTimespan)) {
				scheduleEvent(task, rule);
			}
		}
	}
	
	private void scheduleEvent(TaskConfig aTask, TaskEventData aRule) {
		NetPerformEvent npEvent = buildEvent(aTask);
		if (npEvent != null) {
			// The wait is the larger of the time until the hour window and the rule's delay. For
			// example, 2 hours until the window and a 30 minute delay gives 7,200,000 ms. Inside
			// the window with a delay of 0, the event fires now.
			long delayForDay = delayUntilWindow(aRule.getStartHour(), aRule.getEndHour());

			long max = Math.max(delayForDay, aRule.getDelayMinutes() * 60000L);
			Logger.logInfo("TMEventEngine", "delayForDay: " + delayForDay + " max: " + max + " rule.delay: " + aRule.getDelayMinutes());

			if (max > 0) {
				scheduleAlarm(npEvent, max);
				if (!pendingEvents.contains(npEvent)) {
					pendingEvents.add(npEvent);
				}
			} else {
				// A partial wake lock is taken only when the device state tracker reports the
				// device as not on. It is held while listeners run, and releaseWakeLock accepts a
				// null lock.
				if (!Monitor.getInstance().getDeviceStateTracker().isOn()) {
					acquireWakeLock();
				}

				notifyListeners(npEvent);
				releaseWakeLock();
			}
		}
	}

	private void scheduleAlarm(NetPerformEvent aNetPerformEvent, long aTimespan) {
		PendingIntent aIntent = createAlarmIntent(aNetPerformEvent);
		SystemStats.scheduleWakeup(aIntent, aTimespan);
	}

	private PendingIntent createAlarmIntent(NetPerformEvent aNetPerformEvent) {
		// The action matches the filter registered in the constructor, and setPackage limits
		// delivery to this app.
		Intent intent = new Intent(DataCodec.prefixWithId("TM_EVENT_DELAYED"));
		intent.setPackage(Monitor.getContext().getPackageName());
		intent = IntentUtils.putParcelable(intent, "TM_EVENT_DELAYED_EXTRA", aNetPerformEvent);
		// PendingIntent matching ignores extras, so the request code is taken from the event
		// object, giving each pending event its own PendingIntent. cancelAlarms() finds alarms this way.
		return PendingIntent.getBroadcast(Monitor.getContext(), aNetPerformEvent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent != null
				&& intent.getAction() != null
				&& intent.getAction().equals(DataCodec.prefixWithId("TM_EVENT_DELAYED"))
				&& intent.hasExtra("TM_EVENT_DELAYED_EXTRA")) {

				Logger.logInfo("TMEventEngine", "received alarm");
				// The wake lock is held from receipt until every listener has been notified.
				acquireWakeLock();

				NetPerformEvent npEvent = (NetPerformEvent) IntentUtils.getParcelable(intent, "TM_EVENT_DELAYED_EXTRA");
				notifyListeners(npEvent);

				releaseWakeLock();
			}
		} catch(Exception exc) { Monitor.logError(exc); }
	}

	private void acquireWakeLock() {
		try {
			// Any lock still held is released first, so at most one lock is outstanding.
			// newWakeLock may return null, and then nothing is acquired.
			if (wakeLock != null) {
				wakeLock.release();
			}

			wakeLock = ServiceRegistry.getPowerApi().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMEventEngine Wakelock");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		} catch(Exception exc) { Monitor.logError(exc); }
	}

	private void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
			wakeLock = null;
		} catch(Exception exc) { Monitor.logError(exc); }
	}
	
	/**
	 * Passes only when the engine counter reaches its limit and the roaming counter does not. The
	 * roaming counter advances only on such passes. With roaming limit 2, the first pass is valid
	 * and the second marks the task scheduled and fails. With roaming limit 1, the first pass is
	 * valid and also marks the task scheduled.
	 */
	private boolean validateTask(TaskConfig aTask, TaskEventData aRule) {
		boolean valid = false;
		boolean tmLimit = checkTmLimit(aTask.getIdentifier(), aRule.getTmEventLimit());

		boolean roamingLimit = false;
		if (tmLimit) {
			roamingLimit = checkRoamingLimit(aTask.getIdentifier(), aRule.getRoEventLimit());
		}

		if (roamingLimit || aRule.getRoEventLimit() == 1) {
			aTask.schedule();
		}

		if (tmLimit && !roamingLimit) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Applies the same counting as validateTask, but only after the duration lies within the
	 * inclusive min–max range and the timespan does not exceed its maximum. Calls outside these
	 * ranges leave both counters untouched.
	 */
	private boolean matchesRedial(TaskConfig aTask, TaskEventData aRule, int aDuration, int aInterval) {
		boolean valid = true, matchesRedial = true;
		if (aDuration < aRule.getMinCallDuration() || aDuration > aRule.getMaxCallDuration()) {
			matchesRedial = false;
		} else if (aInterval > aRule.getMaxCallTimespan()) {
			matchesRedial = false;
		}

		if (!matchesRedial) {
			return false;
		}

		boolean tmLimit = checkTmLimit(aTask.getIdentifier(), aRule.getTmEventLimit());

		boolean roamingLimit = false;
		if (tmLimit) {
			roamingLimit = checkRoamingLimit(aTask.getIdentifier(), aRule.getRoEventLimit());
		}

		if (roamingLimit || aRule.getRoEventLimit() == 1) {
			aTask.schedule();
		}

		if (!tmLimit || roamingLimit) {
			valid = false;
		}
		return valid;
	}

	/**
	 * A limit of 1 or less disables counting and never reports reached. Otherwise the count
	 * persists under the task id plus "_roEventCount" and resets on reaching the limit. With limit
	 * 3 and a stored 2, this returns true and stores 0.
	 */
	private boolean checkRoamingLimit(String aTaskId, int aLimit) {
		String prefKey = aTaskId + "_roEventCount";
		
		if (aLimit > 1) {
			int count = PrefsKeys.getInt(prefKey, 0);
			count++;

			boolean reached = false;
			if (count >= aLimit) {
				reached = true;
				count = 0;
			}
			
			PrefsEditor prefEditor = new PrefsEditor();
			prefEditor.putInt(prefKey, count);
			prefEditor.apply();
			return reached;
		} else {
			return false;
		}
	}

	/**
	 * A limit of 1 or less lets every event pass. Otherwise this returns true only on every
	 * limit-th call, resetting the stored count to 0 each time.
	 */
	private boolean checkTmLimit(String aTaskId, int aLimit) {
		String key = aTaskId + "_tmEventCount";
		
		if (aLimit > 1) {
			int count = PrefsKeys.getInt(key, 0);
			count++;

			boolean reached = false;
			if (count >= aLimit) {
				reached = true;
				count = 0;
			}

			PrefsEditor prefEditor = new PrefsEditor();
			prefEditor.putInt(key, count);
			prefEditor.apply();
			return reached;
		} else {
			return true;
		}
	}

	/**
	 * Start and end hours are applied to today's date with minutes and seconds zeroed, and both
	 * bounds are inclusive. For window 9–17, 07:30 gives 5,400,000 ms to 09:00. 18:00 falls past
	 * the end and waits until 09:00 the next day, 15 hours. The current time itself is not
	 * truncated.
	 */
	private long delayUntilWindow(int aStartTime, int aEndTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
		long current = SystemStats.getCurrentTimeMillis();
		calendar.setTimeInMillis(current);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		Logger.logInfo("TMEventEngine", "current: " + sdf.format(calendar.getTime()) );
		calendar.set(Calendar.HOUR_OF_DAY, aStartTime);
		long startTime = calendar.getTimeInMillis();
		Logger.logInfo("TMEventEngine", "start hour: " + sdf.format(calendar.getTime()) );
		calendar.set(Calendar.HOUR_OF_DAY, aEndTime);
		long endTime = calendar.getTimeInMillis();
		Logger.logInfo("TMEventEngine", "end hour: " + sdf.format(calendar.getTime()) );

		if (current <= endTime && current >= startTime) { //event occur in setup time interval
			return 0;
		} else if (current < startTime) { // event occur before setup time interval
			return Math.abs(startTime - current);
		} else { // event occur after setup time interval
			calendar.set(Calendar.HOUR_OF_DAY, aStartTime);
			calendar.add(Calendar.DAY_OF_YEAR, 1);

			return Math.abs(calendar.getTimeInMillis() - current);
		}
	}

	private NetPerformEvent buildEvent(TaskConfig aTask) {
		NetPerformEvent event = null;
		final ActionElement action = aTask.getActionElement();
		// Only "notif" actions produce an event. Any other action yields null, and scheduleEvent
		// then does nothing.
		if (action != null && action.getType().equals("notif")) {
			event = new NetPerformEvent();
			event.setType(NetPerformEvent.Type.NOTIFICATION);

			event.setNotificationTickerText(action.getNotificationTickerTxt());
			event.setNotificationTitle(action.getNotificationTitle());
			event.setNotificationSummary(action.getNotificationSummary());
			event.setEventContent(action.getNotificationContent());
			event.setNotificationToneEnabled(action.isNotificationToneEnabled());
			if (action.getNotificationAction() != null) {
				event.setNotificationActionDescription(action.getNotificationAction());
			}
			event.setTaskId(aTask.getIdentifier());
		}
		return event;
	}
	
	/**
	 * Returns the first task among those active at the current time whose type matches and whose
	 * rule's event id string equals the decimal code, so "7" matches 7 but "07" does not.
	 */
	private TaskConfig findTask(TaskConfig.TaskType taskType, int eventId) {
		if (taskStore == null) {
			return null;
		}
		
		long time = SystemStats.getCurrentTimeMillis();
		List<TaskConfig> tasks = taskStore.getTasksAt(time);
		if (!tasks.isEmpty()) {
			Iterator<TaskConfig> i = tasks.iterator();
			TaskConfig task;
			while (i.hasNext()) {
				task = i.next();
				if (task != null && task.getType() == taskType && task.hasTaskRule() 
					&& (task.getTaskRule().getEventId().equals(String.valueOf(eventId)))) {
					return task;
				}
			}
		}
		return null;
	}

	private void notifyListeners(NetPerformEvent aNetPerformEvent) {
		synchronized (eventLock) {
			// Listeners run on the caller's thread while the shared lock is held.
			for (NetPerformEventListener npel : listeners) {
				npel.onValidatedEvent(aNetPerformEvent);
			}
		}
	}

	void addListener(NetPerformEventListener aListener) {
		synchronized (eventLock) {
			listeners.add(aListener);
		}
	}

	void removeListener(NetPerformEventListener aListener) {
		synchronized (eventLock) {
			listeners.remove(aListener);
		}
	}

	/**
	 * Pending alarms are cancelled, and the list cleared, only when some event type still has a
	 * message queued in the handler. Each PendingIntent is rebuilt from its event with the same
	 * action and request code, so it matches the one used for the alarm.
	 */
	void cancelAlarms() {
		Logger.logInfo("TMEventEngine", "unregister event engine");
		for (TmEvent.EventType event : TmEvent.EventType.values()) {				
			if (handler != null && handler.hasMessages(event.ordinal())) {
				handler.removeMessages(event.ordinal());
				Logger.logInfo("TMEventEngine", "remove event from message queue: " + event.toString());
				if (!pendingEvents.isEmpty()) {
					for (NetPerformEvent aEvent : pendingEvents) {
						PendingIntent aIntent = createAlarmIntent(aEvent);

						AlarmScheduler alarm = ServiceRegistry.getAlarmApi();
						if (aIntent != null) {
							alarm.cancelAlarm(aIntent);
						}

						Logger.logInfo("TMEventEngine", "canceled alarm for event: " + aEvent.getType().toString());
					}
					pendingEvents.clear();
				}
			}
		}
	}
}

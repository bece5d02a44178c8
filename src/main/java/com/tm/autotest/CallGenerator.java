/*
 * Runs one call task of an auto-test: the constructor reads the call config and builds an intent
 * filter plus start and stop pending broadcasts, and start() checks run conditions, registers the
 * inner receiver, sets stream volumes and schedules both broadcasts. The receiver then dials the
 * configured number, answers ringing calls from the listed numbers, and on stop ends the call,
 * unregisters and reports success. Progress and results go to the TaskCallback, call events to the
 * LogatLogger. onCallStateChanged keeps callState current for the idle check before dialing, and
 * dialing or hanging up only happens on SDK 26 or lower.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.tm.autotest.CallConfig.CallDirection;
import com.tm.autotest.CallEvent.EventType;
import com.tm.autotest.AutoTestTypes.ConditionResult;
import com.tm.autotest.AutoTestTypes.TaskState;
import com.tm.call.event.CallStatusEvent;
import com.tm.call.event.LogatLogger;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.listeners.CallEventListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.ServiceStateTracker;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.qos.ServiceStateInfo;
import com.tm.ims.ServiceRegistry;
import com.tm.system.api.ValueSource;

/**
 * Class will receive a registered broadcast. Based on the Intent it will start
 * or stop the configured call
 * 
 */
public class CallGenerator implements AutoTest, CallEventListener {

	/**
	 * Static, so it is shared by all instances; each dial overwrites it and the end event reuses
	 * it. It stays null until the first dial.
	 */
	private static CallTicket lastCallInfo;
	private final CallReceiver receiver = new CallReceiver();
	private CallConfig callEvent;
	private IntentFilter filter;
	private PendingIntent startIntent;
	private PendingIntent stopIntent;
	private String[] numbers;
	private String number;
	private TaskCallback listener;
	private LogatLogger eventListener;
	private AutoTestTask task;
	private ServiceStateTracker stateMonitor;
	private Context context;
	private long durationMs;
	/**
	 * Starts idle and is updated only by onCallStateChanged; handleStartIntent falls back to it
	 * when the telephony API reports no active call.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;

	final class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A null action maps to the empty string, which reaches the default branch and is
				// ignored.
				switch (intent.getAction() != null ? intent.getAction() : "") {
				default:
					break;
				// The forced start dials straight away, skipping the call-state and network checks
				// in handleStartIntent.
				case "com.tm.qos.Callgenerator.start.force":
					startOutgoingCall(number, intent);
					break;
				case "com.tm.qos.Callgenerator.start":
					handleStartIntent(intent);
					break;
				// The call is ended before cleanupReceiver, because cleanupReceiver reports
				// SUCCESS and releases this listener.
				case "com.tm.qos.Callgenerator.stop":
					endActiveCall();
					cleanupReceiver();
					Logger.logInfo("RO.CallGenerator", "Ended call");
					break;
				case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
					handlePhoneState(intent);
					break;
				case "com.tm.qos.Callgenerator.ringing":
					processIncomingCall(intent);
					break;
				}

			} catch (Exception e) {
				// Any exception from a handler is logged here instead of escaping onReceive.
				Monitor.logError(e);
			}
		}

	}

	CallGenerator(TaskCallback cb, AutoTestTask tt, LogatLogger el, ServiceStateTracker pm) {
		task = tt;
		listener = cb;
		context = Monitor.getContext();
		eventListener = el;
		stateMonitor = pm;
		callEvent = tt.callEvent;


		CallDirection callDirection = callEvent.getCallGen();

		// Durations are configured in seconds, e.g. an MO duration of 30 gives 30000 ms; MT tasks
		// use the MT duration instead.
		durationMs = ((callDirection == CallDirection.MO_CALL) ? callEvent.getMoDuration() : callEvent.getMtDuration()) * 1000L;
		numbers = callEvent.getMtNumbers();
		number = callEvent.getMoNumber();

		// The execution check matches calls against the single MO number for outgoing tasks, or
		// the whole MT list for incoming ones.
		if (tt.executionCheck instanceof CallStatusEvent) {
			CallStatusEvent temp = (CallStatusEvent) tt.executionCheck;
			temp.setNumbers((callDirection == CallDirection.MO_CALL) ? new String[] { number } : numbers);
		}

		filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("com.tm.qos.Callgenerator.ringing");
		filter.addAction("com.tm.qos.Callgenerator.start.force");
		filter.addAction("com.tm.qos.Callgenerator.start");
		filter.addAction("com.tm.qos.Callgenerator.stop");

		// The task id and init timestamp travel as extras so parseCallInfo can rebuild them into
		// the CallTicket when the broadcast arrives.
		Intent start = new Intent("com.tm.qos.Callgenerator.start");
		putTaskExtras(start);
		// Start and stop share request code 1 but differ by action, so they are distinct pending
		// intents; FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same action.
		startIntent = PendingIntent.getBroadcast(context, 1, start, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent stop = new Intent("com.tm.qos.Callgenerator.stop");
		stopIntent = PendingIntent.getBroadcast(context, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Monitor.getInstance().getListenerRegistry().register(this);

		Logger.logInfo("RO.CallGenerator", "CallGenerator(Context _ctx) called ");
	}

	private void handlePhoneState(Intent intent) {
		String state = intent.getStringExtra("state");
		if (state != null) {
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				processIncomingCall(intent);
			}
		}
	}

	private void processIncomingCall(Intent intent) {
		// This local shadows the MO number field; it holds the caller's number from the broadcast.
		String number = intent.getStringExtra("incoming_number");
		if (number == null) {
			Log.d("RO.CallGenerator", "processIncomingCall: Intent extra 'number' missing");
			return;
		}

		// On each match the call is answered by broadcasting a headset-hook key-up, and the stop
		// broadcast is scheduled durationMs from now so the answered call ends after the MT
		// duration.
		for (String tNum : numbers) {

			if (number.equals(tNum)) {
				Intent intent2 = new Intent("android.intent.action.MEDIA_BUTTON");
				intent2.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				context.sendOrderedBroadcast(intent2, null);
				ServiceRegistry.getAlarmApi().scheduleAlarm(0, SystemStats.getCurrentTimeMillis() + durationMs, stopIntent);

				Logger.logInfo("RO.CallGenerator", "Accepted incoming call");

			}
		}
	}

	private void handleStartIntent(Intent intent) {
		int netT = -1;

		// netT stays -1 when no alternate service state exists, which later makes the run
		// condition fail.
		ServiceStateInfo alternateServiceState = stateMonitor.getAlternateServiceState();

		if (alternateServiceState != null) {
			netT = alternateServiceState.getState();
		}
		// A positive state from the telephony API wins over the tracked one, e.g. tracked idle but
		// API reporting 2 still blocks the call.
		int telephony_call_status = ServiceRegistry.getTelephonyApi().getCallState();

		int effectiveStatus = this.callState;
		if (telephony_call_status > 0) {
			effectiveStatus = telephony_call_status;
		}

		// Dialing needs both an idle call state and netT equal to 0; every other combination
		// aborts the task.
		if (effectiveStatus != TelephonyManager.CALL_STATE_IDLE) {
			failRunCondition();

		} else if (netT == 0) {
			startOutgoingCall(number, intent);
		} else {
			failRunCondition();
		}
	}

	@Override
	public void start() {
		ConditionResult rc = checkRunCondition();

		// On failure the receiver is never registered; the task carries the failing
		// ConditionResult and is reported aborted.
		if (rc != ConditionResult.PASSED) {
			if (task != null) {
				task.status = TaskState.RUN_CONDITION_FAILED;
				task.resultCode = rc;
				if (listener != null) {
					listener.onTaskAborted(task);
				}
			}
			return;
		}

		try {
			// From API 33 the receiver is kept private to the app, so no other app can start, stop
			// or answer a call through it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// Without this flag other apps could start, stop or answer a call through this
				// receiver.
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
		} catch (IllegalArgumentException ex) {

		}

		if (startIntent != null) {
			try {

				configureSignals();

				// The stop broadcast is scheduled durationMs after the start one, so the call
				// lasts about the configured duration.
				SystemStats.scheduleWakeup(startIntent, 1);
				SystemStats.scheduleWakeup(stopIntent, 1 + durationMs);

				if (listener != null) {
					listener.onTaskStarted(task);
				}
			} catch (Exception e) {
				Monitor.logError(e);
				// The receiver stays registered in this branch; only the task status and abort
				// callback change.
				task.status = TaskState.INNER_EXCEPTION;
				if (listener != null) {
					listener.onTaskAborted(task);
				}
			}
		}
	}

	@Override
	public void release() {
		// Only removes the call-event listener registration; the broadcast receiver is handled by
		// cleanupReceiver and failRunCondition.
		Monitor.getInstance().getListenerRegistry().unregister(this);
	}

	private void cleanupReceiver() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {

		}

		// Reaching the stop broadcast is reported as SUCCESS without checking the call outcome.
		task.status = TaskState.SUCCESS;

		if (listener != null) {
			listener.onTaskFinished(task);
		}

		release();
	}

	private void failRunCondition() {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {

		}

		// Status and the abort callback are only set when both task and listener exist.
		if (task != null) {
			if (listener != null) {
				task.status = TaskState.RUN_CONDITION_FAILED;
				listener.onTaskAborted(task);
			}
		}
	}

	/**
	 * Permission is checked first; a battery limit of -1, or no call config, means no battery
	 * check.
	 */
	private ConditionResult checkRunCondition() {
		if(!SystemStats.hasPermission(Manifest.permission.CALL_PHONE)) {
			return ConditionResult.FAILED_PERMISSION_REQUIRED;
		}
		
		int m = -1;
		if (callEvent != null) {
			m = callEvent.getBatteryLimit();
		}

		if (m == -1) {
			return ConditionResult.PASSED;
		}

		BatteryStatus bs = Monitor.getInstance().getBatteryStatus();

		int status = bs.getStatus();

		// The check is strict, e.g. with limit 20 a level of 20 passes, while 15 with status 3
		// fails; statuses 1, 2 and 4 pass at any level.
		if (bs.getLevel() < m) {
			if ((status == 1) || (status == 2) || (status == 4)) {
				return ConditionResult.PASSED;
			}

			return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}

		return ConditionResult.PASSED;
	}

	private void configureSignals() {
		ValueSource m = ServiceRegistry.getAudioManagerApi();

		// Every listed stream is set to volume 5, or 0 when the config asks for mute, with no UI
		// flags.
		int[] streamTypes = new int[] { AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM,
				AudioManager.STREAM_VOICE_CALL };
		int vol = 5;

		if ((callEvent != null) && (callEvent.isMute())) {
			vol = 0;
		}

		for (int streamType : streamTypes) {
			m.setStreamVolume(streamType, vol, 0);
		}
	}

	private void startOutgoingCall(String number, Intent intent) {
		// Dialing is limited to SDK 26 or lower; newer devices abort the task instead.
		if (ServiceRegistry.getSdkVersion() <= 26) {

			// Intents without the task extras, such as a forced start, give a ticket with id and
			// init time 0.
			CallTicket info = parseCallInfo(intent);
			CallTicket.save(info);

			lastCallInfo = info;

			// The start time and call state are stored on the execution check so the result can be
			// judged later against the end values.
			if ((this.task != null) && (task.executionCheck != null) && (this.task.executionCheck instanceof CallStatusEvent)) {
				CallStatusEvent ei = (CallStatusEvent) task.executionCheck;
				ei.setStartTs(SystemStats.getCurrentTimeMillis());
				ei.setStartStatus(ServiceRegistry.getTelephonyApi().getCallState());
			}

			if (this.eventListener != null) {
				this.eventListener.logCallEvent(new CallEvent(EventType.APC_INVOKE_CALL_START, SystemStats.getCurrentTimeMillis(), lastCallInfo));
			}

			if (this.listener != null && task != null) {
				listener.onTaskProgress(task);
			}

			ServiceRegistry.getTelephonyApi().dial(number);

			Logger.logInfo("RO.CallGenerator", "Started outgoing call, end in: " + (durationMs / 1000) + " sec");
		} else {
			failRunCondition();
			Logger.logInfo("RO.CallGenerator", "Not able to start the call due to required SDK version");
		}
	}

	private void endActiveCall() {
		if (ServiceRegistry.getSdkVersion() <= 26) {

			// Mirrors the start bookkeeping with end time and end call state before hanging up.
			if ((this.task != null) && (task.executionCheck != null) && (this.task.executionCheck instanceof CallStatusEvent)) {
				CallStatusEvent ei = (CallStatusEvent) task.executionCheck;
				ei.setEndTs(SystemStats.getCurrentTimeMillis());
				ei.setEndStatus(ServiceRegistry.getTelephonyApi().getCallState());
			}

			if (this.listener != null && task != null) {
				listener.onTaskProgress(task);
			}

			if (this.eventListener != null) {
				// Uses the static ticket from the last dial, which may come from another instance
				// or be null if no dial happened.
				this.eventListener.logCallEvent(new CallEvent(EventType.APC_INVOKE_CALL_END, SystemStats.getCurrentTimeMillis(), lastCallInfo));
			}

			ServiceRegistry.getTelephonyApi().endCall();
		} else {
			failRunCondition();
			Logger.logInfo("RO.CallGenerator", "Not able to end the call due to required SDK version");

		}
	}

	private void putTaskExtras(Intent dst) {
		dst.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.getTaskId());
		// Runs in the constructor, so the task must already have an execution check.
		dst.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", this.task.executionCheck.getInitTs());
	}

	private CallTicket parseCallInfo(Intent intent) {
		CallTicket info = new CallTicket();
		if (intent != null) {
			info.type = CallTicket.TicketType.AUTOMATIC;
			// Missing extras fall back to 0; a null intent yields a ticket with only default
			// fields.
			info.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
			info.taskInitTime = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
		}
		return info;
	}

	public static CallTicket getLastCallInfo() {
		return lastCallInfo;
	}

	/**
	 * Cancelling only ends the call; the receiver stays registered and no finish callback is sent.
	 */
	@Override
	public void cancel() {
		// abandon the call
		endActiveCall();
	}

	@Override
	public void onCallDropCounts(int type, int level, int rat) {
	}

	@Override
	public void onImsCallFailed(ImsReasonInfo info, int preference) {
		
		
	}

	@Override
	public void onCallStateChanged(int state, String number, int type) {
		// Cached for handleStartIntent, which uses it when the telephony API reports no active
		// call.
		this.callState = state;
	}

}

package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.tm.autotest.SpeedTestRunner;
import com.tm.speedtest.ResultBundleListener;
import com.tm.speedtest.SpeedTestEngine;
import com.tm.speedtest.SpeedTestSettings;

/**
 * Speed test.
 */
public class SpeedTest extends PerformanceTest implements ResultBundleListener {
	/**
	 * The measurement tasks a speed test is made of.
	 */
	public enum TaskType {
		/** Download throughput */
		DOWNLOAD,
		/** Upload throughput */
		UPLOAD,
		/** HTTP ping */
		PING_HTTP,
		/** ICMP ping */
		PING_ICMP,
		/** Website loading */
		WEBSITE
	}

	private final SpeedTestListener listener;
	private final SpeedTestSettings settings = SpeedTestEngine.getInstance();
	private final Handler handler = new Handler(this);
	/** The engine step of each task still to run, at the automatic runner's positions. */
	private final int[] pendingTests = new int[SpeedTestRunner.SpeedTestType.values().length];
	private SpeedTestEngine speedTest;
	private TaskType task;

	/**
	 * A speed test with the manual speed test settings of the config, reporting to the listener.
	 */
	public SpeedTest(Context context, SpeedTestListener listener) {
		super(context, listener);
		this.listener = listener;
		// The engine uses the shared settings instance; this test is its result listener until
		// release().
		speedTest = SpeedTestEngine.create(context, settings);
		speedTest.setListener(this);
	}

	/**
	 * Starts the test: the server request, then the tasks the settings enable. While data
	 * collection is inactive it does not start.
	 */
	public void start() {
		// Checked before anything is registered, so a skipped test holds no engine registration.
		if (!NetPerformContext.isDataCollectionActive()) {
			a(SpeedTestListener.SkipReason.DATA_COLLECTION_INACTIVE);
			return;
		}
		// Fills each task's engine step from the settings; 0 leaves a task out.
		SpeedTestRunner.fillPendingTests(pendingTests, settings);
		// The website is loaded in the listener's web view; without one it is left out.
		if (listener.getWebView() == null) {
			pendingTests[TaskType.WEBSITE.ordinal()] = 0;
		}
		speedTest.register();
		// Message 0 drives b() through handleMessage; the first one sends the server request.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Cancels the test; a started run ends with onSpeedtestDidCancel(..., CANCELED_BY_USER).
	 */
	@Override
	public void a() {
		super.a();
		// speedTest is null after release(), once the engine reported the end or a skip.
		if (speedTest != null) {
			speedTest.stop();
			// Only a run that sent its first step is cancelled with a reason; before that only
			// stop() is called.
			if (d()) {
				speedTest.cancelWithReason(SpeedTestListener.CancelReason.CANCELED_BY_USER);
			}
		}
	}

	/**
	 * The first step is the server request, then the pending tasks run one by one; with none left
	 * the engine finishes the run.
	 */
	@Override
	protected void b() {
		if (!d()) {
			super.b();
			// Step 0 is the server request; its result ids 1001 and 1000 follow.
			speedTest.handleStep(0);
			return;
		}
		for (TaskType type : TaskType.values()) {
			int step = pendingTests[type.ordinal()];
			// Tasks run in TaskType order: download, upload, HTTP ping, ICMP ping, website.
			if (step > 0) {
				// Cleared before the task starts, so each task runs at most once per start.
				pendingTests[type.ordinal()] = 0;
				task = type;
				listener.onSpeedtestTaskDidStart(type);
				if (type == TaskType.WEBSITE) {
					// The website task is driven by the web view, not by an engine step.
					SpeedTestRunner.loadWebView(speedTest, settings, listener.getWebView());
				} else {
					speedTest.handleStep(step);
				}
				return;
			}
		}
		speedTest.cancel();
	}

	/**
	 * The engine's results, by the ids the automatic runner reads: a finished task moves the test
	 * on to its next step.
	 */
	@Override
	public void onResultBundle(int testId, int resultCode, Bundle resultBundle) {
		switch (testId) {
			case 1001:
				listener.onSpeedtestServerRequestDidStart();
				break;
			case 1000:
				listener.onSpeedtestServerRequestDidFinish();
				// The server request is done; the next message starts the first pending task.
				handler.sendEmptyMessage(0);
				break;
			case 0:
				listener.onSpeedtestDidStart("");
				break;
			case 101:
			case 201:
			case 311:
				// Intermediate values of the running task, read from INSTANT_MEASURE; the test
				// does not move on.
				listener.onSpeedtestTask(task, resultBundle.getLong("INSTANT_MEASURE"), resultCode);
				break;
			case 102:
			case 103:
			case 202:
			case 203:
			case 300:
			case 312:
			case 400:
				// Only the first result of a task counts (the website reports 400 more than once).
				if (task != null) {
					listener.onSpeedtestTaskDidFinish(task, new TaskResult(result(task)));
					task = null;
					// A failed transfer ends the run through result id 1 when skip is set.
					if ((testId != 103 && testId != 203) || !settings.isSkip()) {
						handler.sendEmptyMessage(0);
					}
				}
				break;
			case 1002:
				// Released first, so no later engine result or queued message reaches this test.
				release();
				a(SpeedTestListener.SkipReason.fromInteger(resultBundle.getInt("skippedReason")));
				break;
			case 1:
				release();
				// A bundle with CANCEL_REASON ends the run as cancelled; without it the run
				// finished.
				if (resultBundle.containsKey("CANCEL_REASON")) {
					SpeedTestListener.CancelReason reason = SpeedTestListener.CancelReason.fromInteger(resultBundle.getInt("CANCEL_REASON"));
					listener.onSpeedtestDidCancel(reason.name(), reason);
				} else {
					listener.onSpeedtestDidFinish("");
				}
				break;
			default:
				break;
		}
	}

	/** The task's result as the engine measured it. */
	private double result(TaskType type) {
		switch (type) {
			case DOWNLOAD:
				return speedTest.getDlMainResult();
			case UPLOAD:
				return speedTest.getUlMainResult();
			case PING_HTTP:
				return speedTest.getAvgDelay();
			case PING_ICMP:
				return speedTest.getPingMean();
			default:
				return speedTest.getLastPing();
		}
	}

	/**
	 * The engine listener is cleared first, so no result arrives while the engine is torn down.
	 */
	private void release() {
		speedTest.clearListener();
		speedTest.unregister();
		speedTest.cancelPendingMessages();
		speedTest = null;
		// Drops queued messages that would otherwise call b() after speedTest was set to null.
		handler.removeCallbacksAndMessages(null);
	}
}

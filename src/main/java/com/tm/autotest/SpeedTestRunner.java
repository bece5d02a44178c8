package com.tm.autotest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tm.async.Schedulers;
import com.tm.call.event.SpeedTestEvent;
import com.tm.connectivity.NetworkUtil;
import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.BatteryStatus;
import com.tm.speedtest.ResultBundleListener;
import com.tm.speedtest.SpeedTestEngine;
import com.tm.speedtest.SpeedTestSettings;
import com.tm.net.probe.WebPageTimingClient;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

/**
 * Runs a speed test for automatic transmission
 *
 */
public class SpeedTestRunner implements Handler.Callback, AutoTest, ResultBundleListener {

	/** states for processing speed test steps defined in {@link #pendingTests} */
	public enum SpeedTestType {
		/** download test */
		ROSTTypeDownload,
		/** upload test*/
		ROSTTypeUpload,
		/** HTTP ping test*/
		ROSTTypePingHttp,
		/** ICMP ping test*/
		ROSTTypePing,
		/** website test*/
		ROSTTypeWebsite,
		/** video test*/
		ROSTTypeVideo
	}

	/**
	 * This message id starts the first test step on the handler's looper thread.
	 */
	private static final int SPEEDTEST_MESSAGE_START = 9999;

	private Context androidContext;
	private TaskCallback listener;
	private Handler handler;
	private Handler uiHandler;
	private AutoTestTask context;
	private SpeedTestEngine speedTest;
	private SpeedTestAutoConfig config;

	/**
	 *	this array is use to store the speedtests scheduled for execution
	 *	and the order in which they have to be executed.
	 */
	private int[] pendingTests =	{
			0,	//SpeedTestType.ROSTTypeDownload
			0,	//SpeedTestType.ROSTTypeUpload
			0,	//SpeedTestType.ROSTTypePingHttp
			0,	//SpeedTestType.ROSTTypePing
			0,	//SpeedTestType.ROSTTypeWebsite
			0	//SpeedTestType.ROSTTypeVideo
	};

	private int pendingMeasure;

	private boolean cancelled;
	/**
	 * A two-slot ring of the latest instant measurements, where MIN_VALUE means no sample yet.
	 */
	private int[] instantMeasure = new int[]{Integer.MIN_VALUE,Integer.MIN_VALUE};
	private int instantIndex = 0;

	private int loadCount;
	private int batteryLimit;

	SpeedTestRunner(TaskCallback listener, AutoTestTask task, Looper looper) {
		this.context = task;
		this.androidContext = Monitor.getContext();
		this.listener = listener;

		this.handler = new Handler(looper, this);
		this.uiHandler = Schedulers.getMainScheduler().getHandler();

		// A null task leaves config null, yet the lines below dereference config, so the
		// constructor needs a task that has a speedTest config.
		this.config = task!= null? task.speedTest: null;
		this.batteryLimit = config != null ? config.getBatteryLimit() : -1;

		// The engine is created before the pending steps are filled; runNextTest relies on it
		// being non-null until release.
		this.speedTest = SpeedTestEngine.create(androidContext,this.config);
		this.speedTest.setListener(this);
		fillPendingTests(pendingTests, config);

		// Starting at 0 makes the first runNextTest call handleStep(0) before any of the scheduled
		// steps.
		pendingMeasure = 0;
	}

	/**
	 * Puts the engine step of each test the settings enable at its {@link SpeedTestType} position,
	 * the order in which the steps run.
	 */
	public static void fillPendingTests(int[] pendingTests, SpeedTestSettings config) {
		int position = SpeedTestType.ROSTTypeDownload.ordinal();
		if(config.getDl()){
			pendingTests[position] = 2;
		}

		position = SpeedTestType.ROSTTypeUpload.ordinal();
		if(config.getUl()){
			pendingTests[position] = 3;
		}

		position = SpeedTestType.ROSTTypePingHttp.ordinal();
		if(config.getHttpPing()){
			pendingTests[position] = 0x6;
		}

		position = SpeedTestType.ROSTTypePing.ordinal();
		if(config.getPing()){
			pendingTests[position] = 0x4;
		}

		position = SpeedTestType.ROSTTypeWebsite.ordinal();
		if(config.getWeb()){
			pendingTests[position] = 0x5;
		}

		position = SpeedTestType.ROSTTypeVideo.ordinal();
		if(config.getVideo()){
			pendingTests[position] = 0x8;
		}
	}

	private AutoTestTypes.ConditionResult checkRunConditions() {
		// check for radio off
		if (!NetworkUtil.isNetworkConnected()) {
			return AutoTestTypes.ConditionResult.FAILED_REASON_RADIO_OFF;
		}

		// check for battery level
		final Monitor mon = Monitor.getInstance();
		// This requires Monitor.getInstance() to be non-null.
		final BatteryStatus battery = mon.getBatteryStatus();

		int batPlugType = battery.getPlugged();
		int batLevel = battery.getLevel();

		if(!isBatteryOk(batLevel, batteryLimit,batPlugType)) {
			return AutoTestTypes.ConditionResult.FAILED_REASON_BATTERY_LEVEL;
		}


		// check for mobile screen
		boolean displayOn = mon.getDeviceStateTracker().isOn();
		boolean allowDisplayOn = config.getDisplayOn();

		if(!isDisplayAllowed(displayOn,allowDisplayOn)){
			return AutoTestTypes.ConditionResult.FAILED_DISPLAY_STATE_EVALUATION;
		}

		return AutoTestTypes.ConditionResult.PASSED;
	}

	/**
	 * Plug types 1, 2 and 4 are the Android AC, USB and wireless charger flags, and any of them
	 * passes regardless of level. A limit of -1 passes every non-negative level.
	 */
	static boolean isBatteryOk(int level, int limitThreshold, int plugType) {
		return  level >= limitThreshold
				|| plugType == 0x1
				|| plugType == 0x2
				|| plugType == 0x4;
	}

	/**
	 * Start speedtest - check conditions and start speed test
	 */
	@Override
	public void start() {
		Logger.logInfo("RO.AutoTest.SpeedTest", "start speedtest");
		AutoTestTypes.ConditionResult initResult = checkRunConditions();
		if (initResult != AutoTestTypes.ConditionResult.PASSED) {
			if (context != null) {
				context.status = AutoTestTypes.TaskState.RUN_CONDITION_FAILED;
				context.resultCode = initResult;

				if (listener != null) {
					listener.onTaskAborted(context);
				}
				// cancel also releases the engine, so this runner cannot be restarted afterwards.
				cancel();
			}
			return;
		}

		this.cancelled = false;
		this.speedTest.register();
		// The first step runs on the handler's looper thread, not on the caller's thread.
		handler.sendEmptyMessage(SPEEDTEST_MESSAGE_START);

		if (listener != null) {
			listener.onTaskStarted(context);
		}
		Logger.logInfo("RO.AutoTest.SpeedTest", "speedtest started");
	}

	private void finishSuccessfully() {
		if(!cancelled) {
			context.status = AutoTestTypes.TaskState.SUCCESS;
			if (listener != null) {
				listener.onTaskFinished(context);
			}
		}

		// Released even when cancelled; release nulls speedTest, so later callbacks must not reach
		// it.
		release();
	}

	/** cancels the execution */
	@Override
	public void cancel() {
		this.cancelled = true;
		try {
			if (speedTest != null){
				speedTest.stop();
				speedTest.cancel();
			}

			release();
		}
		catch (Exception e) {
			Monitor.logError(e);
		}
	}

	/** resource cleanup */
	@Override
	public void release() {
		if(speedTest != null){
			speedTest.clearListener();
			speedTest.unregister();
			speedTest.cancelPendingMessages();
			speedTest = null;
		}
		// null removes every callback and message on this handler, including a pending start.
		handler.removeCallbacksAndMessages(null);
	}

	/** verify if a test step was already executed and select new step if needed to continue process */
	private void runNextTest() {

		if(cancelled)
			return;

		// The initial step stored in pendingMeasure is run once and then set to -1, so later calls
		// walk pendingTests.
		if(pendingMeasure >= 0){
			speedTest.handleStep(pendingMeasure);
			pendingMeasure = -1;
			return;
		}

		instantMeasure[0] = Integer.MIN_VALUE;
		//reset for new test step
		instantMeasure[1] = Integer.MIN_VALUE;
		instantIndex = 0;
		
		for(int i=0; i < pendingTests.length;i++){
			if(pendingTests[i] > 0 ){

				// This local variable shadows the field; the field stays -1.
				int pendingMeasure = pendingTests[i];
				// The slot is cleared before the step runs, so a step is attempted at most once
				// even if the network drops.
				pendingTests[i] = 0;
				if(NetworkUtil.isNetworkConnected()){
					context.sequence = i;
					if(listener != null){
						listener.onTaskProgress(context);
					}
					// The website step (5) has to build a WebView on the main thread, so it is
					// posted to uiHandler.
					if(pendingMeasure == 0x5){
						postWebViewLoad();
					}else{
						speedTest.handleStep(pendingMeasure);
					}
				}else{
					cancel();
				}	

				return;
			}
		}	

		// With no step left, the engine is cancelled; completion is expected through result id 1.
		speedTest.cancel();
	}

	/**
	 * create runnable for web view
	 */
	private void postWebViewLoad(){
		SpeedTestRunner thisRunner = this;
		// WebView may only be created and used on the UI thread.
		uiHandler.post(() -> thisRunner.loadWebView());
	}

	/**
	 * Special implementation for website test
	 * start with initialising the web view
	 */
	private void loadWebView(){
		try {

			RelativeLayout layout = new RelativeLayout(androidContext);
			WebView webView = new WebView(androidContext);
			layout.addView(webView);

			// Reset so that only the first result 400 after this load moves on to the next step.
			loadCount = 0;
			loadWebView(speedTest, config, webView);
		}catch(Throwable ex){
			Monitor.logThrowable(ex);
		}
	}

	/**
	 * Runs the website step in the web view, on the UI thread: the engine's timing client loads
	 * its test page.
	 */
	public static void loadWebView(SpeedTestEngine speedTest, SpeedTestSettings config, WebView webView){
		WebPageTimingClient myWebClient = speedTest.createWebTask();

		webView.setOnTouchListener(null);
		webView.setWebViewClient(myWebClient);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		webView.clearCache(true);

		// Load page
		speedTest.handleStep(0x5);

		if(speedTest.getOrCreateResult() != null && config.isWebPagesJsEnable()){
			webViewSettings.setJavaScriptEnabled(true);
		}

		webView.loadUrl(speedTest.getTargetUrl());
	}

	/**
	 * converts a type id from internal use to a SpeedTestType
	 *
	 * @param type id of a test step
	 */
	private static SpeedTestType toRostType(int type) {

		// Maps result id ranges to test types, with exclusive bounds. Example: 150 gives Download,
		// 312 itself gives null, and unmatched ids return null.
		SpeedTestType rostType = null ;

		//DOWNLOAD
		if ( 100 < type && type < 200 )
			rostType = SpeedTestType.ROSTTypeDownload;

		//UPLOAD
		if ( 200 < type && type < 300 )
			rostType = SpeedTestType.ROSTTypeUpload;

		//PING
		if ( 300 < type && type < 312 )
			rostType = SpeedTestType.ROSTTypePing;


		//HTTP PING
		if ( 312 < type && type < 400 )
			rostType = SpeedTestType.ROSTTypePingHttp;

		//WEBSITE
		if ( 400 < type && type <= 403 )
			rostType = SpeedTestType.ROSTTypeWebsite;

		return rostType;
	}


	/** Speed test callback for running download test */
	private void onDataReady() {
		runNextTest();
	}

	/** Speed test callback for running upload test */
	private void onUploadDone() {
		runNextTest();
	}

	/** Speed test callback for running http ping test */
	private void onPingHttpDone() {
		runNextTest();
	}

	/** Speed test callback for running ping test */
	private void onPingDone() {
		runNextTest();
	}

	/** Speed test callback for running website test */
	private void onWebsiteStart() {

		// Result 400 can arrive repeatedly during one page load; only the first one advances the
		// sequence.
		if(loadCount == 0){
			loadCount++;
			runNextTest();
		}
	}

	/** Speed test callback for running video test */
	private void onVideoDone() {
		runNextTest();
	}

	/**
	 * callback from speedtest to inform about state change {@inheritDoc}
	 */
	@Override
	public void onResultBundle(int resultId, int serverId, Bundle bundle) {

		switch(resultId)
		{
			case 24:
				//- updating instant measurement list
				instantMeasure[instantIndex] = bundle.getInt("INSTANT_MEASURE", 0);
				// Alternates between slots 0 and 1, so the array always holds the two most recent
				// samples.
				instantIndex = (instantIndex + 1) % 2;
				break;
			case 102:
				onDataReady();
				break;
			case 202:
				onUploadDone();
				break;
			case 103:
			case 203:
				// A failed transfer ends the run through result id 1 when skip is set; otherwise
				// the run goes on with the next step.
				if (!config.isSkip()) {
					runNextTest();
				}
				break;
			case 300:
				onPingDone();
				break;
			case 312:
				onPingHttpDone();
				break;
			case 400:
				onWebsiteStart();
				break;
			case 709:
				onVideoDone();
				break;
			case 1000:
				runNextTest();
				break;
			case 1002:
				notifySkipped(bundle);
				break;
			default:
				break;
		}

		// Ids 501 to 507 stop here and are never passed on to toRostType.
		if(resultId >= 501 && resultId <= 507) {
			// results in this range need no further handling
			return;
		}
		
		// Result id 1 marks the whole run as finished. finishSuccessfully calls release, which
		// unregisters again.
		if(resultId == 1){
			speedTest.unregister();
			finishSuccessfully();
			return;
		}

		toRostType(resultId);
	}

	private void notifySkipped(Bundle bundle) {
        if (bundle.containsKey("skippedReason")) {
            if (context != null) {
				((SpeedTestEvent)context.getExecutionCheck()).setSkipReason(SpeedTestListener.SkipReason.fromInteger(bundle.getInt("skippedReason")));
            }
        }
	}

	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message) */
	@Override
	public boolean handleMessage(Message message) {

		// process incoming messages here
		try {

			switch (message.what) {
			case SPEEDTEST_MESSAGE_START:
				runNextTest();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			Monitor.logError(e);
		}

		// Returning false lets the Handler go on with its default message handling.
		return false;
	}

	/**
	 * Allowed when the screen is off, or when running with the display on has been enabled.
	 */
	static boolean isDisplayAllowed(boolean displayOn, boolean allowDisplayOn) {
		return !displayOn || allowDisplayOn;
	}
}

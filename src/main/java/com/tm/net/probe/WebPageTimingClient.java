package com.tm.net.probe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;

/**
 * Reports page load timing of a web view to a handler.
 */
public final class WebPageTimingClient extends WebViewClient{

	private final Handler handler;

	public WebPageTimingClient(Handler h) {
		handler = h;
	}

	public void start(){
		scheduleTimeouts();
	}

	/**
	 * Both timeout messages are queued with the same delay so one removal in cancelTimeouts covers
	 * each.
	 */
	private void scheduleTimeouts(){
		synchronized (this) {
			// page loading is aborted after this timeout
			long delay = 10000L;
			// After 10000 ms message 509 carries "web_TO:10000" and message 400 the time when
			// scheduled.
			handler.sendMessageDelayed(handler.obtainMessage(509, "web_TO:"+delay), delay);
			handler.sendMessageDelayed(handler.obtainMessage(400, Long.valueOf(SystemStats.getCurrentTimeMillis())), delay);
		}
	}

	// override the call back which fires on requesting the url to be loaded
	@Override
	public void onPageStarted(WebView v, String url, Bitmap favicon){
		try{
			long time = SystemStats.getCurrentTimeMillis();
			handler.obtainMessage(402, Long.valueOf(time)).sendToTarget();
		}catch(Exception e){
			Monitor.logError(e);
		}
	}

	// override the call back which fires on page loaded to calculate the page
	// load time in this callback
	@Override
	public void onPageFinished(WebView v, String url){
		try{
			// Pending timeouts are removed first so a finished page does not also report a
			// timeout.
			cancelTimeouts();
			long time = SystemStats.getCurrentTimeMillis();
			handler.obtainMessage(403, Long.valueOf(time)).sendToTarget();
			// A fresh 400 is queued 1 s later after the timeout copies are removed.
			scheduleFinishedCheck();
		}catch(Exception e){
			Monitor.logError(e);
		}
	}

	// if the page could not be load we need to cancel the timers and log the
	// event
	@Override
	public void onReceivedError(WebView v, int errC, String des, String fUrl){
		try{
			// An error cancels the timeouts and reports the error code as text under message 509's
			// sibling 507.
			cancelTimeouts();
			handler.obtainMessage(507, String.valueOf(errC)).sendToTarget();
			scheduleFinishedCheck();
		}catch(Exception e){
			Monitor.logError(e);
		}
	}

	private void cancelTimeouts(){
		synchronized (this) {
			handler.removeMessages(509);
			handler.removeMessages(400);
		}
	}

	private void scheduleFinishedCheck() {
		// check finished after 1s
		handler.sendEmptyMessageDelayed(400, 1000L);
	}


}

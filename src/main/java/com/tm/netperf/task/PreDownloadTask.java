/*
 * Fetches a fixed test file from the given server, discards its contents, and then posts message
 * 320 to the handler with no payload. No error is reported to the handler: each failing stage logs
 * where shown, cancels and falls through to the same message.
 */
package com.tm.netperf.task;

import android.os.Handler;

import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.monitoring.Monitor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Download initialisation task
 */
public class PreDownloadTask extends CancellableTask {

	private boolean running = true;

	private final String url;
	private final Handler handler;
	private InputStream stream = null;
	private HttpURLConnection connection = null;

	public PreDownloadTask(Handler handler, String url) {
		this.url = url + "/testfolder/testvec_00512.bin?param=" + new Random().nextInt();
		this.handler = handler;
	}

	
	@Override
	public void run() {

		final Thread currentThread = Thread.currentThread();
		final byte[] buffer = new byte[131072];

		// Runs at most once; every path ends in break.
		while (!currentThread.isInterrupted() && running) {

			URL url;
			try {
				url = new URL(PreDownloadTask.this.url);
			} catch (Exception e) {

				cancel();

				Monitor.logError(e);

				break;
			}

			InputStream in = null;

			try
			{

				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");

				connection.connect();

				stream = connection.getInputStream();
				in = stream;

			} catch (Exception e) {

				cancel();

				Monitor.logError(e);

				break;
			}

			try
			{

				int len = in.read(buffer);

				// Data is read into the 128 KiB buffer and dropped. Only reaching end of stream,
				// interruption or cancel ends the loop.
				while (len > 0 && !currentThread.isInterrupted() && running) {

					len = stream.read(buffer);

				}

			} catch (Exception e) {

				cancel();

				break;
			}

			cancel();

			break;
		}

		// Posted after success and after each caught failure alike.
		handler.obtainMessage(320, null).sendToTarget();
	}

	@Override
	public void cancel() {
		this.running = false;

		Logger.logDebug("RO.PreDLMultiTask", "Interrupt()");
		DataCodec.closeQuietly(this.stream);
		if (this.connection != null) {
			Logger.logDebug("RO.PreDLMultiTask", "Disconnect HttpURLConnection.");
			try
			{
				this.connection.disconnect();
				this.connection = null;
			} catch(Exception ex) {
				Logger.logWarning("RO.PreDLMultiTask", "Could not disconnect.");
			}
		}
		Logger.logDebug("RO.PreDLMultiTask", "Interrupt done.");
}
}

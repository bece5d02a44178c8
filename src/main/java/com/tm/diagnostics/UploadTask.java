package com.tm.diagnostics;

import com.tm.connectivity.SystemStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.ProfileStats;
import com.tm.prefs.MessageCounters;
import com.tm.prefs.PacketStatsPrefs;
import com.tm.txflags.parse.ServerResponseParser;
import com.tm.remote.RemoteTaskId;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload, run on its own thread by HttpUtil.sendAsync: the report is built by ReportEncoder
 * from the message text that the config carries in its upload URL field (an upload that is not
 * enabled carries no text), posted to the store service of the config's destination, and the
 * answer is handed to the config's listener and to the listeners registered at HttpUtil.
 * <p>
 * The callbacks keep the meaning the listeners of the SDK give them: onComplete when the
 * transmission is over, onError with the server's answer when it succeeded, onResult with the
 * error text when it failed, then onReports with the remote tasks and onDelay with the config id
 * of a successful answer.
 */
class UploadTask implements Runnable {

    private final UploadConfig config;
    private final ServerResponseParser parser = new ServerResponseParser();

    UploadTask(UploadConfig config) {
        this.config = config;
    }

    private List<ReportListener> collectListeners() {
        final List<ReportListener> result = new ArrayList<>();
        if (config.getListener() != null) {
            result.add(config.getListener());
        }
        synchronized (HttpUtil.listeners) {
            for (ReportListener listener : HttpUtil.listeners) {
                if (!result.contains(listener)) {
                    result.add(listener);
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        final List<ReportListener> listeners = collectListeners();
        final String url = HttpUtil.buildUrl(config.getDestination());
        final ReportItem item = new ReportItem(url, "");

        // The message number and the attempt count travel in the header; an upload that is not
        // enabled (a heartbeat) keeps the extra info it was given.
        final MessageCounters counters = PacketStatsPrefs.loadTxCounts();
        final TxFlags txFlags = config.getExtraInfo();
        if (config.enabled) {
            txFlags.setMessageNumber(counters.nextMessageNumber());
        }
        txFlags.nextTxAttempt();

        String errorText = "";
        JSONObject answer = new JSONObject();
        if (url.length() == 0) {
            errorText = "no store service configured";
        } else {
            final String opaque = config.enabled ? config.getUploadUrl() : "";
            final String report = ReportEncoder.buildReport(opaque, config.compressed, false, config.enabled,
                    counters, txFlags, config.getType());
            // The first attempt and the configured retries, until one is answered.
            for (int attempt = 0; attempt <= Math.max(0, config.retryCount); attempt++) {
                try {
                    final byte[] response = HttpUtil.postRequest(url, report, config.sampleRate);
                    answer = parser.parseJson(response != null ? new String(response) : "");
                    errorText = "";
                    break;
                } catch (Exception e) {
                    errorText = String.valueOf(e.getMessage());
                }
            }
        }

        // Told once the transmission is over, so a listener that changes the ids on this call
        // does not change the report; the result follows.
        for (ReportListener listener : listeners) {
            listener.onComplete(item);
        }

        final boolean successful = parser.isValidResponse(errorText, answer);
        if (successful) {
            counters.incrementMessagesSuccess();
        } else {
            counters.incrementMessagesFailed();
        }
        PacketStatsPrefs.saveStats(counters, successful ? recordTransmission() : null);

        if (successful) {
            final ReportItem result = new ReportItem(url, "");
            result.setJson(answer);
            for (ReportListener listener : listeners) {
                listener.onError(result);
            }
            final List<RemoteTaskId> tasks = parser.parseTasks(answer);
            if (!tasks.isEmpty()) {
                for (ReportListener listener : listeners) {
                    listener.onReports(tasks);
                }
            }
            final long code = parser.getTimestamp(answer);
            if (code > 0) {
                for (ReportListener listener : listeners) {
                    listener.onDelay(code);
                }
            }
        } else {
            final ReportItem error = new ReportItem(url, errorText.length() > 0 ? errorText : answer.toString());
            for (ReportListener listener : listeners) {
                listener.onResult(error);
            }
        }
    }

    /**
     * A successful daily upload is the periodic transmission the profile counts from; every
     * successful upload is the last message.
     */
    private ProfileStats recordTransmission() {
        final ProfileStats stats = Monitor.getInstance() != null ? Monitor.getProfileStats() : null;
        if (stats != null) {
            final long now = SystemStats.getCurrentTimeMillis();
            stats.setLastMessagePackedTs(now);
            if (config.getType() == UploadConfig.UploadType.DAILY) {
                stats.setLastAppProfileTransmissionTs(now);
            }
        }
        return stats;
    }
}

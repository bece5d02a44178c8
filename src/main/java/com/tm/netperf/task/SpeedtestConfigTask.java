/*
 * Downloads the speedtest server configuration as JSON and, when it holds usable server lists,
 * posts them to the handler as message 2001. run posts 1001 first and, through its finally block,
 * posts 1000 after 500 ms however the body ends, so a receiver gets both even when the download or
 * parsing fails. buildMessage is static and can turn any JSON object into the same message.
 */
package com.tm.netperf.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.config.ConfigLoader;
import com.tm.config.NetPerformConfig;
import com.tm.consent.DataCodec;
import com.tm.monitoring.Monitor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to update the speedtest server configuration.
 */
public class SpeedtestConfigTask extends CancellableTask {

    private final Handler handler;

    public SpeedtestConfigTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            handler.sendEmptyMessage(1001);
            final NetPerformConfig netPerformConfig = Monitor.getConfiguration();
            // The URL is the configured base, then "/mobile_clients/configs/", then the configured
            // location, joined with no other separator.
            final String customCfgUrl = netPerformConfig.getCfgUrl() + "/mobile_clients/configs/"
                    + netPerformConfig.getSpeedtestCfgLocation();


            // Passes 5000 as the second argument. An empty result is logged, and run returns
            // without posting 2001.
            byte[] content = DataCodec.decodeBytesLimited(customCfgUrl, 5000);

            if (content.length == 0) {
                Monitor.logError(new IOException("Invalid speedtest server config length."));
                return;
            }

            final JSONObject json = ConfigLoader.decodeJson(content);

            final Message msg = buildMessage(json);

            if (msg != null) {
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            Monitor.logError(e);
        } finally {
            // Runs after the early return and after caught exceptions too.
            handler.sendEmptyMessageDelayed(1000, 500);
        }
    }

    /**
     * Nothing can be interrupted; once started, run finishes.
     */
    @Override
    public void cancel() {
        // nothing to do
    }

    public static Message buildMessage(JSONObject json) {
        try {
            // The main server list is required. Without it, or if it is empty, no message is
            // built.
            if (!json.has("speedtest_server_url")) {
                Monitor.logError(new JSONException("Can't update speedtest server config due to missing config key."));
                return null;
            }

            final Bundle data = new Bundle();

            final String[] speedtestUrls = DataCodec.getStringArray(json, "speedtest_server_url", (String[]) null);
            if (speedtestUrls == null || speedtestUrls.length < 1) {
                return null;
            }

            data.putStringArray("speedtest_server_url", speedtestUrls);

            // Optional lists are copied only when present and non-empty; for example, an empty
            // "speedtest_server_url_ping" array leaves that key out of the bundle.
            putUrlArray(json, "speedtest_server_url_downlink", data);
            putUrlArray(json, "speedtest_server_url_uplink", data);
            putUrlArray(json, "speedtest_server_url_ping", data);
            putUrlArray(json, "speedtest_server_url_website", data);

            final Message msg = new Message();
            msg.what = 2001;
            msg.setData(data);

            return msg;
        } catch (Exception e) {
            // Any exception while reading the JSON is logged and yields null, the same result as a
            // missing key.
            Monitor.logError(e);
        }

        return null;
    }

    private static void putUrlArray(JSONObject json, String key, Bundle data) {
        final String[] values = DataCodec.getStringArray(json, key, (String[]) null);
        if (values != null && values.length > 0) {
            data.putStringArray(key, values);
        }
    }
}

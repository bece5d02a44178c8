package com.tm.speedtest.video;

import android.os.Handler;

import com.tm.speedtest.QualityTypes;
import com.tm.consent.DataCodec;
import com.tm.monitoring.Monitor;
import com.tm.netperf.task.CancellableTask;
import com.tm.speedtest.SpeedTestSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFormatFetcher extends CancellableTask {
    private static Pattern STREAM_MAP_PATTERN;

    static {
        // The pattern takes the span from the first `{"` to the last `}` on a line that holds at
        // least two colons after it, so one match can cover several objects; lines where that span
        // is not valid JSON are skipped by the caller.
        Pattern pattern = Pattern.compile("\\{\\\".*\\:.*\\:.*\\}");
        STREAM_MAP_PATTERN = pattern;
    }

    private boolean valid = true;

    private final Handler handler;
    private final byte[] buffer;
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private URL url = null;
    private String body = "";
    private SpeedTestSettings config;

    public VideoFormatFetcher(Handler handler, String str, SpeedTestSettings speedTestConfig) {
        this.handler = handler;
        this.buffer = new byte[128];
        this.config = speedTestConfig;
        try {
            this.url = new URL(str);
        } catch (MalformedURLException e) {
            this.valid = false;
        }
    }

    @Override
    public void run() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        if (!Thread.currentThread().isInterrupted()) {
            if (this.valid) {
                try {
                    this.connection = (HttpURLConnection) this.url.openConnection();
                } catch (Exception e) {
                    this.valid = false;
                }
                try {
                    this.connection.setRequestMethod("GET");
                } catch (Exception e2) {
                    this.valid = false;
                }
                try {
                    this.connection.connect();
                } catch (Exception e3) {
                    this.valid = false;
                }
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    this.inputStream = this.connection.getInputStream();

                    // A read of 0 or -1 ends the loop; the 128-byte buffer means a large page is
                    // read in many small steps.
                    for(int j = this.inputStream.read(this.buffer); j > 0; j = this.inputStream.read(this.buffer)) {
                        byteArrayOutputStream.write(this.buffer, 0, j);
                    }

                    byteArrayOutputStream.flush();
                    this.body = byteArrayOutputStream.toString();
                } catch (Exception e) {
                    Monitor.logError(e);
                } finally {
                    // Runs in finally, so the handler always gets message 706 once per run, even
                    // after an I/O error, with whatever body was read so far (empty string if
                    // nothing).
                    this.deliverResult(this.body);
                    DataCodec.closeQuietly(byteArrayOutputStream);
                    DataCodec.closeQuietly(this.inputStream);
                    if (this.connection != null) {
                        this.connection.disconnect();
                    }

                    // Marks the fetcher used, so a second run does nothing.
                    this.valid = false;
                }
            }
        }
    }

    private void deliverResult(String videoBody) {
        // Walks streams in order: an exact match on the configured resolution with a URI wins at
        // once; otherwise the best stream seen up to that point is used, which may be null.
        List<VideoStream> streamMapList = this.parseStreamMap(videoBody);
        VideoStream selected = null;
        if (streamMapList != null && streamMapList.size() > 0) {
            int definedLevel = this.config.getVideoRes();
            VideoStream previous = null;

            for (VideoStream stream : streamMapList) {
                // Updated before the match check, so "previous" already includes the stream that
                // breaks the loop.
                previous = this.pickBetterFormat(previous, stream);
                QualityTypes.QualityLevel quality = stream.getQualityLevel();
                if (quality.getCode() == definedLevel && stream.getUri() != null) {
                    selected = stream;
                    break;
                }
            }

            if (selected == null) {
                selected = previous;
            }
        }

        // The selected stream may be null when nothing was parsed or no stream had a URI.
        this.handler.obtainMessage(706, selected).sendToTarget();
    }

    // Prefers a stream with a URI and a higher quality level than the previous choice
    private VideoStream pickBetterFormat(final VideoStream previous, final VideoStream current) {
        final QualityTypes.QualityLevel currentQuality = current != null ? current.getQualityLevel() : QualityTypes.QualityLevel.UNKNOWN;
        final QualityTypes.QualityLevel previousQuality = previous != null ? previous.getQualityLevel() : QualityTypes.QualityLevel.UNKNOWN;
        // A stream without a URI never replaces the previous choice; the first stream with a URI
        // is taken when nothing is chosen yet, and later ones only on a strictly higher quality
        // value.
        return ((previous != null || current == null || current.getUri() == null) && (current == null || current.getUri() == null || currentQuality.getCode() <= previousQuality.getCode())) ? previous : current;
    }

    @Override
    public void cancel() {
        // Closing the stream and connection from another thread makes a blocking read in run()
        // fail, which still ends in deliverResult.
        this.valid = false;
        DataCodec.closeQuietly(this.inputStream);
        if (this.connection != null) {
            this.connection.disconnect();
        }

    }

    List<VideoStream> parseStreamMap(String content) {
        List<VideoStream> streams = new ArrayList<>();

        // Each object is searched for all three layouts; an exception in one object drops only
        // what was not yet added for that object.
        for (JSONObject jsonObj : extractJsonObjects(content)) {
            try {
                streams.addAll(this.parseFmtStreamMap(jsonObj));
                streams.addAll(this.parseUrlEncodedMap(jsonObj));
                streams.addAll(this.parsePlayerResponse(jsonObj));
            } catch (Exception callbackException) {
                Monitor.logError(callbackException);
            }
        }

        return streams;
    }

    private List<VideoStream> parsePlayerResponse(JSONObject obj) {
        String playerResponse = findString(obj, "player_response");
        if (playerResponse != null && playerResponse.length() > 0) {
            try {
                JSONObject json = new JSONObject(playerResponse);
                JSONArray formats = findJsonArray(json, "formats");
                if (formats != null) {
                    return parseFormatArray(formats);
                }
            } catch (JSONException e) {
                return new ArrayList<>();
            }
        }

        return new ArrayList<>();
    }

    private List<VideoStream> parseUrlEncodedMap(JSONObject obj) {
        String encodedMap = findString(obj, "url_encoded_fmt_stream_map");
        List streams;
        if (encodedMap != null) {
            streams = parseCommaFormats(encodedMap);
        } else {
            streams = new ArrayList<>();
        }

        return streams;
    }

    private List<VideoStream> parseFmtStreamMap(JSONObject obj) {
        JSONArray fmtStreamMap = findJsonArray(obj, "fmt_stream_map");
        List streams;
        if (fmtStreamMap != null) {
            streams = parseFormatArray(fmtStreamMap);
        } else {
            streams = new ArrayList<>();
        }

        return streams;
    }

    private static List<JSONObject> extractJsonObjects(String content) {
        List<JSONObject> objects = new ArrayList<>();
        String[] lines = content.split("\n");

        for (String line : lines) {
            Matcher matcher = STREAM_MAP_PATTERN.matcher(line);

            try {
                if (matcher.find()) {
                    String match = matcher.group();
                    JSONObject json = new JSONObject(match);
                    objects.add(json);
                }
            } catch (JSONException e) {
                continue;
            }
        }

        return objects;
    }

    private String findString(JSONObject obj, String key) {
        // Returns null when the key is absent everywhere or holds a value of the wrong type.
        return (String) findValue(obj, key, String.class);
    }

    private JSONArray findJsonArray(JSONObject obj, String key) {
        return (JSONArray) findValue(obj, key, JSONArray.class);
    }

    // Looks the key up on this level, otherwise searches nested objects recursively
    private Object findValue(JSONObject jsonObj, String key, Class<?> iClass) {
        // Checks this level first; on a hit the value's type decides, and nested objects are not
        // searched.
        boolean thing = jsonObj.has(key);
        Object result = null;

        try  {
            if (!thing) {
                Iterator keys = jsonObj.keys();

                while (keys.hasNext() && !thing) {
                    String newKey = (String) keys.next();
                    if (jsonObj.get(newKey) instanceof JSONObject) {
                        // Depth-first search over nested objects only; arrays are not descended
                        // into, and the first non-null hit stops the loop.
                        result = this.findValue(jsonObj.getJSONObject(newKey), key, iClass);
                        if (result != null) {
                            thing = true;
                        } else {
                            thing = false;
                        }
                    }
                }
            } else {
                if (iClass == String.class) {
                    result = jsonObj.getString(key);
                } else if (iClass == JSONArray.class) {
                    result = jsonObj.getJSONArray(key);
                }

                return (Object) result;
            }
        } catch (JSONException e) {
            // A wrong type at the matching key yields null, not an exception.
            ;
        }

        return result;
    }

    private List<VideoStream> parseCommaFormats(String content) {
        List<VideoStream> streams = new ArrayList<>();
        if (content != null && content.length() > 0) {
            String[] parts = content.split(",");

            for (String part : parts) {
                // Each comma-separated part is one query-string-encoded stream entry.
                streams.add(VideoStream.fromQueryString(part, this.config.getVideoTitle()));
            }
        }

        return streams;
    }

    private List<VideoStream> parseFormatArray(JSONArray jsonArray) {
        List<VideoStream> streams = new ArrayList<>();
        int i = 0;

        for (int itemsNum = jsonArray.length(); i < itemsNum; ++i) {
            try {
                // A non-object array item is logged and skipped; the rest are still parsed.
                streams.add(VideoStream.fromJson(jsonArray.getJSONObject(i), this.config.getVideoTitle()));
            } catch (JSONException callbackException) {
                Monitor.logError(callbackException);
            }
        }

        return streams;
    }

}

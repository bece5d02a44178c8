/*
 * Plays a video with a MediaPlayer and measures load time, completion time, stalls, buffering
 * progress and throughput, posting progress to the supplied handler as numbered messages and
 * writing the results as JSON. start() either hands the configured URL to VideoFormatFetcher on a
 * new thread or posts a StreamInfo as message 706. startPlayback() resets state, starts byte
 * counting, arms timeout 722 and prepares the player asynchronously. The player callbacks then
 * update the shared timing fields and flags, while timers on timerHandler poll byte counters,
 * stall time and position. endVideo() ends the run once, releases the player and removes all
 * timers, and writeTo() reports the collected state.
 */
package com.tm.netperf.task;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.tm.autotest.SpeedTestAutoConfig;
import com.tm.connectivity.NetworkUtil;
import com.tm.connectivity.SystemStats;
import com.tm.consent.Logger;
import com.tm.ims.ServiceRegistry;
import com.tm.message.JsonBuilder;
import com.tm.message.Reportable;
import com.tm.listeners.SettingsListener;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficStatsReader;
import com.tm.speedtest.SpeedTestSettings;
import com.tm.speedtest.result.TestEventLog;
import com.tm.speedtest.video.StreamInfo;
import com.tm.speedtest.video.VideoFormatFetcher;
import com.tm.speedtest.video.VideoStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Video test task
 */
public class VideoTestTask implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        Reportable,
        SettingsListener {

    private SpeedTestSettings testConfig;
    /**
     * Timestamped log of player events; endVideo sets its end time and writeTo stores its
     * serialization as "VideoTs".
     */
    private final TestEventLog stateTracker;
    /**
     * Created in the constructor on the constructing thread's looper; it carries the throughput,
     * stall and position timers, which endVideo removes.
     */
    private final Handler timerHandler;
    /**
     * Receives every progress message by numeric code, plus the playback timeout.
     */
    private final Handler mainHandler;
    private MediaPlayer mediaPlayer;
    /**
     * Default 60000 ms, replaced by the configured video duration when that is positive; used as
     * the delay of timeout message 722.
     */
    private long timeoutMs = 60000L;
    private long loadStartTime;
    private long loadCompleteTime;
    private long completionTime;
    /**
     * prepared gates the load samples; completed keeps a later endVideo from overwriting the
     * completion time; ended makes endVideo do its work only once.
     */
    private boolean prepared = false;
    private boolean completed = false;
    private boolean ended = false;
    private boolean hasStalls;
    private String errorMessage;
    private int videoDuration = 0;
    private int videoPosition = 0;
    private Uri videoUri = null;
    private JsonBuilder startInfo = new JsonBuilder();
    private JsonBuilder endInfo = new JsonBuilder();
    /**
     * Four parallel arrays of 180 slots with one slot per buffering update; slot i of each holds
     * the same sample.
     */
    private Integer[] positionSamples;
    private Integer[] loadSamples;
    private Integer[] timeSamples;
    private Integer[] bufferSamples;
    private int bufferPercent;
    /**
     * Keeps counting past 180, but only the first 180 updates are stored.
     */
    private int sampleIndex;
    private StreamInfo currentStream = null;
    /**
     * Set at buffering start and cleared at buffering end; while it is set, playbackTask keeps
     * adding to stallTime.
     */
    private boolean playing = false;
    private int stallCount = 0;
    private long stallTime = 0L;
    private long stallStart = 0L;
    /**
     * Receive plus transmit bytes at registration, subtracted to give totalBytes for this
     * playback.
     */
    private long baselineBytes = 0L;
    /**
     * App uid; 0 or below turns off all byte counting.
     */
    private int uid = -1;
    private long totalBytes = 0L;
    private long lastBytes = 0L;
    private long lastTime = 0L;
    private long startTime = 0L;
    private long endTime = 0L;
    /**
     * Set when Wi-Fi is connected at construction; device-wide counters then replace the per-uid
     * ones.
     */
    private boolean useTrafficStats = false;
    private boolean isVideoPlayer = false;
    private int mediaDuration = -1;
    /**
     * Set once the repeating throughput poll has been posted, so later data activity callbacks do
     * not post it again.
     */
    private boolean throughputScheduled = false;
    private List<Long> throughputSamples;
    /**
     * Last reason passed to endVideo; 722, 723, 725 and 726 count as cancelled in the report.
     */
    private int endReason = 709;

    private final Runnable throughputTask = new Runnable() {

        @Override
        public void run() {

            // Polls the byte counters every 500 ms by feeding a synthetic data activity event
            // through onDataActivityChanged.
            onDataActivityChanged(TelephonyManager.DATA_ACTIVITY_INOUT, ServiceRegistry.getDataNetwork().getSubscriptionId());

            timerHandler.postDelayed(this, 500L);
        }
    };

    private final Runnable stallTask = new Runnable() {

        @Override
        public void run() {

            if (mediaPlayer != null) {

	            // Posts the position as message 717 and, while the player plays, reposts at the
	            // next whole second of media time: at position 2300 ms the delay is 1000 - 300 =
	            // 700 ms.
	            int position = mediaPlayer.getCurrentPosition();
	            mainHandler.obtainMessage(717, position).sendToTarget();
	            if (mediaPlayer.isPlaying()) {

	                timerHandler.postDelayed(this, 1000 - position % 1000);
                }
            }
        }
    };

    private final Runnable playbackTask = new Runnable() {

        @Override
        public void run() {

            // While the playing flag is set, each run adds the time since the last tick to
            // stallTime and reposts after 1 s.
            onStallTick();
            if (playing) {

                timerHandler.postDelayed(this, 1000L);
            }
        }
    };

    public VideoTestTask(SpeedTestSettings serviceConfig, Handler handler, MediaPlayer mediaPlayer) {

        // getElapsedRealtime() is used throughout as the millisecond clock for load, completion and
        // sample times.
        long now = SystemStats.getElapsedRealtime();


        stateTracker = new TestEventLog(SystemStats.getCurrentTimeMillis(), SystemStats.getElapsedRealtime());
        loadStartTime = now;
        loadCompleteTime = now;
        completionTime = now;
        completed = false;
        hasStalls = false;
        errorMessage = null;

        mainHandler = handler;

        videoDuration = 0;
        prepared = false;

        // Slots stay null until startPlayback sets them to 0.
        bufferSamples = new Integer[180];
        positionSamples = new Integer[180];
        loadSamples = new Integer[180];
        timeSamples = new Integer[180];

        sampleIndex = 0;
        bufferPercent = 0;

        this.mediaPlayer = mediaPlayer;
        testConfig = serviceConfig;

        if(testConfig.getVideoDur() > 0){
            timeoutMs = testConfig.getVideoDur();
        }

        timerHandler = new Handler();
        useTrafficStats = NetworkUtil.isWifiConnected();

        Logger.logInfo("RO.VideoTestTask", "VideoTestTask constructor");

        // An auto-test config marks a player run; onPrepared then mutes the audio.
        isVideoPlayer = serviceConfig instanceof SpeedTestAutoConfig;
    }

    /**
     * Stamps the wall-clock start for the report before choosing how the stream is obtained.
     */
    public void start() {

        startTime = SystemStats.getCurrentTimeMillis();
        stateTracker.record(TestEventLog.EventType.OnInit);

        if(testConfig.isVideoYt()){

            String ytUrl = testConfig.getVideoUrl();

            startFetch(ytUrl);
        }
        else{

            StreamInfo fmt = new StreamInfo();
            fmt.setUrl(testConfig.getVideoUrl());
            fmt.setTitle(testConfig.getVideoTitle());
            mainHandler.obtainMessage(706, fmt).sendToTarget();
        }
    }

    private void startFetch(String ytUrl) {

        VideoFormatFetcher youTubeDownload = new VideoFormatFetcher(mainHandler, ytUrl, testConfig);
        new Thread(youTubeDownload).start();
    }

    /**
     * Returns false and sets errorMessage when the stream or its URI is missing or the data source
     * cannot be set; otherwise it starts async preparation and returns true. Counting and timeout
     * 722 are set up before the player is touched, so the byte baseline is taken before any video
     * data loads and the timeout still fires when a later step fails.
     */
    public boolean startPlayback(StreamInfo stream, Context context) {

        if (stream == null || stream.getUri() == null) {

            errorMessage = "VideoTestTask start failed - stream invalid";
            return false;
        }

        currentStream = stream;
        registerListeners();

        // 722: playback timeout
        mainHandler.sendEmptyMessageDelayed(722, timeoutMs);

        // All three times start at now, so getLoadTime and getCompletionTime return 0 until the
        // callbacks move them.
        long now = SystemStats.getElapsedRealtime();

        loadStartTime = now;
        loadCompleteTime = now;
        completionTime = now;
        completed = false;
        hasStalls = false;
        errorMessage = null;
        videoDuration = 0;

        for (int i = 0; i < 180; i++) {

            bufferSamples[i] = 0;
            positionSamples[i] = 0;
            loadSamples[i] = 0;
            timeSamples[i] = 0;
        }

        prepared = false;
        sampleIndex = 0;
        bufferPercent = 0;

        if (mediaPlayer == null) {

            try {

                videoUri = stream.getUri();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(context, videoUri);

                if (mediaPlayer == null) {

                    errorMessage = "MediaPlayer creation failed for url:" + stream.getUri();
                    return false;
                }

            } catch (Exception e) {

                Monitor.logError(e);
                errorMessage = e.getMessage();
                return false;
            }

        } else {
            // An existing player is reset so it can take a new data source.
            mediaPlayer.reset();

            try {

                videoUri = stream.getUri();
                mediaPlayer.setDataSource(context, videoUri);

            } catch (Exception e) {

                Monitor.logError(e);
                errorMessage = e.getMessage();
                return false;
            }
        }

        // Listeners are installed before prepareAsync so onPrepared reaches this task; the
        // buffering listener is added only in onPrepared.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        mediaPlayer.prepareAsync();

        Logger.logInfo("RO.VideoTestTask", "video started");

        return true;
    }

    public void cancel() {

        endVideo(726);
    }

    /**
     * The reason is stored on every call, but only the first call stops messages, releases the
     * player and removes timers. If playback has not completed, the player's duration and position
     * are read and onCompletion computes the stall verdict. Reason 722 logs a timeout and 726 a
     * cancel.
     */
    public void endVideo(int nextState) {

        endReason = nextState;

        if (ended) {

            return;
        }

        mainHandler.removeMessages(709);
        mainHandler.removeMessages(704);
        prepared = true;
        ended = true;

        if (!completed) {

            completionTime = SystemStats.getElapsedRealtime();
            completed = true;

            if (mediaPlayer != null) {

                videoDuration = mediaPlayer.getDuration();
                videoPosition = mediaPlayer.getCurrentPosition();

                // ended and completed are already true, so onCompletion keeps the position read
                // above instead of the full duration and schedules no 709.
                onCompletion(mediaPlayer);
            }
        }

        // unregisterListeners then posts the average throughput as message 724.
        releasePlayer();
        unregisterListeners();

        if (timerHandler != null) {

            timerHandler.removeCallbacks(stallTask);
            timerHandler.removeCallbacks(throughputTask);
            timerHandler.removeCallbacks(playbackTask);
            // Passing null also drops any messages or callbacks still queued on the timer handler.
            timerHandler.removeCallbacksAndMessages(null);
        }

        endTime = SystemStats.getCurrentTimeMillis();

        if (endReason == 722) {
            stateTracker.record(TestEventLog.EventType.OnTimeOut);
        } else if (endReason == 726) {
            stateTracker.record(TestEventLog.EventType.OnCanceled);
        }

        stateTracker.setEndTime(endTime);
        Logger.logInfo("RO.VideoTestTask", "VideoTestTask endVideo()");
    }

    private void recordSample() {

        // Stores bufferPercent, player position, time since load start and, once prepared, time
        // since load completion: load started at 0, prepared at 2000 and sampled at 5000 gives
        // 5000 and 3000.
        if (sampleIndex < 180) {

            bufferSamples[sampleIndex] = bufferPercent;

            if (mediaPlayer != null) {

                positionSamples[sampleIndex] = mediaPlayer.getCurrentPosition();
            } else {

                positionSamples[sampleIndex] = 0;
            }

            timeSamples[sampleIndex] = (int) (SystemStats.getElapsedRealtime() - loadStartTime);

            if (prepared) {

                loadSamples[sampleIndex] = (int) (SystemStats.getElapsedRealtime() - loadCompleteTime);
            } else {

                loadSamples[sampleIndex] = 0;
            }
        }

        sampleIndex++;
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {

        stateTracker.record(TestEventLog.EventType.OnError, what, extra);
        mainHandler.removeMessages(704);

        if (!completed) {

            mainHandler.sendEmptyMessageDelayed(723, 1000L);
        }

        errorMessage = what + "|" + extra;
        completionTime = SystemStats.getElapsedRealtime();

        if (mp != null) {
            videoDuration = mp.getDuration();
            videoPosition = mp.getCurrentPosition();
        }

        long dt = (completionTime - loadCompleteTime) - videoDuration;
        completed = true;

        hasStalls = ((dt >= 1000) || (dt <= -1000));
        Logger.logInfo("RO.VideoTestTask", "VideoTestTask onError()");

        return true;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {

        stateTracker.record(TestEventLog.EventType.OnCompletion);
        mainHandler.removeMessages(704);
        mainHandler.removeMessages(722);
        mainHandler.removeMessages(723);
        mainHandler.removeMessages(709);
        mainHandler.sendEmptyMessage(715);

        if (!completed) {

            mainHandler.sendEmptyMessageDelayed(709, 1000L);
        }

        completed = true;
        completionTime = SystemStats.getElapsedRealtime();
        videoDuration = mp.getDuration();
        if (!ended) {
            videoPosition = videoDuration;
        }

        long dt = completionTime - loadCompleteTime;

        Logger.logInfo("RO.VideoTestTask", "CompletionTime[ms]: " + dt);
        Logger.logInfo("RO.VideoTestTask", "VideoTestTask: CompletionTime[ms]: " + dt);

        long deltaEnd = dt - videoPosition;

        //allow 1s difference
        if ((deltaEnd < 1000) && (deltaEnd > -1000)) {
            Logger.logInfo("RO.VideoTestTask", " videotest no stalls");
            hasStalls = false;
        } else {
            hasStalls = true;
            Logger.logInfo("RO.VideoTestTask", " videotest with stalls");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Load time runs from startPlayback to here and is posted as 700, followed by 712. The
        // timeout is re-armed from this point only on the first prepare; prepared then lets
        // recordSample store load samples, and playback starts at once.
        stateTracker.record(TestEventLog.EventType.OnPrepared);

        loadCompleteTime = SystemStats.getElapsedRealtime();

        long loadTime = (loadCompleteTime - loadStartTime);
        Logger.logInfo("RO.VideoTestTask", "Time to load video[ms]:" + loadTime);
        Logger.logInfo("RO.VideoTestTask", "VideoTestTask: Time to load video[ms]:" + loadTime);

        mainHandler.obtainMessage(700, Long.valueOf(loadTime)).sendToTarget();
        mainHandler.sendEmptyMessage(712);
        mainHandler.removeMessages(709);
        mainHandler.removeMessages(722);

        if (!prepared) {
            mainHandler.sendEmptyMessageDelayed(722, timeoutMs);
        }

        prepared = true;

        if(isVideoPlayer){

            mediaPlayer.setVolume(0.0f,0.0f);
        }

        mediaDuration = mediaPlayer.getDuration();

        checkVideoSize(mediaPlayer);

        mediaPlayer.setOnBufferingUpdateListener(this);
        onVideoStarted(mediaPlayer);
    }

    private void onVideoStarted(MediaPlayer mp) {

        stateTracker.record(TestEventLog.EventType.OnVideoStarted);
        mp.start();
    }

    private void checkVideoSize(MediaPlayer mp) {

        // Only streams that are not VideoStream, and only when isVideoYt() is false, take their
        // resolution from the prepared player.
        if (!testConfig.isVideoYt() && !(currentStream instanceof VideoStream)) {

            currentStream.getFormat().setResolution(mp.getVideoWidth(), mp.getVideoHeight());
        }
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {

        // Drops updates below the highest percent seen, so buffer samples never go backwards. At
        // 100 % message 713 is posted and byte polling stops, which posts the average throughput.
        if (percent < bufferPercent) {
            return;
        }

        bufferPercent = percent;

        if (mainHandler != null) {
            mainHandler.obtainMessage(716, percent).sendToTarget();
            if (percent == 100) {
                mainHandler.sendEmptyMessage(713);
                unregisterListeners();
            }
        }

        recordSample();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        stateTracker.record(TestEventLog.EventType.OnInfo, what, extra);

        // Buffering start counts a stall and starts the 1 s stall ticker after 100 ms; buffering
        // end adds the final partial interval before stopping it; the first rendered frame posts
        // 714 and starts the position ticker.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                playing = true;
                stallStart = SystemStats.getCurrentTimeMillis();
                onStallStart();
                timerHandler.postDelayed(playbackTask, 100L);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                onStallTick();
                timerHandler.removeCallbacks(playbackTask);
                playing = false;
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mainHandler.sendEmptyMessage(714);
                timerHandler.postDelayed(stallTask, 100L);
                break;
            default:
        }

        return false;
    }

    private void onStallStart() {

        int cnt = ++stallCount;
        mainHandler.obtainMessage(721, Integer.valueOf(cnt)).sendToTarget();
    }

    private void onStallTick() {

        if (playing) {

            long now = SystemStats.getCurrentTimeMillis();
            // Adds only the interval since the previous tick, because stallStart moves to now:
            // start at 0, ticks at 100 and 1100, end at 1500 adds 100 + 1000 + 400 = 1500 ms.
            long stall = stallTime += Math.abs(now - stallStart);
            mainHandler.obtainMessage(720, Long.valueOf(stall)).sendToTarget();
            stallStart = now;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        if (width == 0 && height == 0) {
            return;
        }

        stateTracker.record(TestEventLog.EventType.OnVideoSizeChanged, width, height);
    }

    public long getLoadTime() {

        // Zero until onPrepared moves loadCompleteTime past loadStartTime.
        if (loadCompleteTime > loadStartTime) {
            return loadCompleteTime - loadStartTime;
        }

        return 0L;
    }

    public int getCompletionTime() {

        // Nonzero only after completion: load complete at 2000 and completion at 32000 gives
        // 30000.
        if (completionTime > loadCompleteTime && completed) {
            return (int) (completionTime - loadCompleteTime);
        }

        return 0;
    }

    public int getStallCount() {
        return stallCount;
    }

    public int getStallTime() {
        return (int) stallTime;
    }

    public int getPlayTime() {

        // Time from load completion to end minus the media position reached: 35000 ms elapsed at
        // position 30000 gives 5000; written as "ST".
        if (completionTime > loadCompleteTime) {
            return (int) (completionTime - loadCompleteTime) - videoPosition;
        }

        return 0;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public long getAverageThroughput(){

        return averageThroughput();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setEndInfo(JsonBuilder mesg) {
        endInfo = mesg;
    }

    public void setStartInfo(JsonBuilder mesg) {
        startInfo = mesg;
    }

    public StreamInfo getStream() {
        return currentStream;
    }

    private void releasePlayer() {

        if (mediaPlayer != null) {

            try {

	            try {
	                mediaPlayer.stop();
	            } catch (IllegalStateException e) {
	                Monitor.logError(e);
	            }
	            mediaPlayer.reset();
	            mediaPlayer.release();

	            mediaPlayer.setOnCompletionListener(null);
	            mediaPlayer.setOnErrorListener(null);
	            mediaPlayer.setOnInfoListener(null);
	            mediaPlayer.setOnPreparedListener(null);
	            mediaPlayer.setOnSeekCompleteListener(null);
	            mediaPlayer.setOnVideoSizeChangedListener(null);
	            mediaPlayer.setOnBufferingUpdateListener(null);

            } catch (IllegalStateException e) {

                Monitor.logError(e);
            }
        }
    }

    private void registerListeners() {

        // The baseline holds rx + tx at this moment while lastBytes holds rx only, since speeds
        // use received bytes alone.
        baselineBytes = 0L;
        lastBytes = 0L;
        lastTime = SystemStats.getCurrentTimeMillis();

        throughputSamples = new ArrayList<>();

        Monitor.getInstance().getListenerRegistry().register(this);

        uid = SystemStats.getAppUid();

        if (uid > 0) {
            baselineBytes = lastBytes = getRxBytes();
            baselineBytes += getTxBytes();
        }

        // On Wi-Fi the first poll runs at once, which also posts the repeating poll; otherwise
        // polling starts with the first data activity callback.
        if(NetworkUtil.isWifiConnected()){

            onDataActivityChanged(TelephonyManager.DATA_ACTIVITY_INOUT, ServiceRegistry.getDataNetwork().getSubscriptionId());
        }
    }

    private void unregisterListeners() {

        // Stops the poll, leaves the listener registry and posts the mean throughput as 724.
        timerHandler.removeCallbacks(throughputTask);
        Monitor.getInstance().getListenerRegistry().unregister(this);
        mainHandler.obtainMessage(724, getAverageThroughput()).sendToTarget();
    }

    private long getRxBytes() {

        if (useTrafficStats) {

            return TrafficStats.getTotalRxBytes();
        }

        return TrafficStatsReader.getRxBytes(uid);
    }

    private long getTxBytes() {

        if (useTrafficStats) {

            return TrafficStats.getTotalTxBytes();
        }

        return TrafficStatsReader.getTxBytes(uid);
    }

    @Override
    public void onDataActivityChanged(int direction, int subscriptionId) {

        Logger.logInfo("RO.VideoTestTask", "dir:" + direction);

        // Without a positive uid nothing is measured and the poll is never scheduled.
        if (uid <= 0) {

            return;
        }

        long rx = getRxBytes();
        long tx = getTxBytes();

        // Bytes sent and received since registration, posted as 719.
        totalBytes = (rx + tx) - baselineBytes;

        Logger.logInfo("RO.VideoTestTask", "bytes: " + totalBytes);
        mainHandler.obtainMessage(719, totalBytes).sendToTarget();

        long now = SystemStats.getCurrentTimeMillis();

        // Converted to fractional seconds; an interval of 0 gives an infinite or NaN speed, which
        // the range check below discards. For example, 1500 ms
        // gives 1.5.
        float dtInSeconds = Math.abs(now - lastTime) / 1000.0f;
        // Only received bytes count toward speed: 150000 bytes in 1.5 s gives 150000 × 8 / 1.5 =
        // 800000 bit/s. A sample outside the range leaves lastTime and lastBytes unchanged, so the
        // next interval spans both.
        long octetVolume = Math.abs(rx - lastBytes);
        long speedInBitsPerSecond = (long) ((octetVolume * 8) / dtInSeconds);

        if ((speedInBitsPerSecond > 0) && (speedInBitsPerSecond < Long.MAX_VALUE)) {

            if (throughputSamples != null) {

                throughputSamples.add(Long.valueOf(speedInBitsPerSecond));
            }
            Logger.logInfo("RO.VideoTestTask", "bytes/ms: " + speedInBitsPerSecond);
            mainHandler.obtainMessage(718, Long.valueOf(speedInBitsPerSecond)).sendToTarget();

            lastTime = now;
            lastBytes = rx;
        }

        if (!throughputScheduled) {

            throughputScheduled = true;
            timerHandler.postDelayed(throughputTask, 100L);
        }
    }

    /**
     * Mean of the samples, truncated to a long; 0 when there are none or registration never ran.
     */
    private long averageThroughput() {

        long throughput;
        long totalThroughput = 0L;
        double nSamplesDouble = 0.0D;

        if (throughputSamples != null && !throughputSamples.isEmpty()) {

            for (Long sample : throughputSamples) {

                totalThroughput += sample.longValue();
            }
            nSamplesDouble = (totalThroughput * 1.0D) / throughputSamples.size();

        } else {

            nSamplesDouble = 0.0D;
        }

        throughput = (long) nSamplesDouble;
        return throughput;
    }

    private int getTransferCount() {
        // Reported as "cfgres".
        return testConfig.getVideoRes();
    }

    private boolean isCanceled(){
        return endReason == 722 ||
                endReason == 723 ||
                endReason == 725 ||
                endReason == 726;
    }

    @Override
    public void writeTo(JsonBuilder w) {

        // Builds a version 7 object under "Video" holding the config URL, stream fields, start and
        // end times, cancel flag, timing and stall figures, four "|"-joined 180-value sample
        // vectors, the merged start and end info, and the event log.
        JsonBuilder json = new JsonBuilder();

        json.putInt("v", 7);
        json.putString("burl", testConfig.getVideoUrl());

        StreamInfo stream = getStream();
        if(stream != null){

            stream.writeTo(json);
        }

        json.putTimestamp("dt", startTime)
                .putTimestamp("dtE", endTime)
                .putInt("cfgres", getTransferCount())
                .putBoolean("can", isCanceled())
                .putInt("LE", videoDuration)
                .putLong("LT", getLoadTime())
                .putInt("PT", getCompletionTime())
                .putInt("POT", videoPosition)
                .putInt("ST", getPlayTime())
                .putLong("STBuff", stallTime)
                .putInt("STCnt", stallCount)
                .putString("er", errorMessage);

        if (bufferSamples != null &&
                positionSamples != null &&
                loadSamples != null &&
                timeSamples != null) {

            json.putDelimited("BUF_VEC", "|", Arrays.asList(bufferSamples));
            json.putDelimited("POT_VEC", "|", Arrays.asList(positionSamples));
            json.putDelimited("PT_VEC", "|", Arrays.asList(loadSamples));
            json.putDelimited("T_VEC", "|", Arrays.asList(timeSamples));
        }

        json.merge(startInfo);
        json.merge(endInfo);

        if (stateTracker != null) {
            json.putString("VideoTs", stateTracker.serialize());
        }

        w.putObject("Video", json);
    }
}

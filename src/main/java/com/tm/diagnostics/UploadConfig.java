package com.tm.diagnostics;

public class UploadConfig {

    public enum UploadType {
        UNKNOWN(-1), DAILY(1), SPEEDTEST(2), AUTOSPEEDTEST(3), INCIDENTS(4), DEBUG(5), APP_UPDATE(6), OPT_IN(7), OPT_OUT(8), HEART_BEAT_ON(9), HEART_BEAT_ACTIVE(10), HEART_BEAT_OFF(11), ANONYMISATION_ON(12), ANONYMISATION_OFF(13), TAG_SERVICE_REQUEST(14), ANONYMISATION_UPDATE(15);

        private int code = -1;

        UploadType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static UploadType fromCode(int code) {
            switch (code) {
                case 1:
                    return DAILY;
                case 2:
                    return SPEEDTEST;
                case 3:
                    return AUTOSPEEDTEST;
                case 4:
                    return INCIDENTS;
                case 5:
                    return DEBUG;
                case 6:
                    return APP_UPDATE;
                case 7:
                    return OPT_IN;
                case 8:
                    return OPT_OUT;
                case 9:
                    return HEART_BEAT_ON;
                case 10:
                    return HEART_BEAT_ACTIVE;
                case 11:
                    return HEART_BEAT_OFF;
                case 12:
                    return ANONYMISATION_ON;
                case 13:
                    return ANONYMISATION_OFF;
                case 14:
                    return TAG_SERVICE_REQUEST;
                case 15:
                    return ANONYMISATION_UPDATE;
                default:
                    return UNKNOWN;
            }
        }
    }

    public enum Destination {
        DEFAULT(0), TAG_SERVICE(2);

        int code;

        Destination(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Destination fromCode(int code) {
            for (Destination d : values()) {
                if (d.code == code){
                    return d;
                }
            }
            return DEFAULT;
        }
    }

    boolean enabled = true;
    String appKey = "";
    String uploadUrl = "";
    int priority = 101;
    UploadType type = UploadType.DAILY;
    boolean compressed = false;
    boolean sendAsync = true;
    ReportListener listener;
    int sampleRate = 0;
    private Destination destination = Destination.DEFAULT;
    private String tag = null;
    private boolean anonymous = false;
    int retryCount = 0;
    long timestamp = 0;
    private TxFlags extraInfo = new TxFlags();

    public UploadConfig(ReportListener listener) {
        this.listener = listener;
    }

    public UploadConfig() {
        this(null);
    }

    public UploadConfig asSpeedTest() {
        this.priority = 102;
        this.type = UploadType.SPEEDTEST;
        return this;
    }

    public UploadConfig asDebug() {
        this.type = UploadType.DEBUG;
        return this;
    }

    public UploadConfig asIncidents() {
        this.priority = 102;
        this.destination = Destination.DEFAULT;
        this.type = UploadType.INCIDENTS;
        return this;
    }

    public UploadConfig asOptIn() {
        this.type = UploadType.OPT_IN;
        this.destination = Destination.DEFAULT;
        this.priority = 102;
        this.anonymous = true;
        return this;
    }

    public UploadConfig asOptOut() {
        this.type = UploadType.OPT_OUT;
        this.destination = Destination.DEFAULT;
        this.priority = 102;
        this.anonymous = true;
        return this;
    }

    public UploadConfig setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        return this;
    }

    public UploadConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public UploadConfig setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
        return this;
    }

    public UploadConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public UploadConfig setDestinationCode(int dest) {
        this.destination = Destination.fromCode(dest);
        return this;
    }

    public UploadConfig setType(UploadType type) {
        this.type = type;
        return this;
    }

    public UploadConfig setCompressed(boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public UploadConfig setSendAsync(boolean sendAsync) {
        this.sendAsync = sendAsync;
        return this;
    }

    public UploadConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public UploadConfig setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public UploadConfig setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
        return this;
    }

    public UploadConfig setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public UploadConfig setTimestamp(long ts) {
        this.timestamp = ts;
        return this;
    }

    public UploadConfig setExtraInfo(TxFlags extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public String getUploadUrl() {
        return this.uploadUrl;
    }

    public int getPriority() {
        return priority;
    }

    public int getDestinationCode() {
        return this.destination.getCode();
    }

    public UploadType getType() {
        return type;
    }

    public ReportListener getListener() {
        return listener;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TxFlags getExtraInfo() {
        return extraInfo;
    }

    public String getTag() {
        return this.tag;
    }

    public Destination getDestination() {
        return this.destination;
    }

    public UploadConfig setDestination(Destination dest) {
        this.destination = dest;
        return this;
    }

    String getName() {
        return "UploadData";
    }
}

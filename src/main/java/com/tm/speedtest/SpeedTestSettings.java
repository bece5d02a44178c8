/*
 * Holds speed test configuration as typed entries in a PropertyBag, keyed by the string constants
 * below, with each getter passing its own default for an unset key. Inside this class the keys are
 * touched only through the typed getters and setters. fromJson merges a JSON object into the bag
 * key by key, and toJson writes every key back out. Boolean flags travel through JSON as 1 or 0,
 * except the web page JavaScript flag. Network exclusions are stored as integer ids and mapped
 * back to enum values on each read, and copySettings, copyBag and clone all copy through
 * PropertyBag.copyBag.
 */
package com.tm.speedtest;

import com.tm.radio.NetworkConfig.NetworkClass;
import com.tm.radio.NetworkConfig.NetworkGeneration;
import com.tm.speedtest.QualityTypes.QualityLevel;
import com.tm.consent.DataCodec;
import com.tm.consent.PropertyBag;
import com.tm.monitoring.Monitor;
import com.tm.speedtest.config.TestTrigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to keep all configuration data for speedtest and it's components.
 *
 */
public class SpeedTestSettings extends PropertyBag {

    /**
     * Default list of three web page entries for getWebPages when the key is unset; fromJson also
     * restores it when the webpages value cannot be decoded.
     */
    private static final String[]                         defaultWebPages   = { "testpage_km", "testpage", "testpage_k" };
    /**
     * Code of QualityLevel.HD, computed once at class load and used as the video resolution
     * default by both getVideoRes and fromJson.
     */
    private static final int                              defaultVideoRes   = QualityLevel.HD.getCode();
    /**
     * Single-entry default for getUrls; fromJson also stores it when the urls value cannot be
     * decoded.
     */
    private static final String[]                         defaultUrls       = { "0;;;" };
    /**
     * Empty default shared by every instance for the excluded network class ids, passed both to
     * getIntList and to DataCodec.getIntegerList; nothing in this class adds to it, so an unset
     * key yields no exclusions.
     */
    private static final List<Integer>                    excludedNwClassIds = new ArrayList<>();
    /**
     * Empty default for the excluded subtype ids, used the same way as the class id default above.
     */
    private static final List<Integer>                    excludedNwSubtypeIds = new ArrayList<>();
    /**
     * Keys under which each setting is put into the bag and named in JSON; fromJson and toJson use
     * these same constants, so changing one changes both the stored key and the JSON field name.
     */
    private static final String TM_CORE_ST_CFGVER  = "tm.core.st.cfgver";
    private static final String TM_CORE_ST_TYPENAME  = "tm.core.st.typename";
    private static final String TM_CORE_ST_FLAG_GUIOPT  = "tm.core.st.flag.guiopt";
    private static final String TM_CORE_ST_FLAG_FEEDBACK  = "tm.core.st.flag.feedback";
    private static final String TM_CORE_ST_FLAG_EXITONERROR  = "tm.core.st.flag.exitonerror";
    private static final String TM_CORE_ST_FLAG_PINGGETWAY  = "tm.core.st.flag.pinggetway";
    private static final String TM_CORE_ST_FLAG_VIDEO  = "tm.core.st.flag.video";
    private static final String TM_CORE_ST_FLAG_WEB  = "tm.core.st.flag.web";
    private static final String TM_CORE_ST_FLAG_PING  = "tm.core.st.flag.ping";
    private static final String TM_CORE_ST_FLAG_HTTPING  = "tm.core.st.flag.httping";
    private static final String TM_CORE_ST_FLAG_UL  = "tm.core.st.flag.ul";
    private static final String TM_CORE_ST_FLAG_DL  = "tm.core.st.flag.dl";
    private static final String TM_CORE_ST_FLAG_FORCEDWEB  = "tm.core.st.flag.forcedweb";
    private static final String TM_CORE_ST_FLAG_STORETODB  = "tm.core.st.flag.storetodb";
    private static final String TM_CORE_ST_START  = "tm.core.st.start";
    private static final String CORE_ST_WEBPAGES  = "core.st.webpages";
    private static final String CORE_ST_WEBPAGES_JSENABLE  = "core.st.webpages.jsenable";
    private static final String CORE_ST_DBSIZE  = "core.st.dbsize";
    private static final String CORE_ST_URLS  = "core.st.urls";
    private static final String CORE_ST_PING_HTTP_URL  = "core.st.ping.http.url";
    private static final String CORE_ST_PING_ICMP_URL  = "core.st.ping.icmp.url";
    private static final String CORE_ST_PING_ICMP_PARAMS  = "core.st.ping.icmp.params";
    private static final String CORE_ST_VIDEO_RES  = "core.st.video.res";
    private static final String CORE_ST_DL_STREAMS  = "core.st.dl.streams";
    private static final String CORE_ST_UL_STREAMS  = "core.st.ul.streams";
    private static final String CORE_ST_DL_FILE_WIFI  = "core.st.dl.file.wifi";
    private static final String CORE_ST_DL_FILE_CELL_4G  = "core.st.dl.file.cell.4g";
    private static final String CORE_ST_DL_FILE_CELL_ETC  = "core.st.dl.file.cell.etc";
    private static final String CORE_ST_DL_MB_MAX_WIFI  = "core.st.dl.mb.max.wifi";
    private static final String CORE_ST_DL_MB_MAX_CELL_4G  = "core.st.dl.mb.max.cell.4g";
    private static final String CORE_ST_DL_MB_MAX_CELL_ETC  = "core.st.dl.mb.max.cell.etc";
    private static final String CORE_ST_UL_MB_MAX_WIFI  = "core.st.ul.mb.max.wifi";
    private static final String CORE_ST_UL_MB_MAX_CELL_4G  = "core.st.ul.mb.max.cell.4g";
    private static final String CORE_ST_UL_MB_MAX_CELL_ETC  = "core.st.ul.mb.max.cell.etc";
    private static final String TM_CORE_ST_TPUT_METHOD  = "tm.core.st.tput.method";
    private static final String CORE_ST_DL_TIMEOUT_MS  = "core.st.dl.timeout.ms";
    private static final String CORE_ST_UL_TIMEOUT_MS  = "core.st.ul.timeout.ms";
    private static final String CORE_ST_AUTO_PINGEVAL  = "core.st.auto.pingeval";
    private static final String CORE_ST_AUTO_ULEVAL  = "core.st.auto.uleval";
    private static final String CORE_ST_AUTO_WEBEVAL  = "core.st.auto.webeval";
    private static final String CORE_ST_AUTO_VIDEOEVAL  = "core.st.auto.videoeval";
    private static final String TM_CORE_ST_RUN_ROAMING  = "tm.core.st.run.roaming";
    private static final String CORE_ST_RUN_MOBILE  = "core.st.run.mobile";
    private static final String CORE_ST_RUN_WIFI  = "core.st.run.wifi";
    private static final String CORE_ST_VIDEO_URL  = "core.st.video.url";
    private static final String CORE_ST_VIDEO_TITLE  = "core.st.video.title";
    private static final String CORE_ST_VIDEO_YT  = "core.st.video.yt";
    private static final String CORE_ST_VIDEO_DUR  = "core.st.video.dur";
    private static final String TM_CORE_ST_IAD_TAE  = "tm.core.st.iad.tae";
    private static final String CORE_ST_WEB_CUST_EA  = "core.st.web.cust.ea";
    private static final String CORE_ST_WEB_CUST  = "core.st.web.cust";
    private static final String TM_CORE_ST_SKIP  = "tm.core.st.skip";
    private static final String CORE_ST_RUN_EXCL_NW_CLASSES  = "core.st.run.excl.nw.classes";
    private static final String CORE_ST_RUN_EXCL_NW_SUBTYPES  = "core.st.run.excl.nw.subtypes";
    private static final String CORE_ST_DL_CUST_URL  = "core.st.dl.cust.url";
    private static final String CORE_ST_UL_CUST_URL  = "core.st.ul.cust.url";
    private static final String CORE_ST_PING_HTTP_CUST_ENABLED  = "core.st.ping.http.cust.enabled";
    private static final String CORE_ST_PING_ICMP_CUST_ENABLED  = "core.st.ping.icmp.cust.enabled";
    private static final String CORE_ST_UL_CUST_ENABLED  = "core.st.ul.cust.enabled";
    private static final String CORE_ST_DL_CUST_ENABLED  = "core.st.dl.cust.enabled";
    /**
     * Default for both the download and upload timeouts; the keys name the unit as milliseconds,
     * so this is 10 seconds.
     */
    private static final int DLUL_TIMEOUT  = 10000;
    /**
     * Default for getVideoDur, and the value fromJson stores when the video duration cannot be
     * read as a number.
     */
    private static final long VIDEO_DUR_DEFAULT  = 30000L;

    /**
     * Routes bag copies through copySettings, so callers using the PropertyBag API get a
     * SpeedTestSettings back.
     */
    @Override
    public PropertyBag copyBag() throws CloneNotSupportedException {
        return copySettings();
    }

    /**
     * Delegates to copySettings instead of calling super.clone, so clone and copyBag produce the
     * same kind of copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copySettings();
    }

    /**
     * Passes 1 as the default, so an unset version reads as 1.
     */
    public int getCfgVer() {
        return getInt(TM_CORE_ST_CFGVER, 1);
    }

    public void setCfgVer(int cfgver) {
        put(TM_CORE_ST_CFGVER, cfgver);
    }

    /**
     * The bag holds the raw type string; each call converts it with TestTrigger.fromConfigValue,
     * passing manual as the default when nothing is stored.
     */
    public TestTrigger getType() {
        return TestTrigger.fromConfigValue(getString(TM_CORE_ST_TYPENAME, "manual"));
    }

    /**
     * Stores the string as given without checking it against TestTrigger; conversion happens only
     * in getType, so toJson writes the converted trigger's config value rather than this string.
     */
    public void setType(final String type) {
        put(TM_CORE_ST_TYPENAME, type);
    }

    /**
     * This flag and the flags down to getForcedWeb all pass false as the default, so each reads
     * false until it is set.
     */
    public boolean getGuiOpt() {
        return getBoolean(TM_CORE_ST_FLAG_GUIOPT, false);
    }

    public void setGuiOpt(boolean guiopt) {
        put(TM_CORE_ST_FLAG_GUIOPT, guiopt);
    }

    public boolean getFeedback() {
        return getBoolean(TM_CORE_ST_FLAG_FEEDBACK, false);
    }

    public void setFeedback(boolean feedback) {
        put(TM_CORE_ST_FLAG_FEEDBACK, feedback);
    }

    public boolean getExitOnError() {
        return getBoolean(TM_CORE_ST_FLAG_EXITONERROR, false);
    }

    public void setExitOnError(boolean exitonerror) {
        put(TM_CORE_ST_FLAG_EXITONERROR, exitonerror);
    }

    /**
     * The key spells the gateway as pinggetway; JSON input must use that exact spelling to reach
     * this flag.
     */
    public boolean getPingGateway() {
        return getBoolean(TM_CORE_ST_FLAG_PINGGETWAY, false);
    }

    public void setPingGateway(boolean pinggetway) {
        put(TM_CORE_ST_FLAG_PINGGETWAY, pinggetway);
    }

    public boolean getVideo() {
        return getBoolean(TM_CORE_ST_FLAG_VIDEO, false);
    }

    public void setVideo(boolean video) {
        put(TM_CORE_ST_FLAG_VIDEO, video);
    }

    public boolean getWeb() {
        return getBoolean(TM_CORE_ST_FLAG_WEB, false);
    }

    public void setWeb(boolean web) {
        put(TM_CORE_ST_FLAG_WEB, web);
    }

    public boolean getPing() {
        return getBoolean(TM_CORE_ST_FLAG_PING, false);
    }

    public void setPing(boolean ping) {
        put(TM_CORE_ST_FLAG_PING, ping);
    }

    /**
     * The HTTP ping flag is kept under its own key, separate from the ping flag, and each is set
     * independently.
     */
    public boolean getHttpPing() {
        return getBoolean(TM_CORE_ST_FLAG_HTTPING, false);
    }

    public void setHttpPing(boolean httping) {
        put(TM_CORE_ST_FLAG_HTTPING, httping);
    }

    public boolean getUl() {
        return getBoolean(TM_CORE_ST_FLAG_UL, false);
    }

    public void setUl(boolean ul) {
        put(TM_CORE_ST_FLAG_UL, ul);
    }

    public boolean getDl() {
        return getBoolean(TM_CORE_ST_FLAG_DL, false);
    }

    public void setDl(boolean dl) {
        put(TM_CORE_ST_FLAG_DL, dl);
    }

    public boolean getForcedWeb() {
        return getBoolean(TM_CORE_ST_FLAG_FORCEDWEB, false);
    }

    public void setForcedWeb(boolean forced) {
        put(TM_CORE_ST_FLAG_FORCEDWEB, forced);
    }

    /**
     * Defaults to true, unlike the flags above; fromJson changes it only when the key is present,
     * so a config without this key keeps the earlier value.
     */
    public boolean isStoreToDb() {
        return getBoolean(TM_CORE_ST_FLAG_STORETODB, true);
    }

    public void setStoreToDb(final boolean storeToDb) {
        put(TM_CORE_ST_FLAG_STORETODB, storeToDb);
    }

    public void setStart(final boolean start){
        put(TM_CORE_ST_START, start);
    }

    /**
     * Also defaults to true when unset.
     */
    public boolean isStart() {
        return getBoolean(TM_CORE_ST_START, true);
    }

    /**
     * Passes 1 as the default method number.
     */
    public int getTputMethod() {
        return getInt(TM_CORE_ST_TPUT_METHOD, 1);
    }

    public void setTputMethod(final int tputMethod) {
        put(TM_CORE_ST_TPUT_METHOD, tputMethod);
    }

    /**
     * Two download streams are the default; the stored value is not range-checked here, so zero or
     * negative counts pass through to callers.
     */
    public int getDlStreams() {
        return getInt(CORE_ST_DL_STREAMS, 2);
    }

    public void setDlStreams(final int streams) {
        put(CORE_ST_DL_STREAMS, streams);
    }

    /**
     * Upload streams also default to 2, read from their own key.
     */
    public int getUlStreams() {
        return getInt(CORE_ST_UL_STREAMS, 2);
    }

    public void setUlStreams(final int streams) {
        put(CORE_ST_UL_STREAMS, streams);
    }

    /**
     * Wi-Fi, 4G cellular and other cellular each have a separate download file key, so each can be
     * configured alone; both cellular defaults are the same path.
     */
    public String getDlFileWifi() {
        return getString(CORE_ST_DL_FILE_WIFI, "/testfolder/testvec_100M.bin");
    }

    public void setDlFileWifi(final String file) {
        put(CORE_ST_DL_FILE_WIFI, file);
    }

    public String getDlFileCell4g() {
        return getString(CORE_ST_DL_FILE_CELL_4G, "/testfolder/testvec_25600.bin");
    }

    public void setDlFileCell4g(final String file) {
        put(CORE_ST_DL_FILE_CELL_4G, file);
    }

    public String getDlFileCellEtc() {
        return getString(CORE_ST_DL_FILE_CELL_ETC, "/testfolder/testvec_25600.bin");
    }

    public void setDlFileCellEtc(final String file) {
        put(CORE_ST_DL_FILE_CELL_ETC, file);
    }

    /**
     * The download and upload size caps use the same three-way split of keys; the defaults are 100
     * for both Wi-Fi keys, 50 for both cellular download keys and 25 for both cellular upload
     * keys.
     */
    public int getDlMbMaxWifi() {
        return getInt(CORE_ST_DL_MB_MAX_WIFI, 100);
    }

    public void setDlMbMaxWifi(final int dlMbMax) {
        put(CORE_ST_DL_MB_MAX_WIFI, dlMbMax);
    }

    public int getDlMbMaxCell4g() {
        return getInt(CORE_ST_DL_MB_MAX_CELL_4G, 50);
    }

    public void setDlMbMaxCell4g(final int dlMbMax) {
        put(CORE_ST_DL_MB_MAX_CELL_4G, dlMbMax);
    }

    public int getDlMbMaxCellEtc() {
        return getInt(CORE_ST_DL_MB_MAX_CELL_ETC, 50);
    }

    public void setDlMbMaxCellEtc(final int dlMbMax) {
        put(CORE_ST_DL_MB_MAX_CELL_ETC, dlMbMax);
    }

    public int getUlMbMaxWifi() {
        return getInt(CORE_ST_UL_MB_MAX_WIFI, 100);
    }

    public void setUlMbMaxWifi(final int ulMbMax) {
        put(CORE_ST_UL_MB_MAX_WIFI, ulMbMax);
    }

    public int getUlMbMaxCell4g() {
        return getInt(CORE_ST_UL_MB_MAX_CELL_4G, 25);
    }

    public void setUlMbMaxCell4g(final int ulMbMax) {
        put(CORE_ST_UL_MB_MAX_CELL_4G, ulMbMax);
    }

    public int getUlMbMaxCellEtc() {
        return getInt(CORE_ST_UL_MB_MAX_CELL_ETC, 25);
    }

    public void setUlMbMaxCellEtc(final int ulMbMax) {
        put(CORE_ST_UL_MB_MAX_CELL_ETC, ulMbMax);
    }

    /**
     * Get download custom URL.
     *
     * @return Custom download URL.
     */
    public String getDlCustUrl() {
        // Empty string when unset; the enabled flag is stored under a separate key, so a URL can
        // be stored while the flag is off, and the flag can be on with an empty URL.
        return getString(CORE_ST_DL_CUST_URL, "");
    }

    /**
     * Stored as given; nothing here checks that the string is non-empty or a URL.
     */
    public void setDlCustUrl(final String custUrl) {
        put(CORE_ST_DL_CUST_URL, custUrl);
    }

    /**
     * Is custom download URL used.
     *
     * @return True when custom download URL used, false otherwise.
     */
    public boolean isDlCustEnabled() {
        return getBoolean(CORE_ST_DL_CUST_ENABLED, false);
    }

    public void setDlCustEnabled(final boolean dlCustEnabled) {
        put(CORE_ST_DL_CUST_ENABLED, dlCustEnabled);
    }

    /**
     * Get upload custom URL.
     *
     * @return Custom upload URL.
     */
    public String getUlCustUrl() {
        // Pairs with isUlCustEnabled in the same independent way as the download URL and its flag.
        return getString(CORE_ST_UL_CUST_URL, "");
    }

    public void setUlCustUrl(final String custUrl) {
        put(CORE_ST_UL_CUST_URL, custUrl);
    }

    /**
     * Is custom upload URL used.
     *
     * @return True when custom upload URL used, false otherwise.
     */
    public boolean isUlCustEnabled() {
        return getBoolean(CORE_ST_UL_CUST_ENABLED, false);
    }

    public void setUlCustEnabled(final boolean ulCustEnabled) {
        put(CORE_ST_UL_CUST_ENABLED, ulCustEnabled);
    }

    /**
     * Falls back to the three default entries when unset.
     */
    public String[] getWebPages() {
        return getStringArray(CORE_ST_WEBPAGES, defaultWebPages);
    }

    public void setWebPages(final String[] webPages) {
        put(CORE_ST_WEBPAGES, webPages);
    }

    /**
     * Stored as a boolean and written to JSON as a boolean by toJson, not as 1 or 0 like the other
     * flags.
     */
    public boolean isWebPagesJsEnable() {
        return getBoolean(CORE_ST_WEBPAGES_JSENABLE, false);
    }

    public void setWebPagesJsEnable(final boolean webPagesJsEnable) {
        put(CORE_ST_WEBPAGES_JSENABLE, webPagesJsEnable);
    }

    /**
     * Empty string when unset; isWebCustEa is a separate flag under its own key.
     */
    public String getWebCust() {
        return getString(CORE_ST_WEB_CUST, "");
    }

    public void setWebCust(final String webCust) {
        put(CORE_ST_WEB_CUST, webCust);
    }

    public boolean isWebCustEa() {
        return getBoolean(CORE_ST_WEB_CUST_EA, false);
    }

    public void setWebCustEa(final boolean webCustEa) {
        put(CORE_ST_WEB_CUST_EA, webCustEa);
    }

    /**
     * Defaults to 100 when unset; fromJson also stores 100 when the JSON value is not a number.
     */
    public int getDbSize() {
        return getInt(CORE_ST_DBSIZE, 100);
    }

    public void setDbSize(final int dbSize) {
        put(CORE_ST_DBSIZE, dbSize);
    }

    /**
     * Falls back to the single default entry when unset.
     */
    public String[] getUrls() {
        return getStringArray(CORE_ST_URLS, defaultUrls);
    }

    public void setUrls(final String[] urls) {
        put(CORE_ST_URLS, urls);
    }

    /**
     * Set HTTP ping URL.
     *
     * @param urlName URL.
     */
    public void setPingHttpUrl(final String urlName) {
        put(CORE_ST_PING_HTTP_URL, urlName);
    }

    /**
     * Get HTTP ping URL.
     *
     * @return URL.
     */
    public String getPingHttpUrl() {
        // The default applies only while no HTTP ping URL is stored; isPingHttpCustEnabled lives
        // under a separate key and does not change what this returns.
        return getString(CORE_ST_PING_HTTP_URL, "https://www.google.com/favicon.ico");
    }

    /**
     * Get flag for custom URL used for HTTP ping.
     *
     * @return True for custom URL used for HTTP ping, false otherwise.
     */
    public boolean isPingHttpCustEnabled() {
        // Defaults to false; fromJson sets it true only from an int 1.
        return getBoolean(CORE_ST_PING_HTTP_CUST_ENABLED, false);
    }

    public void setPingHttpCustEnabled(final boolean pingHttpCustEnabled) {
        put(CORE_ST_PING_HTTP_CUST_ENABLED, pingHttpCustEnabled);
    }

    /**
     * Set ICMP ping URL.
     *
     * @param urlName URL.
     */
    public void setPingIcmpUrl(final String urlName) {
        put(CORE_ST_PING_ICMP_URL, urlName);
    }

    /**
     * Get ICMP ping URL.
     *
     * @return URL
     */
    public String getPingIcmpUrl() {
        // As with the HTTP URL, the custom flag does not affect this value; the default applies
        // only while nothing is stored.
        return getString(CORE_ST_PING_ICMP_URL, "www.google.com");
    }

    /**
     * Get flag for custom URL used for ICMP ping.
     *
     * @return True for custom URL used for ICMP ping, false otherwise.
     */
    public boolean isPingIcmpCustEnabled() {
        return getBoolean(CORE_ST_PING_ICMP_CUST_ENABLED, false);
    }

    public void setPingIcmpCustEnabled(final boolean pingIcmpCustEnabled) {
        put(CORE_ST_PING_ICMP_CUST_ENABLED, pingIcmpCustEnabled);
    }

    /**
     * Set ICMP ping parameters.
     *
     * @param params Parameters.
     */
    public void setPingIcmpParams(final String params) {
        put(CORE_ST_PING_ICMP_PARAMS, params);
    }

    /**
     * Get ICMP ping parameters.
     *
     * @return Parameters.
     */
    public String getPingIcmpParams() {
        // The parameters are kept as one string and are not split into separate arguments here.
        return getString(CORE_ST_PING_ICMP_PARAMS, "-c 5 -w 10");
    }

    /**
     * Defaults to the HD code held in defaultVideoRes.
     */
    public int getVideoRes() {
        return getInt(CORE_ST_VIDEO_RES, defaultVideoRes);
    }

    public void setVideoRes(final int res) {
        put(CORE_ST_VIDEO_RES, res);
    }

    public String getVideoUrl() {
        return getString(CORE_ST_VIDEO_URL, "");
    }

    public void setVideoUrl(final String url) {
        put(CORE_ST_VIDEO_URL, url);
    }

    public String getVideoTitle() {
        return getString(CORE_ST_VIDEO_TITLE, "");
    }

    public void setVideoTitle(final String title) {
        put(CORE_ST_VIDEO_TITLE, title);
    }

    /**
     * Stored as a boolean but exchanged with JSON as 1 or 0.
     */
    public boolean isVideoYt() {
        return getBoolean(CORE_ST_VIDEO_YT, false);
    }

    public void setVideoYt(final boolean yt) {
        put(CORE_ST_VIDEO_YT, yt);
    }

    /**
     * Stored as a long, which is why fromJson reads this key with optLong.
     */
    public long getVideoDur() {
        return getLong(CORE_ST_VIDEO_DUR, VIDEO_DUR_DEFAULT);
    }

    public void setVideoDur(final long dur) {
        put(CORE_ST_VIDEO_DUR, dur);
    }

    /**
     * The four auto evaluation getters each return -1 when unset; they hold longs, and fromJson
     * reads them with optLong, so values beyond the int range are kept.
     */
    public long getAutoPingEval() {
        return getLong(CORE_ST_AUTO_PINGEVAL, -1);
    }

    public void setAutoPingEval(final long evalTime) {
        put(CORE_ST_AUTO_PINGEVAL, evalTime);
    }

    public long getAutoUlEval() {
        return getLong(CORE_ST_AUTO_ULEVAL, -1);
    }

    public void setAutoUlEval(final long evalTime) {
        put(CORE_ST_AUTO_ULEVAL, evalTime);
    }

    public long getAutoWebEval() {
        return getLong(CORE_ST_AUTO_WEBEVAL, -1);
    }

    public void setAutoWebEval(final long evaltime) {
        put(CORE_ST_AUTO_WEBEVAL, evaltime);
    }

    public long getAutoVideoEval() {
        return getLong(CORE_ST_AUTO_VIDEOEVAL, -1);
    }

    public void setAutoVideoEval(final long evalTime) {
        put(CORE_ST_AUTO_VIDEOEVAL, evalTime);
    }

    /**
     * The roaming, Wi-Fi and mobile run flags all default to true, so each reads true until it is
     * set false.
     */
    public void setRoaming(final boolean roaming) {
        put(TM_CORE_ST_RUN_ROAMING, roaming);
    }

    public boolean isRoaming() {
        return getBoolean(TM_CORE_ST_RUN_ROAMING, true);
    }

    public void setRunWifi(final boolean runWifi) {
        put(CORE_ST_RUN_WIFI, runWifi);
    }

    public boolean isRunWifi() {
        return getBoolean(CORE_ST_RUN_WIFI, true);
    }

    public void setRunMobile(final boolean runMobile) {
        put(CORE_ST_RUN_MOBILE, runMobile);
    }

    public boolean isRunMobile() {
        return getBoolean(CORE_ST_RUN_MOBILE, true);
    }

    /**
     * Returns the stored id list, or the shared empty default when the key is unset; toJson writes
     * these ids directly instead of the enum values.
     */
    private List<Integer> getExclNwClassIds() {
        return getIntList(CORE_ST_RUN_EXCL_NW_CLASSES, excludedNwClassIds);
    }

    /**
     * Only each class's id is stored, so the list is rebuilt through NetworkGeneration.fromId on read.
     * An empty list stores an empty id list and overrides earlier exclusions.
     */
    public void setExclNwClasses(List<NetworkGeneration> classes) {
        // Sized to the input so the id list is built in one pass; ids keep input order and
        // duplicates are kept. The list must not be null, since its size is read first.
        final List<Integer> classIds = new ArrayList<>(classes.size());

        for (final NetworkGeneration generation : classes) {
            classIds.add(generation.getId());
        }

        // Replaces any earlier list under this key instead of merging with it.
        put(CORE_ST_RUN_EXCL_NW_CLASSES, classIds);
    }

    /**
     * Builds a new list on every call, so changes a caller makes to the returned list are not
     * written back to the bag.
     */
    public List<NetworkGeneration> getExclNwClasses() {
        final List<Integer> classIds = getExclNwClassIds();
        final List<NetworkGeneration> classes = new ArrayList<>(classIds.size());

        // Each stored id is unboxed and mapped in stored order; fromId decides what an
        // unrecognised id becomes.
        for (final int classId : classIds) {
            final NetworkGeneration generation = NetworkGeneration.fromId(classId);
            classes.add(generation);
        }

        return classes;
    }

    /**
     * Same as getExclNwClassIds, for the subtype key and its empty default.
     */
    private List<Integer> getExclNwSubtypeIds() {
        return getIntList(CORE_ST_RUN_EXCL_NW_SUBTYPES, excludedNwSubtypeIds);
    }

    /**
     * Stores each subtype's getValue, which getExclNwSubtypes maps back through
     * NetworkClass.fromId. The list must not be null, and an empty list stores an empty id list
     * that replaces earlier exclusions.
     */
    public void setExclNwSubtypes(List<NetworkClass> subtypes) {
        final List<Integer> subtypeIds = new ArrayList<>(subtypes.size());

        for (final NetworkClass subType : subtypes) {
            subtypeIds.add(subType.getValue());
        }

        put(CORE_ST_RUN_EXCL_NW_SUBTYPES, subtypeIds);
    }

    /**
     * Mirrors getExclNwClasses: a new list on each call, with ids mapped through
     * NetworkClass.fromId in stored order.
     */
    public List<NetworkClass> getExclNwSubtypes() {
        final List<Integer> subtypeIds = getExclNwSubtypeIds();
        final List<NetworkClass> subtypes = new ArrayList<>(subtypeIds.size());

        for (final int subtypeId : subtypeIds) {
            final NetworkClass networkClass = NetworkClass.fromId(subtypeId);
            subtypes.add(networkClass);
        }

        return subtypes;
    }

    /**
     * Defaults to false; fromJson sets it true only from an int 1.
     */
    public boolean isIadTae() {
        return getBoolean(TM_CORE_ST_IAD_TAE, false);
    }

    public void setIadTae(final boolean iadTae) {
        put(TM_CORE_ST_IAD_TAE, iadTae);
    }

    public void setSkip(final boolean skip) {
        put(TM_CORE_ST_SKIP, skip);
    }

    /**
     * Unlike most flags, skip defaults to true when unset.
     */
    public boolean isSkip() {
        return getBoolean(TM_CORE_ST_SKIP, true);
    }

    /**
     * Both timeouts fall back to DLUL_TIMEOUT; their setters are private, so from outside this
     * class they change only through fromJson.
     */
    public int getDlTimeoutMs() {
        return getInt(CORE_ST_DL_TIMEOUT_MS, DLUL_TIMEOUT);
    }

    public int getUlTimeoutMs() {
        return getInt(CORE_ST_UL_TIMEOUT_MS, DLUL_TIMEOUT);
    }

    /**
     * Private; fromJson is the only caller in this class.
     */
    private void setDlTimeoutMs(final int value) {
        put(CORE_ST_DL_TIMEOUT_MS, value);
    }

    private void setUlTimeoutMs(final int value) {
        put(CORE_ST_UL_TIMEOUT_MS, value);
    }

    /**
     * Read settings from given JSON.
     *
     * @param json JSON source.
     */
    public void fromJson(final JSONObject json) {
        // A single try wraps the whole body: if a step throws, the error is logged and every later
        // key is skipped, while keys already applied stay set, leaving a partial update.
        try {
            // A null or empty object changes nothing. Every setting below is applied only when its
            // key is present, so fromJson merges onto current values instead of resetting them.
            if ((json == null) || (json.length() <= 0)) {
                return;
            }

            // Flags are read with optInt and set true only on an exact 1, so 0, 2, a non-numeric
            // string or a JSON true all store false; for example, a JSON true under the download
            // flag key turns download off.
            if (json.has(TM_CORE_ST_FLAG_STORETODB)) {
                setStoreToDb(json.optInt(TM_CORE_ST_FLAG_STORETODB, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_FORCEDWEB)) {
                setForcedWeb(json.optInt(TM_CORE_ST_FLAG_FORCEDWEB, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_DL)) {
                setDl(json.optInt(TM_CORE_ST_FLAG_DL, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_UL)) {
                setUl(json.optInt(TM_CORE_ST_FLAG_UL, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_HTTPING)) {
                setHttpPing(json.optInt(TM_CORE_ST_FLAG_HTTPING, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_PING)) {
                setPing(json.optInt(TM_CORE_ST_FLAG_PING, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_WEB)) {
                setWeb(json.optInt(TM_CORE_ST_FLAG_WEB, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_VIDEO)) {
                setVideo(json.optInt(TM_CORE_ST_FLAG_VIDEO, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_PINGGETWAY)) {
                setPingGateway(json.optInt(TM_CORE_ST_FLAG_PINGGETWAY, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_EXITONERROR)) {
                setExitOnError(json.optInt(TM_CORE_ST_FLAG_EXITONERROR, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_FEEDBACK)) {
                setFeedback(json.optInt(TM_CORE_ST_FLAG_FEEDBACK, 0) == 1);
            }

            if (json.has(TM_CORE_ST_FLAG_GUIOPT)) {
                setGuiOpt(json.optInt(TM_CORE_ST_FLAG_GUIOPT, 0) == 1);
            }

            // Stores the type string unchanged; it is converted to a TestTrigger only when getType
            // is called.
            if (json.has(TM_CORE_ST_TYPENAME)) {
                setType(json.optString(TM_CORE_ST_TYPENAME, "manual"));
            }

            // A non-numeric version value stores 1, the same as the getCfgVer default.
            if (json.has(TM_CORE_ST_CFGVER)) {
                setCfgVer(json.optInt(TM_CORE_ST_CFGVER, 1));
            }

            if (json.has(TM_CORE_ST_START)) {
                setStart(json.optInt(TM_CORE_ST_START, 0) == 1);
            }

            // A decoding failure is caught here, restores the default pages and lets the remaining
            // keys still be read; whatever DataCodec returns without throwing is stored as is.
            if (json.has(CORE_ST_WEBPAGES)) {
                try {
                    setWebPages(DataCodec.getStringArray(json, CORE_ST_WEBPAGES, null));
                } catch (Exception e) {
                    setWebPages(defaultWebPages);
                }
            }

            // Accepts either an int 1 or a JSON true. toJson writes this key as a boolean, which
            // optInt alone would read as 0. Any other value stores false.
            if (json.has(CORE_ST_WEBPAGES_JSENABLE)) {
                try {
                    setWebPagesJsEnable(json.optInt(CORE_ST_WEBPAGES_JSENABLE, 0) == 1
                            || json.optBoolean(CORE_ST_WEBPAGES_JSENABLE, false));
                } catch (Exception e) {
                    setWebPagesJsEnable(false);
                }
            }

            // A non-numeric size stores 100; for example, the string abc gives 100.
            if (json.has(CORE_ST_DBSIZE)) {
                setDbSize(json.optInt(CORE_ST_DBSIZE, 100));
            }

            // Same local fallback as the web pages: a decoding error stores defaultUrls and
            // reading continues.
            if (json.has(CORE_ST_URLS)) {
                try {
                    setUrls(DataCodec.getStringArray(json, CORE_ST_URLS, null));
                } catch (Exception e) {
                    setUrls(defaultUrls);
                }
            }

            // For the numeric settings from here down through the video duration, the fallback
            // passed to optInt or optLong equals the getter's default, so a non-numeric value
            // stores what an unset key would read as.
            if (json.has(TM_CORE_ST_TPUT_METHOD)) {
                setTputMethod(json.optInt(TM_CORE_ST_TPUT_METHOD, 1));
            }

            if (json.has(CORE_ST_DL_STREAMS)) {
                setDlStreams(json.optInt(CORE_ST_DL_STREAMS, 2));
            }

            if (json.has(CORE_ST_UL_STREAMS)) {
                setUlStreams(json.optInt(CORE_ST_UL_STREAMS, 2));
            }

            if (json.has(CORE_ST_DL_FILE_WIFI)) {
                setDlFileWifi(json.optString(CORE_ST_DL_FILE_WIFI, "/testfolder/testvec_100M.bin"));
            }

            if (json.has(CORE_ST_DL_FILE_CELL_4G)) {
                setDlFileCell4g(json.optString(CORE_ST_DL_FILE_CELL_4G, "/testfolder/testvec_25600.bin"));
            }

            if (json.has(CORE_ST_DL_FILE_CELL_ETC)) {
                setDlFileCellEtc(json.optString(CORE_ST_DL_FILE_CELL_ETC, "/testfolder/testvec_25600.bin"));
            }

            if (json.has(CORE_ST_DL_MB_MAX_WIFI)) {
                setDlMbMaxWifi(json.optInt(CORE_ST_DL_MB_MAX_WIFI, 100));
            }

            if (json.has(CORE_ST_DL_MB_MAX_CELL_4G)) {
                setDlMbMaxCell4g(json.optInt(CORE_ST_DL_MB_MAX_CELL_4G, 50));
            }

            if (json.has(CORE_ST_DL_MB_MAX_CELL_ETC)) {
                setDlMbMaxCellEtc(json.optInt(CORE_ST_DL_MB_MAX_CELL_ETC, 50));
            }

            if (json.has(CORE_ST_UL_MB_MAX_WIFI)) {
                setUlMbMaxWifi(json.optInt(CORE_ST_UL_MB_MAX_WIFI, 100));
            }

            if (json.has(CORE_ST_UL_MB_MAX_CELL_4G)) {
                setUlMbMaxCell4g(json.optInt(CORE_ST_UL_MB_MAX_CELL_4G, 25));
            }

            if (json.has(CORE_ST_UL_MB_MAX_CELL_ETC)) {
                setUlMbMaxCellEtc(json.optInt(CORE_ST_UL_MB_MAX_CELL_ETC, 25));
            }

            // The timeouts can be changed only here, through their private setters.
            if (json.has(CORE_ST_DL_TIMEOUT_MS)) {
                setDlTimeoutMs(json.optInt(CORE_ST_DL_TIMEOUT_MS, DLUL_TIMEOUT));
            }

            if (json.has(CORE_ST_UL_TIMEOUT_MS)) {
                setUlTimeoutMs(json.optInt(CORE_ST_UL_TIMEOUT_MS, DLUL_TIMEOUT));
            }

            if (json.has(CORE_ST_PING_HTTP_URL)) {
                setPingHttpUrl(json.optString(CORE_ST_PING_HTTP_URL, "https://www.google.com/favicon.ico"));
            }

            if (json.has(CORE_ST_PING_ICMP_URL)) {
                setPingIcmpUrl(json.optString(CORE_ST_PING_ICMP_URL, "www.google.com"));
            }

            if (json.has(CORE_ST_PING_ICMP_PARAMS)) {
                setPingIcmpParams(json.optString(CORE_ST_PING_ICMP_PARAMS, "-c 5 -w 10"));
            }

            if (json.has(CORE_ST_VIDEO_RES)) {
                setVideoRes(json.optInt(CORE_ST_VIDEO_RES, defaultVideoRes));
            }

            // Read with optLong because these values are stored as longs.
            if (json.has(CORE_ST_AUTO_ULEVAL)) {
                setAutoUlEval(json.optLong(CORE_ST_AUTO_ULEVAL, -1));
            }

            if (json.has(CORE_ST_AUTO_PINGEVAL)) {
                setAutoPingEval(json.optLong(CORE_ST_AUTO_PINGEVAL, -1));
            }

            if (json.has(CORE_ST_AUTO_WEBEVAL)) {
                setAutoWebEval(json.optLong(CORE_ST_AUTO_WEBEVAL, -1));
            }

            if (json.has(CORE_ST_AUTO_VIDEOEVAL)) {
                setAutoVideoEval(json.optLong(CORE_ST_AUTO_VIDEOEVAL, -1));
            }

            // These flags use optInt with no fallback, so a non-numeric value reads as 0 and
            // stores false, even though isRoaming, isRunWifi and isRunMobile read true when the
            // key is absent.
            if (json.has(TM_CORE_ST_RUN_ROAMING)) {
                setRoaming(json.optInt(TM_CORE_ST_RUN_ROAMING) == 1);
            }

            if (json.has(CORE_ST_RUN_WIFI)) {
                setRunWifi(json.optInt(CORE_ST_RUN_WIFI) == 1);
            }

            if (json.has(CORE_ST_RUN_MOBILE)) {
                setRunMobile(json.optInt(CORE_ST_RUN_MOBILE) == 1);
            }

            // The parsed list replaces the stored exclusions completely, so an empty JSON array
            // clears them.
            if (json.has(CORE_ST_RUN_EXCL_NW_CLASSES)) {
                setExclNwClasses(parseExclNwClasses(json));
            }

            if (json.has(CORE_ST_RUN_EXCL_NW_SUBTYPES)) {
                setExclNwSubtypes(parseExclNwSubtypes(json));
            }

            if (json.has(TM_CORE_ST_IAD_TAE)) {
                setIadTae(json.optInt(TM_CORE_ST_IAD_TAE) == 1);
            }

            // String values are stored as given, with an empty string as the fallback passed to
            // optString.
            if (json.has(CORE_ST_VIDEO_URL)) {
                setVideoUrl(json.optString(CORE_ST_VIDEO_URL, ""));
            }

            if (json.has(CORE_ST_VIDEO_TITLE)) {
                setVideoTitle(json.optString(CORE_ST_VIDEO_TITLE, ""));
            }

            if (json.has(CORE_ST_VIDEO_YT)) {
                setVideoYt(json.optInt(CORE_ST_VIDEO_YT) == 1);
            }

            // Read as a long to match getVideoDur.
            if (json.has(CORE_ST_VIDEO_DUR)) {
                setVideoDur(json.optLong(CORE_ST_VIDEO_DUR, VIDEO_DUR_DEFAULT));
            }

            if (json.has(CORE_ST_WEB_CUST_EA)) {
                setWebCustEa(json.optInt(CORE_ST_WEB_CUST_EA) == 1);
            }

            if (json.has(CORE_ST_WEB_CUST)) {
                setWebCust(json.optString(CORE_ST_WEB_CUST, ""));
            }

            // A present but non-numeric skip value stores false, even though isSkip defaults to
            // true when the key is absent.
            if (json.has(TM_CORE_ST_SKIP)) {
                setSkip(json.optInt(TM_CORE_ST_SKIP) == 1);
            }

            // The custom enabled flags and the custom URLs are read independently, so a JSON
            // object can turn a flag on without giving a URL, leaving the earlier stored or empty
            // URL in place.
            if (json.has(CORE_ST_PING_ICMP_CUST_ENABLED)) {
                setPingIcmpCustEnabled(json.optInt(CORE_ST_PING_ICMP_CUST_ENABLED) == 1);
            }

            if (json.has(CORE_ST_PING_HTTP_CUST_ENABLED)) {
                setPingHttpCustEnabled(json.optInt(CORE_ST_PING_HTTP_CUST_ENABLED) == 1);
            }

            if (json.has(CORE_ST_DL_CUST_ENABLED)) {
                setDlCustEnabled(json.optInt(CORE_ST_DL_CUST_ENABLED) == 1);
            }

            if (json.has(CORE_ST_UL_CUST_ENABLED)) {
                setUlCustEnabled(json.optInt(CORE_ST_UL_CUST_ENABLED) == 1);
            }

            if (json.has(CORE_ST_DL_CUST_URL)) {
                setDlCustUrl(json.optString(CORE_ST_DL_CUST_URL, ""));
            }

            if (json.has(CORE_ST_UL_CUST_URL)) {
                setUlCustUrl(json.optString(CORE_ST_UL_CUST_URL, ""));
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so callers get no signal that later keys were
            // skipped.
            Monitor.logError(e);
        }
    }

    /**
     * Each stored id is mapped through NetworkGeneration.fromId in list order, and duplicates are
     * kept. The given default list is used when DataCodec finds no usable list under the key.
     */
    private List<NetworkGeneration> parseExclNwClasses(final JSONObject json) {
        final List<NetworkGeneration> classes = new ArrayList<>();

        for (final int classId : DataCodec.getIntegerList(json, CORE_ST_RUN_EXCL_NW_CLASSES, excludedNwClassIds)) {
            final NetworkGeneration generation = NetworkGeneration.fromId(classId);
            classes.add(generation);
        }

        return classes;
    }

    /**
     * Same as parseExclNwClasses, for the subtype key, mapping ids through NetworkClass.fromId.
     */
    private List<NetworkClass> parseExclNwSubtypes(final JSONObject json) {
        final List<NetworkClass> subtypes = new ArrayList<>();

        for (final int classId : DataCodec.getIntegerList(json, CORE_ST_RUN_EXCL_NW_SUBTYPES, excludedNwSubtypeIds)) {
            final NetworkClass networkClass = NetworkClass.fromId(classId);
            subtypes.add(networkClass);
        }

        return subtypes;
    }

    /**
     * Get config as JSON object.
     *
     * @return JSON object.
     */
    public JSONObject toJson() {
        // Every key is written, including those still at their getter defaults, so the output is a
        // full snapshot rather than only the values that were set.
        final JSONObject json = new JSONObject();

        // On an exception the error is logged, and the object is returned holding only the keys
        // written before it.
        try {
            // Booleans are written as 1 or 0, the form fromJson reads back with optInt.
            json.put(TM_CORE_ST_FLAG_STORETODB, isStoreToDb() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_FORCEDWEB, getForcedWeb() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_DL, getDl() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_UL, getUl() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_HTTPING, getHttpPing() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_PING, getPing() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_WEB, getWeb() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_VIDEO, getVideo() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_PINGGETWAY, getPingGateway() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_EXITONERROR, getExitOnError() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_FEEDBACK, getFeedback() ? 1 : 0);
            json.put(TM_CORE_ST_FLAG_GUIOPT, getGuiOpt() ? 1 : 0);
            // Written through TestTrigger, so the value is the converted trigger's config value
            // and not necessarily the raw string passed to setType.
            json.put(TM_CORE_ST_TYPENAME, getType().getConfigValue());
            json.put(TM_CORE_ST_CFGVER, getCfgVer());
            json.put(TM_CORE_ST_START, isStart()? 1 : 0);
            // Arrays are converted with DataCodec.toJsonArray; fromJson reads the same keys with
            // DataCodec.getStringArray.
            json.put(CORE_ST_WEBPAGES, DataCodec.toJsonArray(getWebPages()));
            // The only flag written as a JSON boolean; fromJson's optBoolean branch reads it back.
            json.put(CORE_ST_WEBPAGES_JSENABLE, isWebPagesJsEnable());
            json.put(CORE_ST_DBSIZE, getDbSize());
            json.put(CORE_ST_URLS, DataCodec.toJsonArray(getUrls()));
            json.put(CORE_ST_PING_HTTP_URL, getPingHttpUrl());
            json.put(CORE_ST_PING_ICMP_URL, getPingIcmpUrl());
            json.put(CORE_ST_PING_ICMP_PARAMS, getPingIcmpParams());
            json.put(CORE_ST_VIDEO_RES, getVideoRes());
            json.put(TM_CORE_ST_TPUT_METHOD, getTputMethod());
            json.put(CORE_ST_DL_STREAMS, getDlStreams());
            json.put(CORE_ST_UL_STREAMS, getUlStreams());
            json.put(CORE_ST_DL_FILE_WIFI, getDlFileWifi());
            json.put(CORE_ST_DL_FILE_CELL_4G, getDlFileCell4g());
            json.put(CORE_ST_DL_FILE_CELL_ETC, getDlFileCellEtc());
            json.put(CORE_ST_DL_MB_MAX_WIFI, getDlMbMaxWifi());
            json.put(CORE_ST_DL_MB_MAX_CELL_4G, getDlMbMaxCell4g());
            json.put(CORE_ST_DL_MB_MAX_CELL_ETC, getDlMbMaxCellEtc());
            json.put(CORE_ST_UL_MB_MAX_WIFI, getUlMbMaxWifi());
            json.put(CORE_ST_UL_MB_MAX_CELL_4G, getUlMbMaxCell4g());
            json.put(CORE_ST_UL_MB_MAX_CELL_ETC, getUlMbMaxCellEtc());
            json.put(CORE_ST_DL_TIMEOUT_MS, getDlTimeoutMs());
            json.put(CORE_ST_UL_TIMEOUT_MS, getUlTimeoutMs());
            // The auto evaluation values are written even when unset, in which case each is -1.
            json.put(CORE_ST_AUTO_ULEVAL, getAutoUlEval());
            json.put(CORE_ST_AUTO_PINGEVAL, getAutoPingEval());
            json.put(CORE_ST_AUTO_WEBEVAL, getAutoWebEval());
            json.put(CORE_ST_AUTO_VIDEOEVAL, getAutoVideoEval());
            json.put(TM_CORE_ST_RUN_ROAMING, isRoaming() ? 1 : 0);
            json.put(CORE_ST_RUN_MOBILE, isRunMobile() ? 1 : 0);
            json.put(CORE_ST_RUN_WIFI, isRunWifi() ? 1 : 0);
            json.put(CORE_ST_VIDEO_URL, getVideoUrl());
            json.put(CORE_ST_VIDEO_TITLE, getVideoTitle());
            json.put(CORE_ST_VIDEO_YT, isVideoYt() ? 1 : 0);
            json.put(CORE_ST_VIDEO_DUR, getVideoDur());
            json.put(TM_CORE_ST_IAD_TAE, isIadTae() ? 1 : 0);
            json.put(CORE_ST_WEB_CUST_EA, isWebCustEa() ? 1 : 0);
            json.put(CORE_ST_WEB_CUST, getWebCust());
            json.put(TM_CORE_ST_SKIP, isSkip() ? 1 : 0);
            // Exclusions are written as their stored integer ids, not as enum values, which is the
            // form parseExclNwClasses and parseExclNwSubtypes map back through fromId.
            json.put(CORE_ST_RUN_EXCL_NW_CLASSES, new JSONArray(getExclNwClassIds()));
            json.put(CORE_ST_RUN_EXCL_NW_SUBTYPES, new JSONArray(getExclNwSubtypeIds()));
            json.put(CORE_ST_PING_ICMP_CUST_ENABLED, isPingIcmpCustEnabled() ? 1 : 0);
            json.put(CORE_ST_PING_HTTP_CUST_ENABLED, isPingHttpCustEnabled() ? 1 : 0);
            json.put(CORE_ST_DL_CUST_ENABLED, isDlCustEnabled() ? 1 : 0);
            json.put(CORE_ST_UL_CUST_ENABLED, isUlCustEnabled() ? 1 : 0);
            json.put(CORE_ST_DL_CUST_URL, getDlCustUrl());
            json.put(CORE_ST_UL_CUST_URL, getUlCustUrl());
        } catch (Exception e) {
            Monitor.logError(e);
        }

        // json is assigned once from new JSONObject, so the result is never null; after a logged
        // error it may be empty or partial.
        return json;
    }

    /**
     * Calls super.copyBag and not copyBag, because this class's copyBag calls back into
     * copySettings and would recurse without end. The cast requires PropertyBag.copyBag to return
     * an instance of this class; otherwise a ClassCastException is thrown.
     */
    public SpeedTestSettings copySettings() throws CloneNotSupportedException {
        return (SpeedTestSettings)super.copyBag();
    }
}

/*
 * Holds the measurement and reporting configuration that Gson fills from JSON, one public field
 * per key named in its @SerializedName. Fields use boxed types, so a key absent from the JSON
 * leaves its field null. Most getters turn that null into a default: 0 for numbers, and false or
 * true for flags depending on the getter. The other getters return the raw field, so their callers
 * must handle null. Six connection-test values are kept as flat fields set through chained
 * setters, and the first call to getConnectionTestSettings (which toString also makes) folds them
 * into one cached ConnectionTestSettings object.
 */
package com.obrazo.sdk.connection.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances be passed wherever a Serializable is required, for
 * example in a Bundle or through an ObjectOutputStream.
 */
public class Settings implements Serializable {

  /**
   * Read through getAnonymize, which yields false when the key was absent. toString does not print
   * this flag.
   */
  @Expose
  @SerializedName("anonymize")
  public java.lang.Boolean anonymize;

  /**
   * No default is applied: getMobileClientId returns null when the key was missing, and toString
   * then prints the text "null".
   */
  @Expose
  @SerializedName("mobileClientId")
  public java.lang.String mobileClientId;

  /**
   * getConnectionMeasurements returns this Boolean unchanged, so a caller that unboxes it, for
   * example in an if, throws NullPointerException when the key was absent.
   */
  @Expose
  @SerializedName("connectionMeasurements")
  public java.lang.Boolean connectionMeasurements;

  /**
   * getConnectionMeasurementPeriodicity and getConnectionMeasurementFrequency both turn a missing
   * value into 0, so an absent key and an explicit 0 look the same to callers.
   */
  @Expose
  @SerializedName("connectionMeasurementPeriodicity")
  public java.lang.Integer connectionMeasurementPeriodicity;

  @Expose
  @SerializedName("connectionMeasurementFrequency")
  public java.lang.Integer connectionMeasurementFrequency;

  /**
   * Declared as an Integer even though its neighbours are Boolean flags; its getter falls back to
   * 0.
   */
  @Expose
  @SerializedName("onScreenMeasurement")
  public java.lang.Integer onScreenMeasurement;

  @Expose
  @SerializedName("voiceCallsMeasurement")
  public java.lang.Boolean voiceCallsMeasurement;

  @Expose
  @SerializedName("videoBackgroundMeasurement")
  public java.lang.Boolean videoBackgroundMeasurement;

  @Expose
  @SerializedName("videoActiveMeasurement")
  public java.lang.Boolean videoActiveMeasurement;

  /**
   * Besides Gson, this can be overwritten through setVideoBackgroundPeriodicityMeasurement. Its
   * getter still maps a stored null to 0.
   */
  @Expose
  @SerializedName("videoBackgroundPeriodicityMeasurement")
  public java.lang.Integer videoBackgroundPeriodicityMeasurement;

  /**
   * getVideoBufferingThreshold returns this as is, without the 0 fallback that the video timeout
   * getters use.
   */
  @Expose
  @SerializedName("videoBufferingThreshold")
  public java.lang.Integer videoBufferingThreshold;

  @Expose
  @SerializedName("videoUrl")
  public java.lang.String videoUrl;

  @Expose
  @SerializedName("videoProvider")
  public java.lang.String videoProvider;

  @Expose
  @SerializedName("videoTimeoutTimer")
  public java.lang.Integer videoTimeoutTimer;

  @Expose
  @SerializedName("videoTimeoutFactor")
  public java.lang.Integer videoTimeoutFactor;

  /**
   * getIsPageLoadMeasurement and getPageLoadBackgroundMeasurement pass these two flags through
   * raw, so either may be null.
   */
  @Expose
  @SerializedName("isPageLoadMeasurement")
  public java.lang.Boolean isPageLoadMeasurement;

  @Expose
  @SerializedName("pageLoadBackgroundMeasurement")
  public java.lang.Boolean pageLoadBackgroundMeasurement;

  @Expose
  @SerializedName("pageLoadUrl")
  public java.lang.String pageLoadUrl;

  @Expose
  @SerializedName("pageLoadTimeoutTimer")
  public java.lang.Integer pageLoadTimeoutTimer;

  /**
   * Also writable through the chained setPageLoadPeriodicityMeasurement. Reads through the getter
   * give 0 when null.
   */
  @Expose
  @SerializedName("pageLoadPeriodicityMeasurement")
  public java.lang.Integer pageLoadPeriodicityMeasurement;

  @Expose
  @SerializedName("fileName")
  public java.lang.String fileName;

  @Expose
  @SerializedName("fileMeasurement")
  public java.lang.Boolean fileMeasurement;

  @Expose
  @SerializedName("fileTransferBackgroundMeasurement")
  public java.lang.Boolean fileTransferBackgroundMeasurement;

  /**
   * setFileTransferPeriodicityTimer can replace this. Passing null makes
   * getFileTransferPeriodicityTimer report 0 again, exactly as if the JSON lacked the key.
   */
  @Expose
  @SerializedName("fileTransferPeriodicityTimer")
  public java.lang.Integer fileTransferPeriodicityTimer;

  @Expose
  @SerializedName("fileTransferTimeoutTimer")
  public java.lang.Integer fileTransferTimeoutTimer;

  @Expose
  @SerializedName("fileTransferForegroundPeriodicityTimer")
  public java.lang.Integer fileTransferForegroundPeriodicityTimer;

  @Expose
  @SerializedName("serverIdFileLoad")
  public java.lang.String serverIdFileLoad;

  /**
   * Kept as one String, and the getter returns it unchanged. toString prints it under the label
   * fileServerUrls rather than this key.
   */
  @Expose
  @SerializedName("fileServerList")
  public java.lang.String fileServerList;

  @Expose
  @SerializedName("cdnFileMeasurements")
  public java.lang.Boolean cdnFileMeasurements;

  @Expose
  @SerializedName("cdnBackgroundMeasurement")
  public java.lang.Boolean cdnBackgroundMeasurement;

  @Expose
  @SerializedName("cdnFileDownloadPeriodicity")
  public java.lang.Integer cdnFileDownloadPeriodicity;

  @Expose
  @SerializedName("cdnFileDownloadForegroundPeriodicity")
  public java.lang.Integer cdnFileDownloadForegroundPeriodicity;

  @Expose
  @SerializedName("cdnFileDownloadTimeout")
  public java.lang.Integer cdnFileDownloadTimeout;

  /**
   * A single String that toString labels cdnFileUrls. Nothing in this class splits or checks it.
   */
  @Expose
  @SerializedName("cdnFileUrl")
  public java.lang.String cdnFileUrl;

  @Expose
  @SerializedName("timeInBetweenMeasurements")
  public java.lang.Integer timeInBetweenMeasurements;

  @Expose
  @SerializedName("dataUsage")
  public java.lang.Boolean dataUsage;

  @Expose
  @SerializedName("dataUsageBackgroundMeasurement")
  public java.lang.Boolean dataUsageBackgroundMeasurement;

  @Expose
  @SerializedName("dataUsagePeriodicity")
  public java.lang.Integer dataUsagePeriodicity;

  @Expose
  @SerializedName("foregroundPeriodicity")
  public java.lang.Integer foregroundPeriodicity;

  /**
   * getCoverageMeasurements and getBackgroundCoverageMeasurement both default to false, so
   * coverage stays off unless the JSON turns it on.
   */
  @Expose
  @SerializedName("coverageMeasurements")
  public java.lang.Boolean coverageMeasurements;

  @Expose
  @SerializedName("backgroundCoverageMeasurement")
  public java.lang.Boolean backgroundCoverageMeasurement;

  @Expose
  @SerializedName("coveragePeriodicity")
  public java.lang.Integer coveragePeriodicity;

  @Expose
  @SerializedName("coverageForegroundPeriodicity")
  public java.lang.Integer coverageForegroundPeriodicity;

  /**
   * The cell-info timeouts and sampling intervals below have raw getters, so they may be null.
   * toString prints them under the labels foregroundCoverageTimeout, backgroundCoverageTimeout,
   * foregroundCoverageSamplingInterval and backgroundCoverageSamplingInterval.
   */
  @Expose
  @SerializedName("foregroundCellInfoTimeout")
  public java.lang.Integer foregroundCellInfoTimeout;

  @Expose
  @SerializedName("backgroundCellInfoTimeout")
  public java.lang.Integer backgroundCellInfoTimeout;

  @Expose
  @SerializedName("foregroundSamplingInterval")
  public java.lang.Integer foregroundSamplingInterval;

  @Expose
  @SerializedName("backgroundSamplingInterval")
  public java.lang.Integer backgroundSamplingInterval;

  @Expose
  @SerializedName("reportingPeriodicity")
  public java.lang.Integer reportingPeriodicity;

  /**
   * Private, with no setter. If the JSON supplies this object, getConnectionTestSettings returns
   * it directly and the flat connectionTest fields are never copied into it. If the object is
   * absent, the getter builds it from those fields on first use.
   */
  @SerializedName("connectionTestSettings")
  @Expose
  private ConnectionTestSettings connectionTestSettings;

  @Expose
  @SerializedName("gameCacheRefresh")
  public java.lang.Integer gameCacheRefresh;

  /**
   * gamePingsPerServer and gameTimeoutTimer have raw getters that may return null.
   * gameCacheRefresh and gameServersCache fall back to 0.
   */
  @Expose
  @SerializedName("gamePingsPerServer")
  public java.lang.Integer gamePingsPerServer;

  @Expose
  @SerializedName("gameServersCache")
  public java.lang.Integer gameServersCache;

  @Expose
  @SerializedName("gameTimeoutTimer")
  public java.lang.Integer gameTimeoutTimer;

  @Expose
  @SerializedName("backgroundGamePeriodicity")
  public java.lang.Integer backgroundGamePeriodicity;

  @Expose
  @SerializedName("backgroundGameReportingPeriodicity")
  public java.lang.Integer backgroundGameReportingPeriodicity;

  @Expose
  @SerializedName("foregroundGameMeasurement")
  public java.lang.Boolean foregroundGameMeasurement;

  @Expose
  @SerializedName("backgroundGameMeasurement")
  public java.lang.Boolean backgroundGameMeasurement;

  @Expose
  @SerializedName("foregroundGamePeriodicity")
  public java.lang.Integer foregroundGamePeriodicity;

  /**
   * The getters for this flag, wifiMeasurementsEnabled, audioManagerEnabled and
   * advertisingIdCollection default to true when the key is absent. cellInfoUpdateEnabled and
   * backgroundLocationEnabled default to false. A missing key therefore switches some features on
   * and others off.
   */
  @Expose
  @SerializedName("noLocationMeasurementEnabled")
  public java.lang.Boolean noLocationMeasurementEnabled;

  @Expose
  @SerializedName("wifiMeasurementsEnabled")
  public java.lang.Boolean wifiMeasurementsEnabled;

  @Expose
  @SerializedName("audioManagerEnabled")
  public java.lang.Boolean audioManagerEnabled;

  @Expose
  @SerializedName("cellInfoUpdateEnabled")
  public java.lang.Boolean cellInfoUpdateEnabled;

  @Expose
  @SerializedName("backgroundLocationEnabled")
  public java.lang.Boolean backgroundLocationEnabled;

  @Expose
  @SerializedName("advertisingIdCollection")
  public java.lang.Boolean advertisingIdCollection;

  /**
   * All of the wifi foreground timers and periodicities below read as 0 when absent. None of them
   * appear in toString.
   */
  @Expose
  @SerializedName("wifiForegroundTimer")
  public java.lang.Integer wifiForegroundTimer;

  @Expose
  @SerializedName("wifiPageLoadForegroundPeriodicity")
  public java.lang.Integer wifiPageLoadForegroundPeriodicity;

  @Expose
  @SerializedName("wifiFileTransferForegroundPeriodicity")
  public java.lang.Integer wifiFileTransferForegroundPeriodicity;

  @Expose
  @SerializedName("wifiCdnFileDownloadForegroundPeriodicity")
  public java.lang.Integer wifiCdnFileDownloadForegroundPeriodicity;

  @Expose
  @SerializedName("wifiVideoForegroundPeriodicity")
  public java.lang.Integer wifiVideoForegroundPeriodicity;

  @Expose
  @SerializedName("wifiGameForegroundPeriodicity")
  public java.lang.Integer wifiGameForegroundPeriodicity;

  @Expose
  @SerializedName("wifiCoverageForegroundPeriodicity")
  public java.lang.Integer wifiCoverageForegroundPeriodicity;

  @Expose
  @SerializedName("wifiDataUsageForegroundPeriodicity")
  public java.lang.Integer wifiDataUsageForegroundPeriodicity;

  @Expose
  @SerializedName("dataUsageForegroundPeriodicity")
  public java.lang.Integer dataUsageForegroundPeriodicity;

  /**
   * getForegroundListenerEnabled defaults to false, so the listener is only considered enabled
   * when the JSON explicitly sends true.
   */
  @Expose
  @SerializedName("foregroundListenerEnabled")
  public java.lang.Boolean foregroundListenerEnabled;

  @Expose
  @SerializedName("pageLoadForegroundPeriodicityMeasurement")
  public java.lang.Integer pageLoadForegroundPeriodicityMeasurement;

  @Expose
  @SerializedName("videoForegroundPeriodicityMeasurement")
  public java.lang.Integer videoForegroundPeriodicityMeasurement;

  /**
   * The origin and the three URL fields have no getters and are not printed by toString. Callers
   * read the public fields directly and must expect null when a key was absent.
   */
  @Expose
  @SerializedName("sdkOrigin")
  public java.lang.String sdkOrigin;

  @Expose
  @SerializedName("secondaryReportingUrls")
  public java.lang.String secondaryReportingUrls;

  @Expose
  @SerializedName("reportingUrl")
  public java.lang.String reportingUrl;

  @Expose
  @SerializedName("settingsUrl")
  public java.lang.String settingsUrl;

  /**
   * Returns the flat field declared further down, which is set through setConnectionTestVideoUrl.
   * It is not read from the cached ConnectionTestSettings object.
   */
  public String getConnectionTestVideoUrl() {
    return connectionTestVideoUrl;
  }

  public Integer getWifiForegroundTimer() {
    // Example: with no wifiForegroundTimer key the field stays null and this returns 0. With
    // "wifiForegroundTimer": 30 it returns 30.
    return wifiForegroundTimer != null ? wifiForegroundTimer : 0;
  }

  public Integer getCoverageForegroundPeriodicity() {
    return coverageForegroundPeriodicity != null ? coverageForegroundPeriodicity : 0;
  }

  public Integer getWifiGameForegroundPeriodicity() {
    return wifiGameForegroundPeriodicity != null ? wifiGameForegroundPeriodicity : 0;
  }

  public Boolean getCoverageMeasurements() {
    return coverageMeasurements != null ? coverageMeasurements : false;
  }

  public Boolean getWifiMeasurementsEnabled() {
    // Defaults to true, unlike getCoverageMeasurements just above, so a payload lacking this key
    // still reports wifi measurements as enabled.
    return wifiMeasurementsEnabled != null ? wifiMeasurementsEnabled : true;
  }

  public Integer getCoveragePeriodicity() {
    return coveragePeriodicity != null ? coveragePeriodicity : 0;
  }

  public Integer getWifiPageLoadForegroundPeriodicity() {
    return wifiPageLoadForegroundPeriodicity != null ? wifiPageLoadForegroundPeriodicity : 0;
  }

  public Boolean getDataUsage() {
    // No fallback here, unlike getDataUsagePeriodicity, so this may return null.
    return dataUsage;
  }

  public Integer getWifiVideoForegroundPeriodicity() {
    return wifiVideoForegroundPeriodicity != null ? wifiVideoForegroundPeriodicity : 0;
  }

  public Boolean getDataUsageBackgroundMeasurement() {
    return dataUsageBackgroundMeasurement;
  }

  public Integer getDataUsageForegroundPeriodicity() {
    return dataUsageForegroundPeriodicity != null ? dataUsageForegroundPeriodicity : 0;
  }

  public Integer getDataUsagePeriodicity() {
    return dataUsagePeriodicity != null ? dataUsagePeriodicity : 0;
  }

  public java.lang.Boolean getFileMeasurement() {
    return fileMeasurement;
  }

  public java.lang.String getFileName() {
    return fileName;
  }

  public java.lang.String getFileServerList() {
    return fileServerList;
  }

  public java.lang.Boolean getFileTransferBackgroundMeasurement() {
    return fileTransferBackgroundMeasurement;
  }

  public Integer getFileTransferForegroundPeriodicityTimer() {
    // Same null-to-0 rule as the other timers, split over two lines only for width.
    return fileTransferForegroundPeriodicityTimer != null ? fileTransferForegroundPeriodicityTimer
        : 0;
  }

  public Integer getFileTransferPeriodicityTimer() {
    return fileTransferPeriodicityTimer != null ? fileTransferPeriodicityTimer : 0;
  }

  public Integer getFileTransferTimeoutTimer() {
    return fileTransferTimeoutTimer != null ? fileTransferTimeoutTimer : 0;
  }

  /**
   * Returns the raw Integer, which is null when the key was missing.
   */
  public java.lang.Integer getForegroundSamplingInterval() {
    return foregroundSamplingInterval;
  }

  public java.lang.Integer getForegroundCellInfoTimeout() {
    return foregroundCellInfoTimeout;
  }

  public Boolean getForegroundGameMeasurement() {
    return foregroundGameMeasurement != null ? foregroundGameMeasurement : false;
  }

  public Integer getForegroundGamePeriodicity() {
    return foregroundGamePeriodicity != null ? foregroundGamePeriodicity : 0;
  }

  public Integer getForegroundPeriodicity() {
    return foregroundPeriodicity != null ? foregroundPeriodicity : 0;
  }

  public Integer getGameCacheRefresh() {
    return gameCacheRefresh != null ? gameCacheRefresh : 0;
  }

  public java.lang.Integer getGamePingsPerServer() {
    return gamePingsPerServer;
  }

  public Integer getGameServersCache() {
    return gameServersCache != null ? gameServersCache : 0;
  }

  public java.lang.Integer getGameTimeoutTimer() {
    return gameTimeoutTimer;
  }

  /**
   * A primitive long with no Gson annotations. It reads 0 until something assigns it, and toString
   * prints it as id.
   */
  public long settingsId;

  public long getSettingsId() {
    return settingsId;
  }

  public Boolean getForegroundListenerEnabled() {
    return foregroundListenerEnabled != null ? foregroundListenerEnabled : false;
  }

  /**
   * Each connectionTest setter returns this so that calls can be chained, as in new
   * Settings().setConnectionTestVideoUrl(u).setConnectionTestVideoTimeout(t). A value reaches
   * ConnectionTestSettings only if it is set before the first getConnectionTestSettings call,
   * because that call caches the object it builds.
   */
  public Settings setConnectionTestPageLoadScore(Integer connectionTestPageLoadScore) {
    this.connectionTestPageLoadScore = connectionTestPageLoadScore;
    return this;
  }

  public Integer connectionTestPageLoadScore;

  public Settings setConnectionTestPageLoadUrl(String connectionTestPageLoadUrl) {
    this.connectionTestPageLoadUrl = connectionTestPageLoadUrl;
    return this;
  }

  public String connectionTestPageLoadUrl;

  public Boolean getAdvertisingIdCollection() {
    // Defaults to true: an absent key leaves advertising-id collection on.
    return advertisingIdCollection != null ? advertisingIdCollection : true;
  }

  public Boolean getIsPageLoadMeasurement() {
    return isPageLoadMeasurement;
  }

  public Settings setConnectionTestPageLoadTimeout(Integer connectionTestPageLoadTimeout) {
    this.connectionTestPageLoadTimeout = connectionTestPageLoadTimeout;
    return this;
  }

  public Integer connectionTestPageLoadTimeout;

  public Settings setConnectionTestVideoUrl(String connectionTestVideoUrl) {
    this.connectionTestVideoUrl = connectionTestVideoUrl;
    return this;
  }

  public String connectionTestVideoUrl;
  public Boolean getAnonymize() {
    return anonymize != null ? anonymize : false;
  }

  /**
   * Raw getter. The result may be null.
   */
  public java.lang.String getMobileClientId() {
    return mobileClientId;
  }

  public Settings setConnectionTestVideoScore(Integer connectionTestVideoScore) {
    this.connectionTestVideoScore = connectionTestVideoScore;
    return this;
  }

  public java.lang.Integer connectionTestVideoScore;

  public Boolean getAudioManagerEnabled() {
    return audioManagerEnabled != null ? audioManagerEnabled : true;
  }

  public Boolean getNoLocationMeasurementEnabled() {
    return noLocationMeasurementEnabled != null ? noLocationMeasurementEnabled : true;
  }

  public Settings setConnectionTestVideoTimeout(Integer connectionTestVideoTimeout) {
    this.connectionTestVideoTimeout = connectionTestVideoTimeout;
    return this;
  }

  /**
   * The last of the six flat values that getConnectionTestSettings copies when it builds its
   * object.
   */
  public java.lang.Integer connectionTestVideoTimeout;

  public Boolean getBackgroundCoverageMeasurement() {
    return backgroundCoverageMeasurement != null ? backgroundCoverageMeasurement : false;
  }

  public Integer getOnScreenMeasurement() {
    // Example: a JSON value of 2 gives 2, and a missing key gives 0.
    return onScreenMeasurement != null ? onScreenMeasurement : 0;
  }

  public java.lang.Integer getBackgroundSamplingInterval() {
    return backgroundSamplingInterval;
  }

  /**
   * Chained setter. The value is read back through getFileTransferPeriodicityTimer and printed by
   * toString.
   */
  public Settings setFileTransferPeriodicityTimer(Integer fileTransferPeriodicityTimer) {
    this.fileTransferPeriodicityTimer = fileTransferPeriodicityTimer;
    return this;
  }

  public java.lang.Boolean getPageLoadBackgroundMeasurement() {
    return pageLoadBackgroundMeasurement;
  }

  public java.lang.Integer getBackgroundCellInfoTimeout() {
    return backgroundCellInfoTimeout;
  }

  public Settings setPageLoadPeriodicityMeasurement(Integer pageLoadPeriodicityMeasurement) {
    this.pageLoadPeriodicityMeasurement = pageLoadPeriodicityMeasurement;
    return this;
  }

  public Integer getPageLoadForegroundPeriodicityMeasurement() {
    // Foreground page-load periodicity falls back to 0 when absent, while the background flag read
    // by getPageLoadBackgroundMeasurement does not default.
    return pageLoadForegroundPeriodicityMeasurement != null ? pageLoadForegroundPeriodicityMeasurement : 0;
  }

  public Boolean getBackgroundGameMeasurement() {
    return backgroundGameMeasurement != null ? backgroundGameMeasurement : false;
  }

  public Settings setVideoBackgroundPeriodicityMeasurement(Integer videoBackgroundPeriodicityMeasurement) {
    this.videoBackgroundPeriodicityMeasurement = videoBackgroundPeriodicityMeasurement;
    return this;
  }

  public Integer getPageLoadPeriodicityMeasurement() {
    return pageLoadPeriodicityMeasurement != null ? pageLoadPeriodicityMeasurement : 0;
  }

  public Integer getBackgroundGamePeriodicity() {
    return backgroundGamePeriodicity != null ? backgroundGamePeriodicity : 0;
  }

  public Integer getPageLoadTimeoutTimer() {
    return pageLoadTimeoutTimer != null ? pageLoadTimeoutTimer : 0;
  }

  public Integer getBackgroundGameReportingPeriodicity() {
    return backgroundGameReportingPeriodicity != null ? backgroundGameReportingPeriodicity : 0;
  }

  public java.lang.String getPageLoadUrl() {
    return pageLoadUrl;
  }

  public Boolean getBackgroundLocationEnabled() {
    // Defaults to false, so background location use needs an explicit true.
    return backgroundLocationEnabled != null ? backgroundLocationEnabled : false;
  }

  public Integer getReportingPeriodicity() {
    return reportingPeriodicity != null ? reportingPeriodicity : 0;
  }

  public java.lang.Boolean getCdnBackgroundMeasurement() {
    return cdnBackgroundMeasurement;
  }

  public java.lang.String getServerIdFileLoad() {
    return serverIdFileLoad;
  }

  public Integer getCdnFileDownloadForegroundPeriodicity() {
    return cdnFileDownloadForegroundPeriodicity != null ? cdnFileDownloadForegroundPeriodicity : 0;
  }

  public Integer getTimeInBetweenMeasurements() {
    // Returns 0 when the key is absent, which callers cannot tell apart from an explicit 0.
    return timeInBetweenMeasurements != null ? timeInBetweenMeasurements : 0;
  }

  public Integer getCdnFileDownloadPeriodicity() {
    return cdnFileDownloadPeriodicity != null ? cdnFileDownloadPeriodicity : 0;
  }

  public java.lang.Boolean getVideoActiveMeasurement() {
    return videoActiveMeasurement;
  }

  public Integer getCdnFileDownloadTimeout() {
    return cdnFileDownloadTimeout != null ? cdnFileDownloadTimeout : 0;
  }

  public java.lang.Boolean getVideoBackgroundMeasurement() {
    return videoBackgroundMeasurement;
  }

  public java.lang.Boolean getCdnFileMeasurements() {
    return cdnFileMeasurements;
  }

  public Integer getVideoBackgroundPeriodicityMeasurement() {
    return videoBackgroundPeriodicityMeasurement != null ? videoBackgroundPeriodicityMeasurement : 0;
  }

  public java.lang.String getCdnFileUrl() {
    return cdnFileUrl;
  }

  public java.lang.Integer getVideoBufferingThreshold() {
    return videoBufferingThreshold;
  }

  public Boolean getCellInfoUpdateEnabled() {
    // Defaults to false, unlike the true defaults of the neighbouring feature flags such as
    // getAudioManagerEnabled.
    return cellInfoUpdateEnabled != null ? cellInfoUpdateEnabled : false;
  }

  public Integer getVideoForegroundPeriodicityMeasurement() {
    return videoForegroundPeriodicityMeasurement != null ? videoForegroundPeriodicityMeasurement : 0;
  }

  public Integer getConnectionMeasurementFrequency() {
    return connectionMeasurementFrequency != null ? connectionMeasurementFrequency : 0;
  }

  public java.lang.String getVideoProvider() {
    return videoProvider;
  }

  public Integer getConnectionMeasurementPeriodicity() {
    return connectionMeasurementPeriodicity != null ? connectionMeasurementPeriodicity : 0;
  }

  public Integer getVideoTimeoutFactor() {
    return videoTimeoutFactor != null ? videoTimeoutFactor : 0;
  }

  public java.lang.Boolean getConnectionMeasurements() {
    return connectionMeasurements;
  }

  public Integer getVideoTimeoutTimer() {
    return videoTimeoutTimer != null ? videoTimeoutTimer : 0;
  }

  public Integer getConnectionTestPageLoadScore() {
    return connectionTestPageLoadScore;
  }

  public java.lang.String getVideoUrl() {
    return videoUrl;
  }

  public java.lang.Integer getConnectionTestPageLoadTimeout() {
    return connectionTestPageLoadTimeout;
  }

  public java.lang.Boolean getVoiceCallsMeasurement() {
    return voiceCallsMeasurement;
  }

  public String getConnectionTestPageLoadUrl() {
    return connectionTestPageLoadUrl;
  }

  public Integer getWifiCdnFileDownloadForegroundPeriodicity() {
    return wifiCdnFileDownloadForegroundPeriodicity != null ? wifiCdnFileDownloadForegroundPeriodicity : 0;
  }

  public ConnectionTestSettings getConnectionTestSettings() {
    // Once the object exists, whether from JSON or from an earlier call, it is returned unchanged.
    // Later calls to the connectionTest setters therefore no longer affect what this returns.
    if (connectionTestSettings != null) {
      return connectionTestSettings;
    } else {
      // Example: after setConnectionTestVideoUrl(u) and setConnectionTestVideoScore(5), the first
      // call builds an object holding u and 5. The four fields never set are copied as null, and
      // the object is stored for every later call.
      connectionTestSettings = new ConnectionTestSettings();
      connectionTestSettings.setVideoUrl(connectionTestVideoUrl);
      connectionTestSettings.setVideoTimeout(connectionTestVideoTimeout);
      connectionTestSettings.setVideoScore(connectionTestVideoScore);
      connectionTestSettings.setPageLoadUrl(connectionTestPageLoadUrl);
      connectionTestSettings.setPageLoadTimeout(connectionTestPageLoadTimeout);
      connectionTestSettings.setPageLoadScore(connectionTestPageLoadScore);
      return connectionTestSettings;
    }
  }

  public Integer getWifiCoverageForegroundPeriodicity() {
    return wifiCoverageForegroundPeriodicity != null ? wifiCoverageForegroundPeriodicity : 0;
  }

  public Integer getConnectionTestVideoScore() {
    return connectionTestVideoScore;
  }

  public Integer getWifiDataUsageForegroundPeriodicity() {
    return wifiDataUsageForegroundPeriodicity != null ? wifiDataUsageForegroundPeriodicity : 0;
  }

  public java.lang.Integer getConnectionTestVideoTimeout() {
    return connectionTestVideoTimeout;
  }

  public Integer getWifiFileTransferForegroundPeriodicity() {
    return wifiFileTransferForegroundPeriodicity != null ? wifiFileTransferForegroundPeriodicity : 0;
  }

  @Override
  public String toString() {
    // Calling getConnectionTestSettings here means that logging a Settings creates and caches the
    // connection-test object if it did not exist yet. Values come from the getters, so defaulted
    // fields print 0, false or true instead of null, while raw fields may print null. Only part of
    // the fields are included, some under labels that differ from their JSON keys.
    return "Settings("
        + "id=" + getSettingsId() + ", "
        + "mobileClientId=" + getMobileClientId() + ", "
        + "connectionMeasurements=" + getConnectionMeasurements() + ", "
        + "connectionMeasurementPeriodicity=" + getConnectionMeasurementPeriodicity() + ", "
        + "connectionMeasurementFrequency=" + getConnectionMeasurementFrequency() + ", "
        + "onScreenMeasurement=" + getOnScreenMeasurement() + ", "
        + "voiceCallsMeasurement=" + getVoiceCallsMeasurement() + ", "
        + "videoBackgroundMeasurement=" + getVideoBackgroundMeasurement() + ", "
        + "videoActiveMeasurement=" + getVideoActiveMeasurement() + ", "
        + "videoBackgroundPeriodicityMeasurement=" + getVideoBackgroundPeriodicityMeasurement() + ", "
        + "videoBufferingThreshold=" + getVideoBufferingThreshold() + ", "
        + "videoUrl=" + getVideoUrl() + ", "
        + "videoProvider=" + getVideoProvider() + ", "
        + "videoTimeoutTimer=" + getVideoTimeoutTimer() + ", "
        + "videoTimeoutFactor=" + getVideoTimeoutFactor() + ", "
        + "isPageLoadMeasurement=" + getIsPageLoadMeasurement() + ", "
        + "pageLoadBackgroundMeasurement=" + getPageLoadBackgroundMeasurement() + ", "
        + "pageLoadUrl=" + getPageLoadUrl() + ", "
        + "pageLoadTimeoutTimer=" + getPageLoadTimeoutTimer() + ", "
        + "pageLoadPeriodicityMeasurement=" + getPageLoadPeriodicityMeasurement() + ", "
        + "fileName=" + getFileName() + ", "
        + "fileMeasurement=" + getFileMeasurement() + ", "
        + "fileTransferBackgroundMeasurement=" + getFileTransferBackgroundMeasurement() + ", "
        + "fileTransferPeriodicityTimer=" + getFileTransferPeriodicityTimer() + ", "
        + "fileTransferTimeoutTimer=" + getFileTransferTimeoutTimer() + ", "
        + "serverIdFileLoad=" + getServerIdFileLoad() + ", "
        + "fileServerUrls=" + getFileServerList() + ", "
        + "cdnFileMeasurements=" + getCdnFileMeasurements() + ", "
        + "cdnBackgroundMeasurement=" + getCdnBackgroundMeasurement() + ", "
        + "cdnFileDownloadPeriodicity=" + getCdnFileDownloadPeriodicity() + ", "
        + "cdnFileDownloadTimeout=" + getCdnFileDownloadTimeout() + ", "
        + "cdnFileUrls=" + getCdnFileUrl() + ", "
        + "timeInBetweenMeasurements=" + getTimeInBetweenMeasurements() + ", "
        + "dataUsage=" + getDataUsage() + ", "
        + "dataUsageBackgroundMeasurement=" + getDataUsageBackgroundMeasurement() + ", "
        + "dataUsagePeriodicity=" + getDataUsagePeriodicity() + ", "
        + "foregroundPeriodicity=" + getForegroundPeriodicity() + ", "
        + "coverageMeasurement=" + getCoverageMeasurements() + ", "
        + "backgroundCoverageMeasurement=" + getBackgroundCoverageMeasurement() + ", "
        + "coveragePeriodicity=" + getCoveragePeriodicity() + ", "
        + "foregroundCoverageTimeout=" + getForegroundCellInfoTimeout() + ", "
        + "backgroundCoverageTimeout=" + getBackgroundCellInfoTimeout() + ", "
        + "foregroundCoverageSamplingInterval=" + getForegroundSamplingInterval() + ", "
        + "backgroundCoverageSamplingInterval=" + getBackgroundSamplingInterval() + ", "
        + "reportingPeriodicity=" + getReportingPeriodicity() + ", "
        + "connectionTestSettings=" + getConnectionTestSettings() + ", "
        + "gameCacheRefresh=" + getGameCacheRefresh() + ", "
        + "gamePingsPerServer=" + getGamePingsPerServer() + ", "
        + "gameServersCache=" + getGameServersCache() + ", "
        + "gameTimeoutTimer=" + getGameTimeoutTimer() + ", "
        + "backgroundGamePeriodicity=" + getBackgroundGamePeriodicity() + ", "
        + "backgroundGameReportingPeriodicity=" + getBackgroundGameReportingPeriodicity() + ", "
        + "foregroundGameMeasurement=" + getForegroundGameMeasurement() + ", "
        + "backgroundGameMeasurement=" + getBackgroundGameMeasurement() + ", "
        + "connectionTestVideoUrl=" + getConnectionTestVideoUrl() + ", "
        + "connectionTestVideoTimeout=" + getConnectionTestVideoTimeout() + ", "
        + "connectionTestVideoScore=" + getConnectionTestVideoScore() + ", "
        + "connectionTestPageLoadUrl=" + getConnectionTestPageLoadUrl() + ", "
        + "connectionTestPageLoadTimeout=" + getConnectionTestPageLoadTimeout() + ", "
        + "connectionTestPageLoadScore=" + getConnectionTestPageLoadScore()
        + ")";
  }
}

package com.obrazo.sdk.connection.model;

import java.io.Serializable;

/**
 * Setters only; the boxed fields leave an unset timeout or score null, and every field is
 * serialized with the object.
 */
public class ConnectionTestSettings implements Serializable {

  private String videoUrl;

  private Integer videoTimeout;

  private Integer videoScore;

  private String pageLoadUrl;

  private Integer pageLoadTimeout;

  private Integer pageLoadScore;

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  public void setVideoTimeout(Integer videoTimeout) {
    this.videoTimeout = videoTimeout;
  }

  public void setVideoScore(Integer videoScore) {
    this.videoScore = videoScore;
  }

  public void setPageLoadUrl(String pageLoadUrl) {
    this.pageLoadUrl = pageLoadUrl;
  }

  public void setPageLoadTimeout(Integer pageLoadTimeout) {
    this.pageLoadTimeout = pageLoadTimeout;
  }

  public void setPageLoadScore(Integer pageLoadScore) {
    this.pageLoadScore = pageLoadScore;
  }
}

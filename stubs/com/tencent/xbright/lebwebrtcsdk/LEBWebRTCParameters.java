// Stand-in for the LEB WebRTC player SDK (a video renderer, not served): the player's parameters.
package com.tencent.xbright.lebwebrtcsdk;

public class LEBWebRTCParameters {
  String streamUrl;
  int loggingSeverity;
  boolean encryptionDisabled;
  boolean hwDecode;
  boolean receiveAudio;
  boolean receiveVideo;
  boolean seiCallback;
  int audioFormat;
  int connectionTimeOutInMs;
  int statsReportPeriodInMs;
  int minJitterDelayMs;
  boolean audioJitterBufferFastAccelerate;

  public void setStreamUrl(String url) { streamUrl = url; }

  public void setLoggingSeverity(int severity) { loggingSeverity = severity; }

  public void disableEncryption(boolean disable) { encryptionDisabled = disable; }

  public void enableHwDecode(boolean enable) { hwDecode = enable; }

  public void enableReceiveAudio(boolean enable) { receiveAudio = enable; }

  public void enableReceiveVideo(boolean enable) { receiveVideo = enable; }

  public void enableSEICallback(boolean enable) { seiCallback = enable; }

  public void setAudioFormat(int format) { audioFormat = format; }

  public void setConnectionTimeOutInMs(int timeOutInMs) { connectionTimeOutInMs = timeOutInMs; }

  public void setStatsReportPeriodInMs(int periodInMs) { statsReportPeriodInMs = periodInMs; }

  public void setMinJitterDelayMs(int delayMs) { minJitterDelayMs = delayMs; }

  public void enableAudioJitterBufferFastAccelerate(boolean enable) { audioJitterBufferFastAccelerate = enable; }
}

// Stand-in for the LEB WebRTC player SDK (a video renderer, not served): a stats report.
package com.tencent.xbright.lebwebrtcsdk;

public class LEBWebRTCStatsReport {
}

// Stand-in for the LEB WebRTC player SDK (a video renderer, not served): the player's callbacks.
package com.tencent.xbright.lebwebrtcsdk;

import java.nio.ByteBuffer;

public interface LEBWebRTCEvents {
  enum ConnectionState { STATE_OFFER_CREATED, STATE_WEBRTC_CONNECTED, STATE_WEBRTC_TIMEOUT }

  void onEventOfferCreated(String sdp);

  void onEventConnected();

  void onEventConnectFailed(ConnectionState state);

  void onEventDisconnect();

  void onEventFirstPacketReceived(int mediaType);

  void onEventFirstFrameRendered();

  void onEventResolutionChanged(int width, int height);

  void onEventStatsReport(LEBWebRTCStatsReport stats);

  void onEventSEIReceived(ByteBuffer data);

  void onEventVideoDecoderStart();

  void onEventVideoDecoderFailed();

  void onEventVideoDecoderFallback();
}

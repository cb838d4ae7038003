// Stand-in for the LEB WebRTC player SDK (a video renderer, not served): a plain view that keeps the
// parameters and the player's state, and calls back on the given handler as the player would:
// an offer made from the parameters on startPlay, connected and first frame after the answer.
package com.tencent.xbright.lebwebrtcsdk;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class LEBWebRTCView extends View {
  private LEBWebRTCParameters mParameters;
  private LEBWebRTCEvents mEvents;
  private Handler mHandler;
  private String mState = "idle";
  private int mVideoRotation;
  private int mScaleType;

  public LEBWebRTCView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initilize(LEBWebRTCParameters parameters, LEBWebRTCEvents events, Handler handler) {
    mParameters = parameters;
    mEvents = events;
    mHandler = handler;
    mState = "initialized";
  }

  public void startPlay() {
    mState = "offered";
    String offer = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=" + mParameters.streamUrl
      + "\r\nt=0 0\r\n"
      + (mParameters.receiveAudio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\n" : "")
      + (mParameters.receiveVideo ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n" : "");
    mHandler.post(() -> mEvents.onEventOfferCreated(offer));
  }

  public void setRemoteSDP(String answerSdp) {
    mState = "playing";
    mHandler.post(() -> {
      mEvents.onEventConnected();
      mEvents.onEventFirstFrameRendered();
    });
  }

  public void pausePlay() { mState = "paused"; }

  public void stopPlay() { mState = "stopped"; }

  public void release() { mState = "released"; }

  public void setVideoRotation(int rotation) { mVideoRotation = rotation; }

  public void setScaleType(int scaleType) { mScaleType = scaleType; }

  public String getState() { return mState; }

  public int getVideoRotation() { return mVideoRotation; }
}

/*
 * Hosts a LEBWebRTCView player inside a React Native view, which pulls a live stream over WebRTC
 * and reports progress to JavaScript. The constructor inflates the frame_webrtc layout, and adding
 * that child triggers onViewAdded, which builds the playback parameters and finds the player view.
 * setUrl then restarts the event thread and starts playback. When the SDK reports an offer SDP,
 * signalingStart posts it to pullUrl and hands the answer SDP back to the player. Player callbacks
 * become onLoadStart, onLoaded and onError events, and host lifecycle callbacks pause, resume or
 * tear down playback.
 */
package com.prilerix.WebRtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.prilerix.R;
import com.prilerix.utils.AsyncHttpURLConnection;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEvents;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCParameters;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCStatsReport;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCView;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the SDK player callbacks and the React host lifecycle callbacks, so one object
 * receives playback events as well as app pause, resume and destroy.
 */
public class WebRtcLayout extends FrameLayout implements LEBWebRTCEvents, LifecycleEventListener {
  private LEBWebRTCView mWebRTCView;
  private LEBWebRTCParameters mLEBWebRTCParameters;
  /**
   * initVideoPlayer creates a new thread and handler for each session and passes the handler to
   * the SDK as its event handler.
   */
  private HandlerThread mHandlerThread;
  private Handler mEventHandler;

  private String url;

  private int audioFormat = 1;
  private boolean receiveAudio = true;
  private boolean receiveVideo = true;
  private int minJitterDelayMs = 1000;
  /**
   * Default signaling endpoint, but the constructor sets pullUrl to an empty string, so in
   * practice the pullUrl prop has to supply the address.
   */
  private String pullUrl = "https://overseas-webrtc.liveplay.myqcloud.com/webrtc/v1/pullstream";
  private String stopUrl = "https://overseas-webrtc.liveplay.myqcloud.com/webrtc/v1/stopstream";

  public WebRtcLayout(ThemedReactContext context) {
    super(context);
    //当前会话播放销毁
    if (mWebRTCView != null) {
      mWebRTCView.stopPlay();
      mWebRTCView.release();
      mWebRTCView = null;
    }

    if (mHandlerThread != null) {
      mHandlerThread.quit();
      mHandlerThread = null;
    }

    url = "";
    pullUrl = "";
    removeAllViews();
    removeAllViewsInLayout();
    // Inflate the layout
    context.removeLifecycleEventListener(this);

    // Inflated with attachToRoot false and then added explicitly, so that addView fires
    // onViewAdded. That is where mLEBWebRTCParameters and mWebRTCView are set, and setUrl depends
    // on both.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.frame_webrtc, this, false);
    this.addView(view);
    context.addLifecycleEventListener(this);
  }

  public void setUrl(String url) {
    this.url = url;
    initVideoPlayer();

    // onLoadStart is sent once playback has been requested, not when media arrives; onLoaded
    // follows on the first rendered frame.
    WritableMap event = Arguments.createMap();
    event.putString("start", "setUrlToStart");
    sendEvent((ReactContext)this.getContext(), "onLoadStart", event);
  }

  public void setPullUrl(String pullUrl) {
    this.pullUrl = pullUrl;
  }

  public void setStopUrl(String stopUrl) {
    this.stopUrl = stopUrl;
  }

  /**
   * Only false has an effect, pausing the player; true leaves the player as it is.
   */
  public void setPlay(Boolean play) {
    if (!play) {
      if (mWebRTCView != null) mWebRTCView.pausePlay();
    }
	}

  /**
   * This is an int overload, separate from View.setRotation(float): it rotates the decoded video
   * inside the player, not this layout.
   */
  public void setRotation(int rotation) { mWebRTCView.setVideoRotation(rotation); }

  @Override
  public void onViewAdded(View child) {
    System.out.println("onViewAdded");
    super.onViewAdded(child);

    // Each added child rebuilds the parameter set. The stream URL taken here is whatever url holds
    // at that moment, and initVideoPlayer sets it again.
    mLEBWebRTCParameters = new LEBWebRTCParameters();

    mLEBWebRTCParameters.setStreamUrl(url);
    mLEBWebRTCParameters.setLoggingSeverity(0);
    mLEBWebRTCParameters.disableEncryption(false);
    mLEBWebRTCParameters.enableHwDecode(true);
    mLEBWebRTCParameters.enableReceiveAudio(receiveAudio);
    mLEBWebRTCParameters.enableReceiveVideo(receiveVideo);
    mLEBWebRTCParameters.enableSEICallback(false);
    mLEBWebRTCParameters.setAudioFormat(audioFormat);
    mLEBWebRTCParameters.setConnectionTimeOutInMs(50000);
    mLEBWebRTCParameters.setStatsReportPeriodInMs(1000);
    mLEBWebRTCParameters.setMinJitterDelayMs(minJitterDelayMs);
    mLEBWebRTCParameters.enableAudioJitterBufferFastAccelerate(true);

    // The player is looked up inside the added child, so that child must be the frame_webrtc
    // layout containing id_texture_view.
    mWebRTCView = child.findViewById(R.id.id_texture_view);
    mWebRTCView.setScaleType(1);
  }

  private void initVideoPlayer() {
    // Releases any previous session on the same view object before it is initialized again, so a
    // new url replaces the old stream.
    if (mWebRTCView != null) {
      mWebRTCView.pausePlay();
      mWebRTCView.release();
    }

    if (mHandlerThread != null) {
      mHandlerThread.quit();
      mHandlerThread = null;
    }

    mEventHandler = null;

    // A new looper thread for each session; the old one was quit above, which discards any
    // messages still queued on it.
    mHandlerThread = new HandlerThread("EventThread");
    mHandlerThread.start();
    mEventHandler = new Handler(mHandlerThread.getLooper());

    mLEBWebRTCParameters.setStreamUrl(url);

    // Initialization registers this object for callbacks; the SDK then reports its offer through
    // onEventOfferCreated, which begins signaling.
    mWebRTCView.initilize(mLEBWebRTCParameters, this, mEventHandler);
    mWebRTCView.startPlay();
  }

  /* Put a |key|->|value| mapping in |json|. */
  private void jsonPut(JSONObject json, String key, Object value) {
    // Turns JSONObject's checked exception into an unchecked one so callers can put values without
    // try blocks; put throws for a null key or a NaN or infinite number.
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
	
  // Send local offer SDP to the signaling server.
  private void signalingStart(String sdp) {
    System.out.println("signalingStart");

    // The request body nests the offer as sdp plus type "offer" under localsdp and names the
    // stream by url. pullUrl is read now, when the offer arrives, not when setUrl ran.
    JSONObject json = new JSONObject();
    JSONObject jsonSdp = new JSONObject();

    jsonPut(jsonSdp, "sdp", sdp);
    jsonPut(jsonSdp, "type", "offer");

    jsonPut(json, "localsdp", jsonSdp);
    jsonPut(json, "sessionid", "xxxxxx");
    jsonPut(json, "clientinfo", "xxxxxx");
    jsonPut(json, "streamurl", url);

    final String urlParameters = json.toString();
    Log.d(TAG, "Connecting to signaling server: " + pullUrl);
    Log.d(TAG, "Post data: " + urlParameters);
    Log.d(TAG, "send offer sdp: " + sdp);

    AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST",
      pullUrl, urlParameters, "origin url",
      "application/json", new AsyncHttpURLConnection.AsyncHttpEvents() {
      @Override
      public void onHttpError(String errorMessage) {
        Log.e(TAG, "connection error: " + errorMessage);
      }

      @Override
      public void onHttpComplete(String response) {
        Log.e(TAG, response);
        try {
          // optInt and optString return 0 and an empty string for missing keys. A response without
          // errcode therefore counts as success, and a missing remotesdp makes the nested parse
          // below throw, which lands in the catch.
          JSONObject json = new JSONObject(response);
          int errorCode = json.optInt("errcode");
          String errorMessage = json.optString("errmsg");
          String strSvrSig = json.optString("svrsig");
          String strSdp = json.optString("remotesdp");

          // remotesdp is itself a JSON string, so it has to be parsed a second time to reach type
          // and sdp.
          json = new JSONObject(strSdp);
          String strType = json.optString("type");
          String answerSdp = json.optString("sdp");
          Log.d(TAG, "response from signaling server: " + response);
          Log.d(TAG, "svrsig info: " + strSvrSig);

          // The answer is applied only with errcode 0, type "answer" and a non-empty SDP. An
          // errcode of 0 without a usable answer is dropped and not logged.
          if (errorCode == 0 && strType.equals("answer")
            && answerSdp.length() > 0) {
            Log.d(TAG, "answer sdp = " + answerSdp);
            mWebRTCView.setRemoteSDP(answerSdp);
          } else if (errorCode != 0) {
            Log.e(TAG, "signal respose error: " + errorMessage);
          }
        } catch (JSONException e) {
          Log.d(TAG, "response JSON parsing error: " + e.toString());
        }
      }
    });

    httpConnection.send();
  }

  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         WritableMap params) {
    // getId() is this view's React tag, so JavaScript routes the event to this component; event
    // names must match the manager's exported bubbling map.
    reactContext
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), eventName, params);
  }

  public void terminatePlayer() {
    // Besides stopping playback, this clears url and pullUrl and removes the inflated child; the
    // lifecycle listener stays registered.
    mWebRTCView.stopPlay();
    mWebRTCView.release();
    if (mHandlerThread != null) mHandlerThread.quit();
    this.removeAllViews();

    this.url = "";
    this.pullUrl = "";
  }

  @Override
  protected void onAttachedToWindow() {
    Log.v(TAG, "LEBWebRTC onAttachedToWindow");
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.v(TAG, "LEBWebRTC onDetachedFromWindow");
    super.onDetachedFromWindow();
  }

  @Override
  public void onEventOfferCreated(String strSdp) {
    Log.v(TAG, "LEBWebRTC onEventOfferCreated");
    signalingStart(strSdp);
  }

  @Override
  public void onEventConnected() {
    Log.v(TAG, "LEBWebRTC onEventConnected");
  }

  @Override
  public void onEventConnectFailed(LEBWebRTCEvents.ConnectionState state) {
    Log.v(TAG, "LEBWebRTC onEventConnectFailed, state: " + state + ", Uri : " + url);
    WritableMap event = Arguments.createMap();
    event.putString("error", "Connection Failed");
    // Native onError reaches JavaScript through the onLoadError prop, per the manager's event map.
    sendEvent((ReactContext)this.getContext(), "onError", event);
  }

  @Override
  public void onEventDisconnect() {
    Log.v(TAG, "LEBWebRTC onEventDisconnect");
  }

  @Override
  public void onEventFirstPacketReceived(int mediaType) {
    Log.v(TAG, "LEBWebRTC onEventFirstPacketReceived");
  }

  @Override
  public void onEventFirstFrameRendered() {
    Log.v(TAG, "LEBWebRTC onEventFirstFrameRendered");
    WritableMap event = Arguments.createMap();
    event.putString("load", "true");
    sendEvent((ReactContext)this.getContext(), "onLoaded", event);
  }

  @Override
  public void onEventResolutionChanged(int width, int height) {
    Log.v(TAG, "LEBWebRTC onEventResolutionChanged");
  }

  @Override
  public void onEventStatsReport(final LEBWebRTCStatsReport stats) {
    Log.v(TAG, "LEBWebRTC onEventStatsReport");
  }

  @Override
  public void onEventSEIReceived(ByteBuffer data) {
    Log.v(TAG, "LEBWebRTC onEventSEIReceived");
  }

  @Override
  public void onEventVideoDecoderStart() {
    Log.v(TAG, "LEBWebRTC onEventVideoDecoderStart");
  }

  @Override
  public void onEventVideoDecoderFailed() {
    Log.v(TAG, "LEBWebRTC onEventVideoDecoderFailed");
    WritableMap event = Arguments.createMap();
    event.putString("error", "VideoDecoderFailed");
    sendEvent((ReactContext)this.getContext(), "onError", event);
  }

  @Override
  public void onEventVideoDecoderFallback() {
    Log.v(TAG, "LEBWebRTC onEventVideoDecoderFallback");
  }


  @Override
  public void onHostResume() {
    Log.v(TAG, "LEBWebRTC onHostResume");
    // Restarts only when onHostPause set the flag, so a resume without a prior pause does not
    // start playback.
    if(isInBackground) {
      isInBackground = false;
      mWebRTCView.startPlay();
    }
  }

  @Override
  public void onHostPause() {
    Log.v(TAG, "LEBWebRTC onHostPause");
    mWebRTCView.pausePlay();
    isInBackground = true;
  }

  @Override
  public void onHostDestroy() {
    Log.v(TAG, "LEBWebRTC onHostDestroy");
    // Host destruction goes through the same teardown as the removeVideoPlayer command.
    terminatePlayer();
  }

  private boolean isInBackground = false;
  private static final String TAG = "WebRtcLayout";
}

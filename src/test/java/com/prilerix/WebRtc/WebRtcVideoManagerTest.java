/*
 * Drives the video view that the app registers under WebRtcVideoView. Each test builds the
 * activity, creates a view with React tag 7, finds the player inside it, and points the view's
 * pullUrl at a local pull-stream server. Properties and commands go through the manager, and
 * lifecycle steps go through the ActivityController. Outcomes are read from the player's state
 * string and from the events sent to JS.
 */
package com.prilerix.WebRtc;

import static com.prilerix.JsCalls.event;
import static com.prilerix.JsCalls.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.prilerix.MainActivity;
import com.prilerix.R;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEvents;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pullstream.PullStreamServer;

/**
 * The video view, created and driven through the view manager that the app registered, playing
 * through the pull-stream replacement on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcVideoManagerTest {
  /**
   * Fixed React tag, used only when creating the view.
   */
  private static final int TAG = 7;
  private ActivityController<MainActivity> app;
  private WebRtcVideoManager manager;
  private ReactContext js;
  private WebRtcLayout view;
  private LEBWebRTCView player;
  private PullStreamServer pullServer;

  @Before
  public void createView() throws Exception {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = app.get();
    manager = (WebRtcVideoManager) activity.getViewManager("WebRtcVideoView");
    js = activity.getReactContext();
    view = manager.createView(TAG, new ThemedReactContext(activity.getReactContext(), activity));
    player = view.findViewById(R.id.id_texture_view);
    // A new server per test, so no test sees another's streams; getPullUrl gives the address the
    // view is pointed at.
    pullServer = new PullStreamServer(0);
    // Set before any url, so every playback in the test goes to this server.
    manager.updateProperty(view, "pullUrl", pullServer.getPullUrl());
  }

  @After
  public void stopServer() {
    // Runs after every test, failed ones included, so a server never outlives its test.
    pullServer.stop();
  }

  private void play() throws Exception {
    // Setting url starts loading. JS first gets onLoadStart with start set to "setUrlToStart",
    // then onLoaded with load set to "true", and the player ends up "playing".
    manager.updateProperty(view, "url", "webrtc://localhost/live/test");
    assertEquals("setUrlToStart", event(js, "onLoadStart", e -> true).get("start"));
    assertEquals("true", event(js, "onLoaded", e -> true).get("load"));
    assertEquals("playing", player.getState());
  }

  @Test
  public void playsPausesAndLeavesFullScreen() throws Exception {
    play();

    // Setting play to false pauses the player without releasing it.
    manager.updateProperty(view, "play", false);
    assertEquals("paused", player.getState());

    DisplayMetrics screen = app.get().getResources().getDisplayMetrics();
    // With the video turned by 90, full screen keeps that rotation and swaps the sides: the view
    // becomes as wide as the screen is tall and as tall as it is wide.
    player.setVideoRotation(90);
    manager.updateProperty(view, "fullScreen", true);
    assertEquals(90, player.getVideoRotation());
    assertEquals(screen.heightPixels, view.getWidth());
    assertEquals(screen.widthPixels, view.getHeight());
    // Leaving full screen resets the rotation to 0 and sizes the view at full width in 16:9.
    manager.updateProperty(view, "fullScreen", false);
    assertEquals(0, player.getVideoRotation());
    assertEquals(screen.widthPixels, view.getWidth());
    // Divides before multiplying: a 1080 px wide screen gives 1080 / 16 = 67, then 67 * 9 = 603,
    // not the 607 that 1080 * 9 / 16 would give.
    assertEquals(screen.widthPixels / 16 * 9, view.getHeight());
  }

  @Test
  public void anErrorAnswerPlaysNothing() throws Exception {
    // An empty url still raises onLoadStart, but the server answers with an error.
    manager.updateProperty(view, "url", "");
    event(js, "onLoadStart", e -> true);
    // After 1 s, no onLoaded has been sent and the player stays "offered".
    Thread.sleep(1000);
    assertFalse(sent(js, "onLoaded"));
    assertEquals("offered", player.getState());
  }

  @Test
  public void removeVideoPlayerCommandTerminatesThePlayer() throws Exception {
    play();
    // A command is sent by its id from getCommandsMap, turned into a string, with an empty
    // argument array.
    manager.receiveCommand(view, String.valueOf(manager.getCommandsMap().get("removeVideoPlayer")),
      new WritableNativeArray());
    // The command releases the player and also removes it from the view.
    assertEquals("released", player.getState());
    assertEquals(0, view.getChildCount());
  }

  @Test
  public void hostPauseResumeAndDestroyDriveThePlayer() throws Exception {
    play();
    // Pausing the host reaches the view and pauses the player.
    app.pause();
    assertEquals("paused", player.getState());
    // Clears the recorded JS calls, so the onLoaded found next can only come from the resume.
    js.jsCalls.clear();
    app.resume();
    assertEquals("true", event(js, "onLoaded", e -> true).get("load"));
    // Destroying the host releases the player.
    app.pause().stop().destroy();
    assertEquals("released", player.getState());
  }

  @Test
  public void destroyingTheHostBeforeAnyUrlReleasesThePlayer() {
    // Even when no url was ever set, destroying the host releases the player.
    app.pause().stop().destroy();
    assertEquals("released", player.getState());
  }

  @Test
  public void connectionAndDecoderFailuresReachJsAsOnError() throws Exception {
    play();
    // The view's failure callbacks are called directly here. Each reaches JS as onError with a
    // text: "Connection Failed" for a WebRTC timeout and "VideoDecoderFailed" for a decoder
    // failure.
    view.onEventConnectFailed(LEBWebRTCEvents.ConnectionState.STATE_WEBRTC_TIMEOUT);
    event(js, "onError", e -> "Connection Failed".equals(e.get("error")));
    view.onEventVideoDecoderFailed();
    event(js, "onError", e -> "VideoDecoderFailed".equals(e.get("error")));
    // onError must also be exported as a bubbling event type for JS to be able to receive it.
    assertTrue(manager.getExportedCustomBubblingEventTypeConstants().containsKey("onError"));
  }
}

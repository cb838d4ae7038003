/*
 * Exposes WebRtcLayout to React Native as the WebRtcVideoView component. The url, pullUrl, stopUrl
 * and play props are forwarded to the layout, and fullScreen resizes the layout from the screen
 * metrics. The removeVideoPlayer command tears the player down, and the event map tells JavaScript
 * which prop receives each native event.
 */
package com.prilerix.WebRtc;

import android.util.DisplayMetrics;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public class WebRtcVideoManager extends SimpleViewManager<WebRtcLayout> {
    ReactApplicationContext mCallerContext;
    private String url;
    private WebRtcLayout myFragment;
    /**
     * Last size computed by setFullScreen, in pixels.
     */
    private int propWidth;
    private int propHeight;

  public static final String REACT_CLASS = "WebRtcVideoView";
    public final int COMMAND_REMOVE = 1;
    public WebRtcVideoManager(ReactApplicationContext reactContext) {
    mCallerContext = reactContext;
  }

  @Override
  public WebRtcLayout createViewInstance(ThemedReactContext context) {
    System.out.println("createViewInstance");
    return new WebRtcLayout(context);
  }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Map the "removeVideoPlayer" command to an integer
     */
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commandMap = new HashMap<>();
        commandMap.put("removeVideoPlayer", COMMAND_REMOVE);
        return commandMap;
    }

    @Override
    public void receiveCommand(WebRtcLayout root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        if (args.size() > 0) args.getInt(0);
        // The id is parsed as an integer, so only numeric ids such as "1" are handled; a
        // non-numeric string makes parseInt throw NumberFormatException.
        int commandIdInt = Integer.parseInt(commandId);

        switch (commandIdInt) {
            case COMMAND_REMOVE:
                root.terminatePlayer();
                break;
            default: {}
        }
    }

    @ReactProp(name = "fullScreen")
    public void setFullScreen(WebRtcLayout root, Boolean fullScreen) {
        DisplayMetrics dm = new DisplayMetrics();
        // Needs a current activity; reads the pixel size of the default display in its present
        // orientation.
        mCallerContext.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels; // 屏幕高（像素，如：800p）
        int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：480p）

        // Full screen swaps the dimensions: a 1080x1920 portrait display gives 1920x1080.
        // Otherwise the width is kept and the height is 16:9, with integer division first:
        // 1080/16=67, and 67*9 gives 603.
        if(fullScreen) {
            propWidth = screenHeight;
            propHeight = screenWidth;
        } else {
            propWidth = screenWidth;
            propHeight = screenWidth/16*9;
            // Uses the layout's int overload, which resets the video rotation and leaves the view
            // itself unrotated.
            root.setRotation(0);
        }
        // Measuring and laying out with EXACTLY specs sizes the native view directly to the
        // computed size and keeps its current left and top.
        root.measure(View.MeasureSpec.makeMeasureSpec(propWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(propHeight, View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getLeft() + propWidth, root.getTop() + propHeight);
    }

    //using @ReactProp will call this method and provide the value from JS to Android
    @ReactProp(name = "url")
    public void setUrl(WebRtcLayout root, String url) {
        // Changing url restarts the whole player session through initVideoPlayer.
        root.setUrl(url);
    }

    @ReactProp(name = "pullUrl")
    public void setPullUrl(WebRtcLayout root, String pullUrl) {
        root.setPullUrl(pullUrl);
    }

    @ReactProp(name = "stopUrl")
    public void setStopUrl(WebRtcLayout root, String stopUrl) {
        root.setStopUrl(stopUrl);
    }

    @ReactProp(name = "play")
	  public void setPlay(WebRtcLayout root, Boolean play) {
        root.setPlay(play);
    }

  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Maps native event names to JavaScript prop names; onLoaded and onLoadStart keep their names,
    // while onError surfaces as onLoadError.
    return MapBuilder.builder()
      .put(
        "onLoaded",
        MapBuilder.of(
          "phasedRegistrationNames",
          MapBuilder.of("bubbled", "onLoaded")))
      .put(
        "onError",
        MapBuilder.of(
          "phasedRegistrationNames",
          MapBuilder.of("bubbled", "onLoadError")))
      .put(
      "onLoadStart",
        MapBuilder.of(
            "phasedRegistrationNames",
            MapBuilder.of("bubbled", "onLoadStart")))
      .build();
  }

}

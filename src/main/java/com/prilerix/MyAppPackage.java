/*
 * Registers native code with React Native: one view manager and three native modules, each built
 * with the application context React passes in.
 */
package com.prilerix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.prilerix.NativeManager.ClearCacheModule;
import com.prilerix.NativeManager.InstantMessagingManager;
import com.prilerix.NativeManager.VideoPlayerManager;
import com.prilerix.WebRtc.WebRtcVideoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAppPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The explicit type argument makes Arrays.asList yield a List<ViewManager>; that list is
    // fixed-size.
    return Arrays.<ViewManager>asList(
      new WebRtcVideoManager(reactContext)
        );
  }


  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A growable list; modules are registered in the order they are added here.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new InstantMessagingManager(reactContext));
    modules.add(new VideoPlayerManager(reactContext));
    modules.add(new ClearCacheModule(reactContext));
    return modules;
  }
}

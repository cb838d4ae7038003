// Stand-in for React Native's ReactActivity: it does the host's part on a JVM, where the real bridge
// and JS engine (native libraries for Android devices) can't load.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the ReactApplicationContext with this activity as the current one, registers every
 * package's native modules and view managers of the app's ReactNativeHost under their getName,
 * and passes resume, pause and destroy to the LifecycleEventListeners.
 */
public abstract class ReactActivity extends Activity {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
  private ReactApplicationContext mReactContext;

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
    mReactContext = new ReactApplicationContext(getApplicationContext());
    mReactContext.setCurrentActivity(this);
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mNativeModules.put(module.getName(), module);
      }
      for (ViewManager manager : reactPackage.createViewManagers(mReactContext)) {
        mViewManagers.put(manager.getName(), manager);
      }
    }
    System.out.println("ReactActivity: " + getMainComponentName() + " started, native modules "
      + mNativeModules.keySet() + ", view managers " + mViewManagers.keySet());
  }

  public ReactApplicationContext getReactContext() {
    return mReactContext;
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public ViewManager getViewManager(String name) {
    return mViewManagers.get(name);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mReactContext.onHostResume();
  }

  @Override
  protected void onPause() {
    mReactContext.onHostPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mReactContext.onHostDestroy();
    super.onDestroy();
  }
}

// Stand-in for React Native's ReactNativeHost (the real bridge can't load on a JVM): it only names
// the app's packages, which ReactActivity registers.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}

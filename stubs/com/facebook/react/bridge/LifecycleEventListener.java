// Stand-in for React Native's LifecycleEventListener (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}

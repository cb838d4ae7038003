// Stand-in for React Native's ReactApplication (the real bridge can't load on a JVM).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}

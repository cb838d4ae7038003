// Stand-in for React Native's NativeModule (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}

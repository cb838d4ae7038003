// Stand-in for React Native's WritableArray (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);
}

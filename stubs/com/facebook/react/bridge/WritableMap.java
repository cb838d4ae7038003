// Stand-in for React Native's WritableMap (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putMap(String key, WritableMap value);

  void putArray(String key, WritableArray value);
}
